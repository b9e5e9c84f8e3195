/*
 * Tests how Thyi.create turns an annotated interface into requests: the HTTP methods, full urls,
 * path placeholders, query values from strings, enums and object fields, headers, and form, JSON
 * and part bodies. It also checks that bad declarations throw. Every request passes through an
 * interceptor that redirects it to a MockWebServer. The helper sent enqueues one reply, runs a
 * call to completion and returns what the server received.
 */
package com.th.thyi

import com.th.thyi.api.annotation.Body
import com.th.thyi.api.annotation.BodyPart
import com.th.thyi.api.annotation.DELETE
import com.th.thyi.api.annotation.FIELD
import com.th.thyi.api.annotation.GET
import com.th.thyi.api.annotation.HEADER
import com.th.thyi.api.annotation.PATCH
import com.th.thyi.api.annotation.POST
import com.th.thyi.api.annotation.PUT
import com.th.thyi.api.annotation.Path
import com.th.thyi.api.annotation.QUERY
import com.th.thyi.api.annotation.QueryBody
import io.reactivex.rxjava3.core.Observable
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /**
     * Serves as a JSON body in the request tests and as the Gson result in gsonResultIsParsed.
     */
    data class Item(val name: String, val count: Int)

    /**
     * Its instance fields a and b become query pairs; the static SKIPPED field doesn't, as the
     * exact set of names checked in queryBodySendsEachInstanceField shows.
     */
    class Filter(val a: String?, val b: Int) {
        companion object {
            @JvmField val SKIPPED = "static"
        }
    }

    /**
     * The query value comes from the value field, so NEWEST is sent as new, while Order, which has
     * no such field, is sent by its name, ASC.
     */
    enum class Sort(@JvmField val value: String) { NEWEST("new") }

    enum class Order { ASC }

    interface Api {
        @GET("/g") fun get(): Observable<String>
        @POST("/p") fun post(): Observable<String>
        @PUT("/u") fun put(): Observable<String>
        @PATCH("/a") fun patch(): Observable<String>
        @DELETE("/d") fun delete(): Observable<String>
        @GET("http://thyi.test/full") fun full(): Observable<String>

        @GET("/users/{name}/{id}") fun user(@Path("name") name: String, @Path("id") id: Int): Observable<String>
        @GET("/users/{id}") fun noPath(): Observable<String>

        @GET("/q") fun query(@QUERY("s") s: String, @QUERY("sort") sort: Sort, @QUERY("order") order: Order): Observable<String>
        /**
         * An Int query parameter is rejected with IllegalArgumentException when the method is
         * called.
         */
        @GET("/q") fun badQuery(@QUERY("n") n: Int): Observable<String>
        @GET("/q") fun queryBody(@QueryBody filter: Filter?): Observable<String>

        @GET("/h") fun header(@HEADER("X-Token") token: String): Observable<String>

        @POST("/f") fun form(@FIELD("a") a: String, @FIELD("b") b: String): Observable<String>
        @POST("/b") fun body(@Body item: Item, @FIELD("a") a: String): Observable<String>
        /**
         * The parts are combined into one JSON object keyed by their names.
         */
        @POST("/bp") fun parts(@BodyPart("x") x: String, @BodyPart("y") y: String): Observable<String>
        @POST("/bb") fun twoBodies(@Body a: Item, @Body b: Item): Observable<String>

        /**
         * The conflicting annotations are only noticed when the method is called, not when the
         * interface is created.
         */
        @GET("/two") @POST("/two") fun twoVerbs(): Observable<String>
        @GET("/item") fun item(): Observable<Item>
    }

    /**
     * This interface and the two below are rejected during create, for a plain String, a wildcard
     * Observable and Any as return types.
     */
    interface NotObservable {
        @GET("/x") fun bad(): String
    }

    interface Wildcard {
        @GET("/x") fun bad(): Observable<*>
    }

    interface ReturnsAny {
        @GET("/x") fun bad(): Any
    }

    private val server = MockWebServer()

    // Sends every request to the server, whatever host it names, and tells the server the url it had.
    private val thyi = Thyi(OkHttpClient.Builder().addInterceptor {
        val request = it.request()
        val local = request.url.newBuilder().host(server.hostName).port(server.port).build()
        it.proceed(request.newBuilder().url(local).header("X-Url", request.url.toString()).build())
    }.build())
    /**
     * A getter, so each use builds a new proxy whose base url is /base on the server; every
     * relative path below therefore starts with /base.
     */
    private val api get() = thyi.create(Api::class.java, server.url("/base").toString())

    @After
    fun tearDown() = server.shutdown()

    /**
     * The reply is enqueued before the call, because MockWebServer answers in queue order;
     * takeRequest then returns this call's request, since each call finishes before the next one
     * starts.
     */
    private fun sent(call: Api.() -> Observable<*>, body: String = "ok"): RecordedRequest {
        server.enqueue(MockResponse().setBody(body))
        api.call().awaitResult().assertComplete()
        return server.takeRequest()
    }

    @Test
    fun verbsReachTheServerWithTheirMethodAndPath() {
        listOf<Triple<Api.() -> Observable<*>, String, String>>(
            Triple({ get() }, "GET", "/base/g"), Triple({ post() }, "POST", "/base/p"), Triple({ put() }, "PUT", "/base/u"),
            Triple({ patch() }, "PATCH", "/base/a"), Triple({ delete() }, "DELETE", "/base/d")
        ).forEach { (call, method, path) ->
            val request = sent(call)
            assertEquals(method to path, request.method to request.path)
            // PUT and PATCH with no parameters still carry an empty JSON body, because OkHttp
            // requires a body for these methods.
            if (method == "PUT" || method == "PATCH") {
                assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"))
                assertEquals("", request.body.readUtf8())
            }
        }
        // The full url in the annotation replaces the base url, and the X-Url header shows the url
        // before the interceptor redirected it.
        assertEquals("http://thyi.test/full", sent({ full() }).getHeader("X-Url"))
    }

    @Test
    fun pathFillsPlaceholders() {
        assertEquals("/base/users/ann/7", sent({ user("ann", 7) }).path)
        // The unfilled placeholder throws as soon as the method is called, before any request is
        // sent.
        assertThrows(IllegalArgumentException::class.java) { api.noPath() }
    }

    @Test
    fun queryTakesStringsAndEnums() {
        // The space is sent as %20, Sort by its value field and Order by its name.
        assertEquals("/base/q?s=a%20b&sort=new&order=ASC", sent({ query("a b", Sort.NEWEST, Order.ASC) }).path)
        assertThrows(IllegalArgumentException::class.java) { api.badQuery(1) }
    }

    @Test
    fun queryBodySendsEachInstanceField() {
        val url = sent({ queryBody(Filter(null, 2)) }).requestUrl!!
        assertEquals(setOf("a", "b"), url.queryParameterNames)
        // The null field a is sent as an empty value, so the query is a=&b=2.
        assertEquals("" to "2", url.queryParameter("a") to url.queryParameter("b"))
        // A null object adds no query at all, so the url has no query part.
        assertEquals(null, sent({ queryBody(null) }).requestUrl!!.query)
    }

    @Test
    fun headersAndRefererReachTheServer() {
        val request = sent({ header("t1") })
        assertEquals("t1", request.getHeader("X-Token"))
        // The referer is the target's scheme and host without the port.
        assertEquals("http://${server.hostName}", request.getHeader("referer"))
    }

    @Test
    fun postBodiesFromFieldsBodyAndParts() {
        val form = sent({ form("1", "x y") })
        assertEquals("application/x-www-form-urlencoded", form.getHeader("Content-Type"))
        // Fields are url-encoded, with %20 for a space.
        assertEquals("a=1&b=x%20y", form.body.readUtf8())
        // Only the Gson form of Item is sent; the string passed as the field is not in the body.
        assertEquals("""{"name":"pen","count":2}""", sent({ body(Item("pen", 2), "ignored") }).body.readUtf8())
        assertEquals("""{"x":"1","y":"2"}""", sent({ parts("1", "2") }).body.readUtf8())
        assertThrows(IllegalArgumentException::class.java) { api.twoBodies(Item("a", 1), Item("b", 2)) }
    }

    @Test
    fun returnTypesAreCheckedWhenCreated() {
        assertThrows(IllegalStateException::class.java) { thyi.create(NotObservable::class.java, server.url("/").toString()) }
        assertThrows(IllegalStateException::class.java) { thyi.create(Wildcard::class.java, server.url("/").toString()) }
        assertThrows(IllegalStateException::class.java) { thyi.create(ReturnsAny::class.java, server.url("/").toString()) }
        assertThrows(IllegalStateException::class.java) { api.twoVerbs() }
        // The proxy's toString gives the same text as the Thyi instance it came from.
        assertEquals(thyi.toString(), api.toString())
        // None of the failures above sent anything to the server.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun gsonResultIsParsed() {
        server.enqueue(MockResponse().setBody("""{"name":"pen","count":2}"""))
        // Gson turns the body into Item, the type declared by Observable<Item>.
        api.item().awaitResult().assertValue(Item("pen", 2))
    }
}
