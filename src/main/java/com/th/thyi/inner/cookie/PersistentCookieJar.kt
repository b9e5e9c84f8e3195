/*
 * An OkHttp cookie jar that holds every cookie in a SetCookieCache and writes the ones with an
 * expiry through a SharedPrefsCookiePersistor. The constructor fills the cache from storage, each
 * response adds to both stores, and each request first drops expired cookies from both and then
 * returns the rest that match the url.
 */
package com.th.thyi.inner.cookie

import com.th.thyi.inner.cookie.cache.SetCookieCache
import com.th.thyi.inner.cookie.persistence.SharedPrefsCookiePersistor
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Keeps every cookie in memory, and the ones with an expiry also in SharedPreferences, so that a new
 * jar (after an app restart) starts with them.
 */
internal class PersistentCookieJar(
    private val cache: SetCookieCache,
    private val persistor: SharedPrefsCookiePersistor
) : CookieJar {

    /**
     * Runs during construction, so the stored cookies are in the cache before OkHttp can ask for
     * the first request's cookies.
     */
    init {
        cache.addAll(persistor.loadAll())
    }

    /**
     * Both overrides lock the jar because the cache is a plain LinkedHashMap, and OkHttp may call
     * the jar for several requests at once.
     */
    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cache.addAll(cookies)
        // Session cookies live only as long as this jar.
        persistor.saveAll(cookies.filter { it.persistent })
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // For example, a cookie whose expiresAt is one millisecond before now goes to expired;
        // OkHttp gives session cookies a far-future expiresAt, so they stay valid.
        val (expired, valid) = cache.toList().partition { it.expiresAt < now }
        // Only when something expired, so a plain request writes nothing to SharedPreferences.
        if (expired.isNotEmpty()) {
            cache.removeAll(expired)
            persistor.removeAll(expired)
        }
        // matches checks the url's domain, path and scheme against the cookie, so cookies for
        // other hosts stay cached but aren't sent.
        return valid.filter { it.matches(url) }
    }
}
