/*
 * Logs each HTTP call through the abstract log method: first the request line and headers, then
 * the call moves on down the chain, then the status line and, unless the length is zero, the whole
 * decoded body. A subclass only supplies log. A failed proceed is logged and then rethrown, so the
 * caller still sees the error.
 */
package com.th.thyi.inner.cookie

import java.nio.charset.Charset
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 日志拦截器
 * */
internal abstract class LoggingInterceptor : Interceptor {

    @Volatile
    private var headersToRedact = emptySet<String>()

    enum class Level {
        HEADER
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val connection = chain.connection()
        val request = chain.request()

        val level = request.tag(Level::class.java)

        var requestStartMessage =
                "--> ${request.method} ${request.url}${if (connection != null) " ${connection.protocol()}" else ""}"
        log(requestStartMessage)
        val headers = request.headers
        var i = 0
        val count = headers.size
        while (i < count) {
            logHeader(headers, i)
            i++
        }

        val response: Response
        try {
            response = chain.proceed(request)
        } catch (e: Exception) {
            log("<-- HTTP FAILED: $e")
            throw e
        }

        val responseBody = response.body

        val contentLength = responseBody!!.contentLength()
        requestStartMessage =
                "<-- ${response.code}${if (response.message.isEmpty()) "" else " ${response.message}"}:"

        log(requestStartMessage)

        val source = responseBody.source()
        // Buffers the whole body so that a clone of the buffer can be read while the stream handed
        // to the caller stays unread.
        source.request(Long.MAX_VALUE) // Buffer the entire body.
        val buffer = source.buffer

        val contentType = responseBody.contentType()
        // Falls back to UTF-8 when there is no content type or it names no charset.
        val charset: Charset = contentType?.charset(Charsets.UTF_8) ?: Charsets.UTF_8

        // contentLength is -1 when the length is unknown, so only a known length of zero skips the
        // body.
        if (contentLength != 0L) {
            log("")
            log(buffer.clone().readString(charset))
        }

        return response
    }

    private fun logHeader(headers: Headers, i: Int) {
        val value = if (headersToRedact.contains(headers.name(i))) "██" else headers.value(i)
        log(headers.name(i) + ": " + value)
    }

    abstract fun log(msg: String)
}
