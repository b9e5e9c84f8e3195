/*
 * Turns one reflected interface method and its call arguments into an OkHttp Request. The
 * constructor pairs each parameter's annotations with its argument, and getParams filters that
 * list by annotation and by runtime value type for the header, path, query and body builders.
 * buildRequest drives the flow: it collects headers, then calls buildUrl (which runs buildPath and
 * buildQuery), then adds a referer header, then builds a body for POST. The method must carry
 * exactly one HTTP verb annotation. getReturnType checks that the method returns Observable of one
 * concrete type and returns that type.
 */
package com.th.thyi.api

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.th.thyi.Thyi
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
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.net.URL
import java.util.regex.Matcher
import java.util.regex.Pattern
import okhttp3.FormBody
import okhttp3.Headers.Companion.toHeaders
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.http.HttpMethod

class ApiMethod(private val method: Method, private val args: Array<out Any?>?) {

    companion object {
        /**
         * Returns an error message, or an empty string when the method returns Observable<T> with
         * a single concrete T; for example, Observable<*> fails the wildcard check.
         */
        fun checkMethodReturnType(method: Method): String {
            // This passes when the declared return type is Observable or any supertype of it, so
            // an Object return type gets through here but then fails the parameterized-type check.
            if (!method.returnType.isAssignableFrom(Observable::class.java)) {
                return "Method ${method.name} return type is wrong. We only support return Observable for now"
            }
            val returnType = method.genericReturnType
            if (returnType !is ParameterizedType || returnType.actualTypeArguments.size != 1) {
                return "Method ${method.name} return type is wrong. Should return rxjava Observable<SomeType>, you should specify the SomeType clearly."
            }

            val innerType = returnType.actualTypeArguments[0]
            if (innerType is WildcardType) {
                return "Method ${method.name} return type is wrong. Can't return Observable<*>, you should specify the type clearly."
            }
            return ""
        }
    }

    /**
     * Holds one entry per declared parameter, in declaration order.
     */
    private val params: List<MethodParam<*>>
    private val annotations: List<Annotation>

    init {
        // A null argument is stored as the empty string, so it still passes String filters; for
        // example, a null @HEADER argument is sent as an empty header value.
        params = method.parameterAnnotations.mapIndexed { index, anns ->
            MethodParam(anns.toList(), args!![index] ?: "")
        }
        annotations = method.annotations.toList()
    }

    private fun <V> getParams(clazz: Class<out Annotation>, valueClass: Class<out V>): List<MethodParam<V>> {

        return params.filter { it.hasAnnotation(clazz) }
            .filter { it.value?.let { value -> valueClass.isAssignableFrom(value::class.java) } ?: false }
            .map {
                @Suppress("UNCHECKED_CAST")
                it as MethodParam<V>
            }
    }

    private fun getHeaders() = getParams(HEADER::class.java, String::class.java)

    private fun getStringQuery() = getParams<String>(QUERY::class.java, String::class.java)

    private fun getQueries() = getParams(QUERY::class.java, Any::class.java)

    private fun getPathList() = getParams<Any>(Path::class.java, Any::class.java)

    private fun getField() = getParams<String>(FIELD::class.java, String::class.java)

    /**
     * Rescans the annotations on every call and throws when there are zero or several verb
     * annotations.
     */
    private fun getMethod(): Annotation {
        val methods = annotations.filter { it.isHttpMethod() }
        if (methods.size != 1) {
            throw IllegalStateException("${method.name} should have one and only one method annotation.")
        }
        return methods[0]
    }

    fun isGet() = getMethod() is GET

    private fun isPost() = getMethod() is POST

    private fun getPath(): String {
        return when (val ann: Annotation = getMethod()) {
            is GET -> ann.value
            is POST -> ann.value
            is PUT -> ann.value
            is PATCH -> ann.value
            is DELETE -> ann.value
            else -> throw IllegalStateException("$method method annotation is not right. ")
        }
    }

    fun buildRequest(baseUrl: String): Request {

        val headers = mutableMapOf<String, String>()
        getHeaders().forEach {
            headers[it.annotation(HEADER::class.java).key] = it.value
        }

        val url = buildUrl(baseUrl)

        // dynamic add referer
        val referer = try {
            val aURL = URL(url)
            "${aURL.protocol}://${aURL.host}"
        } catch (ex: Exception) {
            ex.printStackTrace()
            ""
        }
        headers["referer"] = referer

        val rb = Request.Builder().url(url).headers(headers.toHeaders())

        // Only POST builds a body here: a @Body or @BodyPart JSON body wins, otherwise @FIELD form
        // fields are used, so a POST with none of these sends an empty form.
        val body = if (isPost()) {
            // body can only have one
            val jsonBody = buildJsonBody()
            jsonBody ?: FormBody.Builder().also { formBuilder ->
                getField().forEach {
                    formBuilder.add(it.annotation(FIELD::class.java).key, it.value)
                }
            }.build()
        } else {
            null
        }

        // The annotation's simple name (GET, POST, PUT, PATCH or DELETE) is used directly as the
        // HTTP verb.
        val methodName = (getMethod().annotationClass.simpleName) ?: "GET"
        // OkHttp rejects PUT and PATCH without a body, so they get an empty JSON-typed body; GET
        // and DELETE keep null.
        val finalBody = if (body == null && HttpMethod.requiresRequestBody(methodName)) {
            buildEmptyJsonBody()
        } else {
            body
        }
        rb.method(methodName, finalBody)

        return rb.build()
    }

    private fun buildUrl(baseUrl: String): String {
        val path = buildPath()
        // path is a full http url.
        val pathIsFullHttp = path.startsWith("http") || path.startsWith("https:")
        val httpUrlBuilder = (if (pathIsFullHttp) {
            path.toHttpUrlOrNull()
        } else {
            baseUrl.toHttpUrlOrNull()
        })?.newBuilder() ?: throw IllegalArgumentException("thyi says method ${method.name} path is not right!!!")

        if (!pathIsFullHttp) {
            // The leading slash is stripped so the segments are appended to the base path; for
            // example, base path /v1 and path "/users/5" give /v1/users/5.
            httpUrlBuilder.addPathSegments(if (path.startsWith("/")) {
                path.substring(1)
            } else {
                path
            })
        }

        // Adds the query parameters to this same builder before it is built.
        buildQuery(httpUrlBuilder)

        return httpUrlBuilder.build().toString()
    }

    /**
     * Throws IllegalStateException with the checkMethodReturnType message; otherwise returns T
     * from Observable<T>.
     */
    fun getReturnType(): Type =
        checkMethodReturnType(method).also { if (it.isNotBlank()) throw IllegalStateException(it) }
            .run {
                (method.genericReturnType as ParameterizedType).actualTypeArguments[0]
            }

    /**
     * Strings are added as they are, and enums go through EnumValueConvert, which uses the enum's
     * public value field or else the constant name. Any other type throws.
     */
    private fun buildQuery(httpUrlBuilder: HttpUrl.Builder): String {
        val enumConvert = EnumValueConvert()
        getQueries().forEach {
            val key = it.annotation(QUERY::class.java).value
            // Values here are never null, because init maps null to "", so a null argument becomes
            // an empty query parameter.
            val value = it.value ?: return@forEach
            when (value) {
                is String -> {
                    httpUrlBuilder.addQueryParameter(key, value)
                }
                else -> {
                    // not a string: only enums are accepted
                    if (value::class.java.isEnum) {
                        httpUrlBuilder.addQueryParameter(key, enumConvert.convert(value as Enum<*>))
                    } else {
                        throw IllegalArgumentException("Method ${method.name}'s query is wrong, query $key should have an string or an enum")
                    }
                }
            }
        }

        // Each non-static field declared directly on the object becomes a query parameter.
        // Inherited fields are not included, and null fields are sent as empty values. A null
        // argument arrives as "" (see init) and adds nothing.
        getParams(QueryBody::class.java, Any::class.java).forEach {
            val body = it.value.takeIf { value -> value != "" } ?: return@forEach
            body::class.java.declaredFields.forEach { f ->
                if (Modifier.isStatic(f.modifiers)) {
                    return@forEach
                }
                // Needed to read private fields of the argument object.
                f.isAccessible = true
                val key = f.name
                val value = f.get(body)?.toString() ?: ""
                httpUrlBuilder.addQueryParameter(key, value)
            }
        }

        return httpUrlBuilder.build().toString()
    }

    private fun buildPath(): String {

        val pathValueConverter = StringConverter()
        var path = getPath()

        // Group 2 is the name inside the braces; a name that itself contains braces does not
        // match.
        val pattern = "(\\{([^{}]+)\\})"
        val p: Pattern = Pattern.compile(pattern)
        val m: Matcher = p.matcher(path)
        val pathPlaceHolderList = mutableListOf<String>()
        while (m.find()) {
            m.group(2)?.also {
                pathPlaceHolderList.add(it)
            }
        }
        if (pathPlaceHolderList.isNotEmpty()) {
            pathPlaceHolderList.forEach { placeHolder ->
                val pathMap = getPathList()
                    .associate {
                        it.annotation(Path::class.java).value to pathValueConverter.convert(it.value)
                    }
                pathMap[placeHolder]?.also {
                    // replace fills every occurrence at once, so a repeated placeholder is handled
                    // by its first pass.
                    path = path.replace("{$placeHolder}", it)
                } ?: throw IllegalArgumentException("Method ${method.name}'s path is wrong, can't find path: $placeHolder")
            }
        }

        return path
    }

    /**
     * Empty content with the JSON media type, used for verbs that OkHttp requires to have a body.
     */
    private fun buildEmptyJsonBody(): RequestBody = "".toRequestBody(Thyi.jsonMediaType)

    private fun buildJsonBody(): RequestBody? {
        // if there is a body annotation, then use it.
        // else using body part, body part add one by one for this json object!.
        val bodies = getParams(Body::class.java, Any::class.java)
        if (bodies.size > 1) {
            throw IllegalArgumentException("Method ${method.name}'s @Body is wrong, num should <= 1")
        }
        if (bodies.isNotEmpty()) {
            val body = bodies[0]
            try {
                // A null @Body argument arrives as "", which Gson writes as the JSON string "".
                val json = Gson().toJson(body.value)
                return json.toRequestBody(Thyi.jsonMediaType)
            } catch (e: Exception) {
                throw IllegalArgumentException("Method ${method.name}'s @Body is wrong", e)
            }
        } else {
            // Only String-valued @BodyPart arguments are kept; other types are dropped by
            // getParams.
            val bodyParts = getParams(BodyPart::class.java, String::class.java)
            if (bodyParts.isNotEmpty()) {
                val jo = JsonObject()
                bodyParts.forEach {
                    val bp = it.annotation(BodyPart::class.java)
                    // addProperty replaces an earlier member with the same key, so the last
                    // @BodyPart with a given name wins.
                    jo.addProperty(bp.value, it.value)
                }
                try {
                    val json = Gson().toJson(jo)
                    return json.toRequestBody(Thyi.jsonMediaType)
                } catch (e: Exception) {
                    throw IllegalArgumentException("Method ${method.name}'s @BodyPart is wrong", e)
                }
            }
        }

        return null
    }

}

/**
 * These five verbs are the ones getMethod counts and getPath reads the path from.
 */
private fun Annotation.isHttpMethod() =
    this is POST || this is GET || this is PUT || this is PATCH || this is DELETE
