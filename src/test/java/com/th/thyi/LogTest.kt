/*
 * Tests Thyi.setLog, a static switch and tag that apply to every Thyi instance. The helper
 * postJson sends one JSON POST through a new Thyi, and the test then checks the messages that
 * Robolectric's ShadowLog caught under a tag.
 */
package com.th.thyi

import android.util.Log
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LogTest {
    private val server = MockWebServer()

    @After
    fun tearDown() {
        // setLog is global, so without this reset a disabled log or a changed tag would carry over
        // into other tests.
        Thyi.setLog(true, "thyi")
        server.shutdown()
    }

    private fun postJson() {
        server.enqueue(MockResponse().setBody("answer"))
        Thyi().postJson(server.url("/p").toString(), String::class.java, """{"a":1}""").awaitResult().assertComplete()
    }

    private fun messages(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun logsRequestResponseAndJsonBodyUnderTheTag() {
        Thyi.setLog(true, "net")
        postJson()
        val url = server.url("/p")
        val logged = messages("net")
        // Passing the whole list as the message shows every caught line when a check fails; the
        // request, its two arrow lines and the response body are each a separate message.
        assertTrue(logged.toString(), logged.contains("send: $url, method: POST, body: {\"a\":1}"))
        assertTrue(logged.toString(), logged.contains("--> POST $url"))
        assertTrue(logged.toString(), logged.contains("<-- 200 OK:"))
        assertTrue(logged.toString(), logged.contains("answer"))
    }

    @Test
    fun disabledLogsNothingAtInfo() {
        Thyi.setLog(false, "net")
        postJson()
        // Only INFO entries are checked, so entries at other levels may still appear while logging
        // is disabled.
        assertEquals(emptyList<String>(), ShadowLog.getLogs().filter { it.type == Log.INFO }.map { it.msg })
    }

    @Test
    fun blankTagFallsBackToThyi() {
        // A blank tag, here a single space, is treated as no tag, so the lines go under thyi.
        Thyi.setLog(true, " ")
        postJson()
        assertTrue(messages("thyi").contains("answer"))
    }
}
