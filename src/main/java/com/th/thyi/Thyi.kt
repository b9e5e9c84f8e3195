/*
 * Wraps an OkHttp client so that each request runs on an RxJava IO thread and its result arrives
 * on the Android main thread as an Observable of a type the caller chooses. The helpers postForm,
 * postJson, putJson and get only build a Request and pass it to request. request executes it
 * inside Observable.create and hands the Response to responseToT, which turns it into an
 * InputStream, Response, Bitmap, String, JSONObject or Gson-parsed object. The client is never
 * changed in place: init adds a logging interceptor, then the Context constructors rebuild it with
 * caller settings and a persistent cookie jar. Logging follows shared companion switches set
 * through setLog.
 */
package com.th.thyi

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.google.gson.Gson
import com.th.thyi.inner.cookie.LoggingInterceptor
import com.th.thyi.inner.cookie.PersistentCookieJar
import com.th.thyi.inner.cookie.cache.SetCookieCache
import com.th.thyi.inner.cookie.persistence.SharedPrefsCookiePersistor
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer
import org.json.JSONObject

class Thyi(okhttp: OkHttpClient = OkHttpClient.Builder()
  .readTimeout(20, TimeUnit.SECONDS)
  .build()) {

  /**
   * Reassigned rather than mutated; each newBuilder().build() keeps the earlier settings, such as
   * the logging interceptor.
   */
  var okhttp: OkHttpClient = okhttp

  init {
    // Runs before the body of either secondary constructor, so the interceptor is already present
    // when configHttp or the cookie jar is applied.
    this.okhttp = this.okhttp.newBuilder()
      .addInterceptor(object : LoggingInterceptor() {
        override fun log(msg: String) {
          logi(msg)
        }
      })
      .build()
  }

  constructor(context: Context): this() {
    commCookieJar(context)
  }

  /**
   * configHttp receives a builder that already has the 20-second read timeout and the logging
   * interceptor; the cookie jar is set after it, so a jar set inside configHttp is replaced.
   */
  constructor(context: Context, configHttp: ((OkHttpClient.Builder) -> OkHttpClient.Builder) ): this() {
    okhttp = configHttp(okhttp.newBuilder()).build()
    commCookieJar(context)
  }

  /**
   * Each call installs a new jar backed by SharedPreferences; it applies to requests subscribed
   * afterwards, because request reads okhttp only at subscription.
   */
  fun commCookieJar(context: Context) {
    val cookieJar = PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(context))
    okhttp = okhttp.newBuilder()
      .cookieJar(cookieJar)
      .build()
  }

  /**
   * An empty map sends a POST with an empty form body.
   */
  fun <T> postForm(url: String, classOfT: Class<T>, form: Map<String, String> = emptyMap()): Observable<T> {
    val requestBuilder = Request.Builder()
    val formBuilder = FormBody.Builder()
    form.forEach {
      formBuilder.add(it.key, it.value)
    }
    val request = requestBuilder.method("POST", formBuilder.build())
      .url(url).build()
    return request(request, classOfT)
  }

  fun <T> postJson(url: String, classOfT: Class<T>, body: Map<String, String>, query: Map<String, String>): Observable<T> {
    val requestBuilder: Request.Builder = Request.Builder()
    val json: String = Gson().toJson(body)
    val urlBuilder: HttpUrl.Builder = url.toHttpUrl().newBuilder()
    query.forEach { (key: String, value: String) -> urlBuilder.addQueryParameter(key, value) }
    val request: Request = requestBuilder
      .method("POST", json.toRequestBody(jsonMediaType))
      .url(urlBuilder.build().toUrl())
      .build()
    return request(request, classOfT)
  }

  /**
   * Same JSON body as the overload above, but the url is used exactly as given.
   */
  fun <T> postJson(url: String, classOfT: Class<T>, map: Map<String, String>): Observable<T> {
    val requestBuilder: Request.Builder = Request.Builder()
    val json: String = Gson().toJson(map)
    val request: Request = requestBuilder
      .method("POST", json.toRequestBody(jsonMediaType))
      .url(url)
      .build()
    return request(request, classOfT)
  }

  /**
   * The string is sent verbatim; it is not checked to be valid JSON.
   */
  fun <T> postJson(url: String, classOfT: Class<T>, json: String): Observable<T> {
    val requestBuilder: Request.Builder = Request.Builder()
    val request: Request = requestBuilder
      .method("POST", json.toRequestBody(jsonMediaType))
      .url(url)
      .build()
    return request(request, classOfT)
  }

  fun <T> putJson(url: String, classOfT: Class<T>, json: String): Observable<T> {
    val requestBuilder: Request.Builder = Request.Builder()
    val request: Request = requestBuilder
      .method("PUT", json.toRequestBody(jsonMediaType))
      .url(url)
      .build()
    return request(request, classOfT)
  }

  fun <T> get(url: String, classOfT: Class<T>): Observable<T> {
    return get(url, classOfT, emptyMap())
  }

  fun <T> get(url: String, classOfT: Class<T>, query: Map<String, String>): Observable<T> {
    val requestBuilder: Request.Builder = Request.Builder()
      .method("GET", null)
    val urlBuilder: HttpUrl.Builder = url.toHttpUrl().newBuilder()
    query.forEach { (key: String, value: String) -> urlBuilder.addQueryParameter(key, value) }
    val request: Request = requestBuilder
      .url(urlBuilder.build().toUrl())
      .build()
    return request(request, classOfT)
  }

  /**
   * Class<T> is a Type, so this only selects the Type overload; call that one directly with a
   * ParameterizedType for generic results such as lists.
   */
  fun <T> request(request: Request, classOfT: Class<T>): Observable<T> {
    return request<T>(request, classOfT as Type)
  }

  fun <T> request(request: Request, typeOfT: Type): Observable<T> {
    // Cold: nothing is sent until subscription, and each subscription creates and executes a new
    // Call.
    return Observable.create(ObservableOnSubscribe { e: ObservableEmitter<T> ->
      try {
        val call = okhttp.newCall(request)
        // Disposing the subscription cancels the Call, which interrupts the blocking execute
        // below.
        e.setCancellable {
          if (!call.isCanceled()) {
            call.cancel()
          }
        }
        logSendRequest(request)
        // Blocks on the IO scheduler chosen by subscribeOn; a non-2xx status is not an error here,
        // and its body is converted like any other.
        val response: Response = call.execute()
        val retT = responseToT<T>(response, typeOfT)
        // Conversion failures from Gson or JSONObject throw before this point and reach the catch,
        // becoming onError.
        if (!e.isDisposed) {
          e.onNext(retT)
        }
        if (!e.isDisposed) {
          e.onComplete()
        }
      } catch (ex: Exception) {
        ex.printStackTrace()
        if (!e.isDisposed) {
          e.onError(ex)
        }
      }
    })
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
  }

  private fun logSendRequest(request: Request) {
    if (!ENABLE_LOG) {
      return
    }
    val requestStringBuilder = StringBuilder("send: " + request.url + ", method: " + request.method)
    // Only POST bodies are logged; a PUT sent by putJson is logged without its body.
    if (request.method.equals("post", ignoreCase = true)) {
      try {
        val copy = request.newBuilder().build()
        val type: MediaType? = copy.body?.contentType()
        // Matches on the subtype alone, so "application/json; charset=utf-8" qualifies, while form
        // bodies are never printed.
        if (type != null && type.subtype == SUBTYPE_JSON) {
          val buffer = Buffer()
          copy.body?.writeTo(buffer)
          requestStringBuilder.append(", body: " + buffer.readUtf8())
        }
      } catch (ignore: IOException) {
      }
    }
    logi(requestStringBuilder.toString())
  }

  /**
   * For InputStream and Response results the response stays open and the subscriber must close it;
   * every other branch closes it here.
   */
  private fun <T> responseToT(response: Response, typeOfT: Type): T {
    if (typeOfT == InputStream::class.java) {
      return response.body!!.byteStream() as T
    }
    if (typeOfT == Response::class.java) {
      return response as T
    }
    if (typeOfT == Bitmap::class.java) {
      // decodeStream returns null when the bytes are not a decodable image.
      var bitmap: Bitmap? = BitmapFactory.decodeStream(response.body!!.byteStream())
      response.close()
      // 1x1 placeholder when the body can't be decoded
      if (bitmap == null) {
        bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565)
      }
      return bitmap as T
    } else {
      // Reads the whole body into memory before the response is closed.
      val bodyReal = response.body!!.string()
      response.close()
      var r: Any? = null
      if (typeOfT == String::class.java) {
        r = bodyReal
      } else if (typeOfT == JSONObject::class.java) {
        r = JSONObject(bodyReal)
      } else {
        // Only Gson targets reject an empty body here; String returns it unchanged and JSONObject
        // fails with a JSONException.
        if (bodyReal == "") {
          throw IllegalStateException("request failed: " + response.request.url
            .toString() + ", response is empty str")
        }
        // Gson throws JsonSyntaxException for malformed text, which reaches the subscriber as
        // onError.
        r = Gson().fromJson(bodyReal, typeOfT)
      }
      return r as T
    }
  }

  class Builder {}

  companion object {
    /**
     * Companion state, so setLog affects every Thyi instance.
     */
    private var TAG = "thyi"
    private var ENABLE_LOG = true
    private const val SUBTYPE_JSON = "json"

    /**
     * A blank tag falls back to "thyi"; disabling stops logi and request logging, but loge always
     * logs.
     */
    fun setLog(enable: Boolean, tag: String) {
      TAG = tag
      if (TAG.isBlank()) {
        TAG = "thyi"
      }
      ENABLE_LOG = enable
    }

    internal val jsonMediaType: MediaType
      get() {
        // Rebuilt on each access; "application/json" always parses, so the non-null assertion
        // holds.
        return "application/$SUBTYPE_JSON".toMediaTypeOrNull()!!
      }

    internal fun logi(msg: String) {
      if (!ENABLE_LOG) {
        return
      }
      Log.i(tag, msg)
    }

    internal fun loge(msg: String) {
      Log.e(tag, msg)
    }

    /**
     * Reads TAG on each call, so a later setLog applies to later log lines.
     */
    internal val tag: String
      get() {
        return TAG
      }
  }
}
