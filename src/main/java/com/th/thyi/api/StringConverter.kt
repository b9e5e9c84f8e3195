/*
 * Turns a value into text: strings pass through, Int and Long use toString, anything else becomes
 * empty.
 */
package com.th.thyi.api

class StringConverter : IConverter<Any?, String> {
    override fun convert(from: Any?): String {
        if (from == null) {
            return ""
        }
        if (from is String) {
            return from
        }
        if (from is Int || from is Long) {
            return from.toString()
        }
        return ""
    }
}
