/*
 * An in-memory cookie store keyed by Cookie.key: adding a cookie whose key is already present
 * overwrites it, and removal goes by key rather than by identity.
 */
package com.th.thyi.inner.cookie.cache

import okhttp3.Cookie

/**
 * The cookies in memory; a cookie replaces the one with the same name, domain and path.
 */
internal class SetCookieCache {

    /**
     * An overwritten key keeps its first position in the LinkedHashMap, so toList returns the
     * cookies in the order their keys were first seen.
     */
    private val cookies = LinkedHashMap<String, Cookie>()

    fun addAll(newCookies: Collection<Cookie>) {
        newCookies.forEach { cookies[it.key] = it }
    }

    fun removeAll(oldCookies: Collection<Cookie>) {
        oldCookies.forEach { cookies.remove(it.key) }
    }

    /**
     * Returns a copy, so the caller can hold or iterate it while the map changes.
     */
    fun toList(): List<Cookie> = cookies.values.toList()
}

/** What tells one cookie from another: its domain, path and name. */
internal val Cookie.key: String
    get() = "$domain|$path|$name"
