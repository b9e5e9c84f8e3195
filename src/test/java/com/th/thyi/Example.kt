/*
 * Runs the library from start to end. A dispatcher echoes each request's method, path and body as
 * JSON, Thyi(context) builds NotesApi on a base url under /api, and the results of a GET with a
 * path and a query, a POST with a JSON body and a direct Thyi.get with query pairs are printed.
 * awaitResult drives the main looper so each result has arrived before it is printed, and
 * ShadowLog sends the library's log lines to standard output.
 */
package com.th.thyi

import com.google.gson.Gson
import com.th.thyi.api.annotation.Body
import com.th.thyi.api.annotation.GET
import com.th.thyi.api.annotation.POST
import com.th.thyi.api.annotation.Path
import com.th.thyi.api.annotation.QUERY
import io.reactivex.rxjava3.core.Observable
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * The library's start: Robolectric plays the Android app and MockWebServer the server, which
 * answers each request with what it received. Run it with `mvn test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    /**
     * Gson fills it from the dispatcher's JSON, so each printed value shows what the server
     * received.
     */
    data class Echo(val method: String, val path: String, val body: String)

    data class Note(val title: String, val stars: Int)

    interface NotesApi {
        @GET("/notes/{id}")
        fun note(@Path("id") id: Int, @QUERY("lang") lang: String): Observable<Echo>

        @POST("/notes")
        fun add(@Body note: Note): Observable<Echo>
    }

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val server = MockWebServer()
        // The dispatcher answers every request as it arrives, so any number of calls can be made
        // without enqueuing a reply for each.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                Gson().toJson(Echo(request.method!!, request.path!!, request.body.readUtf8())))
        }
        server.start()
        // The /api path comes before every interface path; for example, note(7, "en") is sent as
        // /api/notes/7?lang=en.
        val baseUrl = server.url("/api").toString()

        val thyi = Thyi(RuntimeEnvironment.getApplication())
        val api = thyi.create(NotesApi::class.java, baseUrl)
        println("note: " + api.note(7, "en").awaitResult().values())
        println("add: " + api.add(Note("milk", 3)).awaitResult().values())
        // Thyi.get takes the whole url itself, and the pair q to "a b" is added as q=a%20b.
        println("get: " + thyi.get("$baseUrl/ping", String::class.java, mapOf("q" to "a b")).awaitResult().values())
        server.shutdown()
    }
}
