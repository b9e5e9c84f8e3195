/*
 * Turns an interface into a proxy whose methods send HTTP requests through Thyi. create first
 * validates each declared method's return type with ApiMethod.checkMethodReturnType and throws
 * IllegalStateException on the first non-blank message. It then returns a Proxy that sends Object
 * methods to the Thyi instance and all other methods to doProxyRequest. There ApiMethod builds the
 * Request from the method and its arguments against baseUrl, and request runs it with ApiMethod's
 * return type.
 */
package com.th.thyi

import com.th.thyi.api.ApiMethod
import io.reactivex.rxjava3.core.Observable
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

fun <T> Thyi.create(define: Class<T>, baseUrl: String): T {
  define.declaredMethods.forEach {
    if (it.declaringClass == Any::class.java) {
      return@forEach
    }
    val checkMsg = ApiMethod.checkMethodReturnType(it)
    if (checkMsg.isNotBlank()) {
      throw IllegalStateException(checkMsg)
    }
  }
  return Proxy.newProxyInstance(
    define.classLoader,
    arrayOf(define),
    object : InvocationHandler {
      override fun invoke(proxy: Any, method: Method, args: Array<Any>?): Any? {
        if (method.declaringClass == Any::class.java) {
          // equals, hashCode and toString run on the Thyi instance, so the proxy reports that
          // instance's identity.
          return method.invoke(this@create, *(args ?: emptyArray()))
        }
        return this@create.doProxyRequest(baseUrl, method, args)
      }
    }) as T
}

private fun Thyi.doProxyRequest(baseUrl: String, method: Method, args: Array<out Any>?): Observable<Any> {
  // Checked again at call time, but reported as an error Observable instead of a thrown exception.
  if (!method.isReturnObservable()) {
    return Observable.error(IllegalStateException("method $method should return a rxjava Observable"))
  }
  val apiMethod = ApiMethod(method, args)
  return request(apiMethod.buildRequest(baseUrl), apiMethod.getReturnType())
}

private fun Method.isReturnObservable(): Boolean {
  // True when the declared type is Observable or a supertype of it, such as Object; a subclass of
  // Observable fails.
  return returnType.isAssignableFrom(Observable::class.java)
}
