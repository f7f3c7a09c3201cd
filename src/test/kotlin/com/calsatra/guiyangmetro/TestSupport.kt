/*
 * Helpers for Robolectric tests: startServer starts a BackendServer on the port parsed from the
 * base_url string, and waitFor polls a condition while draining the main looper.
 */
package com.calsatra.guiyangmetro

import android.os.Looper
import backend.BackendServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URI

/** The backend stand-in, on the port that the app's base_url setting names. */
fun startServer(): BackendServer =
    BackendServer(URI(RuntimeEnvironment.getApplication().getString(R.string.base_url)).port).start()

/** Runs the main looper until the condition holds: network answers arrive from other threads. */
fun waitFor(timeoutMillis: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        // Runs what background threads have posted to the main thread, so their results are
        // applied before the condition is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMillis ms")
        Thread.sleep(20)
    }
}
