package com.th.thyi

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThyiTest {
    private val server = MockWebServer()
    private val thyi = Thyi()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun getEncodesQueryPairs() {
        server.enqueue(MockResponse().setBody("got it"))
        thyi.get(server.url("/search?a=1").toString(), String::class.java, mapOf("q" to "x y", "n" to "&"))
            .awaitResult().assertValue("got it")
        assertEquals("/search?a=1&q=x%20y&n=%26", server.takeRequest().path)
    }
}
