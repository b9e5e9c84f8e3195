/*
 * Declares a nullable converter interface and a list-taking helper that returns null.
 */
package com.th.thyi.api

interface IConverter<From, To> {
    fun convert(from: From?): To?
}

fun <To> convert(converts: List<IConverter<Any, To>>): To? {


    return null
}
