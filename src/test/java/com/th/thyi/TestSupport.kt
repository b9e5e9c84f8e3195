/*
 * Lets tests wait for results that the library posts to the main thread, which Robolectric holds
 * paused until it is idled.
 */
package com.th.thyi

import android.os.Looper
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.observers.TestObserver
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

/**
 * Subscribes and idles the paused main looper until the result, which the library delivers on
 * the main thread, has arrived.
 */
fun <T : Any> Observable<T>.awaitResult(): TestObserver<T> {
    val observer = test()
    // Gives up after ten seconds, so a call that never ends fails its assertions instead of
    // hanging.
    val deadline = System.currentTimeMillis() + 10_000
    do {
        shadowOf(Looper.getMainLooper()).idle()
    } while (!observer.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline)
    return observer
}
