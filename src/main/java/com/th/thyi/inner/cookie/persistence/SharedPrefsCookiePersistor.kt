/*
 * Stores cookies in a private SharedPreferences file named thyi_cookies, one entry per Cookie.key
 * holding the cookie's toString form. saveAll and removeAll each gather their changes in one
 * editor and commit them in the background with apply. loadAll rebuilds each cookie by parsing the
 * stored string against an https url on the domain taken from the key.
 */
package com.th.thyi.inner.cookie.persistence

import android.content.Context
import com.th.thyi.inner.cookie.cache.key
import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * Keeps cookies in the app's SharedPreferences, each in its Set-Cookie form under its key.
 */
internal class SharedPrefsCookiePersistor(context: Context) {

    private val prefs = context.getSharedPreferences("thyi_cookies", Context.MODE_PRIVATE)

    fun loadAll(): List<Cookie> = prefs.all.mapNotNull { (key, setCookie) ->
        // Parsed against its own domain, the key's first part, so a host-only cookie keeps its host.
        val url = HttpUrl.Builder().scheme("https").host(key.substringBefore('|')).build()
        // Cookie.parse returns null for a string it can't read, and mapNotNull drops such entries.
        Cookie.parse(url, setCookie as String)
    }

    fun saveAll(cookies: Collection<Cookie>) {
        val editor = prefs.edit()
        // Writing under the same key overwrites the stored cookie, which matches the cache's
        // replacement rule.
        cookies.forEach { editor.putString(it.key, it.toString()) }
        editor.apply()
    }

    fun removeAll(cookies: Collection<Cookie>) {
        val editor = prefs.edit()
        cookies.forEach { editor.remove(it.key) }
        editor.apply()
    }
}
