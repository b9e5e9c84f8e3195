/*
 * Tests the cookie jar that Thyi(context) installs. The helper cookieSent sends a GET whose answer
 * carries the given Set-Cookie headers and returns the Cookie header the server received, so a
 * cookie set on one call shows up on the next. A second Thyi built from the same context reads the
 * same SharedPreferences, which is how persistence across instances is checked.
 */
package com.th.thyi

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CookieTest {
    private val server = MockWebServer()
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = server.shutdown()

    /** Sends a GET through [thyi], answered with the given Set-Cookie headers, and returns the Cookie header the server saw. */
    private fun cookieSent(thyi: Thyi, vararg setCookies: String): String? {
        server.enqueue(MockResponse().setBody("ok").also { r -> setCookies.forEach { r.addHeader("Set-Cookie", it) } })
        thyi.get(server.url("/").toString(), String::class.java).awaitResult().assertComplete()
        return server.takeRequest().getHeader("Cookie")
    }

    @Test
    fun cookieFromOneResponseIsSentOnTheNext() {
        val thyi = Thyi(context)
        // The first request has no cookie yet; both sid cookies share one key, so the later sid=2
        // replaces sid=1.
        assertNull(cookieSent(thyi, "sid=1", "sid=2"))
        assertEquals("sid=2", cookieSent(thyi))
    }

    @Test
    fun newThyiSendsOnlyThePersistedCookie() {
        cookieSent(Thyi(context), "session=s", "kept=k; Max-Age=3600")
        // session has no expiry and lives only in the first jar, while kept has a Max-Age, so the
        // new jar reads it back from storage.
        assertEquals("kept=k", cookieSent(Thyi(context)))
    }

    @Test
    fun expiredCookieIsNotSentNorKept() {
        val thyi = Thyi(context)
        cookieSent(thyi, "old=o; Max-Age=1", "fresh=f; Max-Age=3600")
        // Waits past old's one-second Max-Age; the extra 100 ms leaves a margin so the expiry has
        // surely passed.
        Thread.sleep(1100)
        assertEquals("fresh=f", cookieSent(thyi))
        // A new jar that reads from storage also sends only fresh.
        assertEquals("fresh=f", cookieSent(Thyi(context)))
    }
}
