/*
 * Tests Thyi's direct request methods against a MockWebServer: get with query pairs, postForm,
 * postJson, putJson, and request with a target type from String, JSONObject, InputStream,
 * Response, Gson types and Bitmap. It also checks that failures come through onError, that results
 * are delivered on the main looper, and that an interceptor added through the constructor's
 * builder callback runs together with the cookie jar. Each test enqueues its replies first and
 * then reads the recorded requests in the order they were sent.
 */
package com.th.thyi

import android.graphics.Bitmap
import android.os.Looper
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.Request
import okhttp3.Response
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ThyiTest {
    data class Item(val name: String, val count: Int)

    private val server = MockWebServer()
    private val thyi = Thyi()
    private val url get() = server.url("/p").toString()

    @After
    fun tearDown() = server.shutdown()

    private fun answer(body: String) = server.enqueue(MockResponse().setBody(body))

    /**
     * Sends a plain GET to /p and waits for the body converted to the given type.
     */
    private fun <T : Any> request(type: Class<T>) = thyi.request<T>(Request.Builder().url(url).build(), type).awaitResult()

    @Test
    fun getEncodesQueryPairs() {
        answer("got it")
        thyi.get(server.url("/search?a=1").toString(), String::class.java, mapOf("q" to "x y", "n" to "&"))
            .awaitResult().assertValue("got it")
        /**
         * The url's own a=1 is kept and the pairs are added after it in map order, with a space as
         * %20 and & as %26.
         */
        assertEquals("/search?a=1&q=x%20y&n=%26", server.takeRequest().path)
    }

    @Test
    fun postFormSendsUrlEncodedFields() {
        answer("ok")
        thyi.postForm(url, String::class.java, mapOf("name" to "a b", "x" to "&")).awaitResult().assertValue("ok")
        val sent = server.takeRequest()
        assertEquals("POST", sent.method)
        assertEquals("application/x-www-form-urlencoded", sent.getHeader("Content-Type"))
        assertEquals("name=a%20b&x=%26", sent.body.readUtf8())
    }

    @Test
    fun postJsonSendsJsonInEachForm() {
        repeat(3) { answer("ok") }
        thyi.postJson(url, String::class.java, mapOf("k" to "v")).awaitResult().assertValue("ok")
        // The query pairs go onto the url after its own a=1, while the first map becomes the JSON
        // body.
        thyi.postJson("$url?a=1", String::class.java, mapOf("k" to "w"), mapOf("q" to "x y")).awaitResult().assertValue("ok")
        // A string is sent as it is, so a JSON array works as well as an object.
        thyi.postJson(url, String::class.java, "[1,2]").awaitResult().assertValue("ok")
        // The server records requests in the order they were sent, so the list follows the three
        // calls above.
        listOf("/p" to """{"k":"v"}""", "/p?a=1&q=x%20y" to """{"k":"w"}""", "/p" to "[1,2]").forEach { (path, json) ->
            val sent = server.takeRequest()
            assertEquals("POST", sent.method)
            assertEquals(path, sent.path)
            assertEquals("application/json; charset=utf-8", sent.getHeader("Content-Type"))
            assertEquals(json, sent.body.readUtf8())
        }
    }

    @Test
    fun putJsonSendsPut() {
        answer("ok")
        thyi.putJson(url, String::class.java, """{"a":1}""").awaitResult().assertValue("ok")
        val sent = server.takeRequest()
        assertEquals("PUT", sent.method)
        assertEquals("""{"a":1}""", sent.body.readUtf8())
    }

    @Test
    fun requestTurnsTheBodyIntoTheAskedType() {
        answer("")
        // An empty body gives an empty String rather than an error.
        request(String::class.java).assertValue("")
        answer("""{"a":1}""")
        assertEquals(1, request(JSONObject::class.java).values()[0].getInt("a"))
        answer("stream")
        // use closes the stream once the text has been read.
        request(InputStream::class.java).values()[0].use { assertEquals("stream", it.reader().readText()) }
        answer("whole")
        // The Response comes back with its body unread, so the test reads it and closes the
        // response itself.
        request(Response::class.java).values()[0].use { assertEquals("whole", it.body!!.string()) }
        answer("""{"name":"pen","count":2}""")
        request(Item::class.java).assertValue(Item("pen", 2))
        answer("""[{"name":"a","count":1}]""")
        // Passing a Type instead of a Class lets Gson read a generic list.
        val listType = object : TypeToken<List<Item>>() {}.type
        thyi.request<List<Item>>(Request.Builder().url(url).build(), listType).awaitResult().assertValue(listOf(Item("a", 1)))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun bitmapDecodesOrFallsBackToOnePixel() {
        val png = ByteArrayOutputStream()
        // Encoding and decoding a real 3x2 PNG needs Robolectric's native graphics mode.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        server.enqueue(MockResponse().setBody(Buffer().write(png.toByteArray())))
        val image = request(Bitmap::class.java).values()[0]
        assertEquals(3 to 2, image.width to image.height)
        answer("no image")
        // A body that isn't an image gives a 1x1 bitmap instead of an error.
        val placeholder = request(Bitmap::class.java).values()[0]
        assertEquals(1 to 1, placeholder.width to placeholder.height)
    }

    @Test
    fun failuresArriveThroughOnError() {
        answer("")
        // An empty body can't become an Item, and the failure arrives through onError as an
        // IllegalStateException.
        request(Item::class.java).assertError(IllegalStateException::class.java)
        server.shutdown()
        // With the server shut down the connection fails, and the IOException arrives the same
        // way.
        request(String::class.java).assertError(IOException::class.java)
    }

    @Test
    fun resultsArriveOnTheMainThread() {
        answer("ok")
        var thread: Thread? = null
        // doOnNext runs on the thread that delivers the value, so it records the delivery thread.
        thyi.get(url, String::class.java).doOnNext { thread = Thread.currentThread() }.awaitResult().assertValue("ok")
        assertSame(Looper.getMainLooper().thread, thread)
    }

    @Test
    fun configHttpInterceptorRunsAndCookiesStillWork() {
        // The callback receives the OkHttp builder and adds an interceptor that sets X-App on
        // every request.
        val configured = Thyi(RuntimeEnvironment.getApplication()) { builder ->
            builder.addInterceptor { it.proceed(it.request().newBuilder().header("X-App", "demo").build()) }
        }
        server.enqueue(MockResponse().setBody("ok").addHeader("Set-Cookie", "sid=1"))
        answer("ok")
        configured.get(url, String::class.java).awaitResult().assertValue("ok")
        configured.get(url, String::class.java).awaitResult().assertValue("ok")
        // The first request carries X-App and the second carries the cookie from the first reply,
        // so the jar still works alongside the extra interceptor.
        assertEquals("demo", server.takeRequest().getHeader("X-App"))
        assertEquals("sid=1", server.takeRequest().getHeader("Cookie"))
    }
}
