/*
 * Declares one conversion from a value of type F to text.
 */
package com.th.thyi.api

interface ValueConverter<F> {
    fun convert(from:F): String
}
