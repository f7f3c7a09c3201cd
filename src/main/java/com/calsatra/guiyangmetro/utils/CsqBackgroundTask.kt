/*
 * Wraps AsyncTask so that subclasses only write onRun and onResult. Each instance runs once, and
 * its result passes from the worker thread to onResult on the main thread.
 */
package com.calsatra.guiyangmetro.utils

import android.app.Application
import android.os.AsyncTask

/**
 * Runs onRun in the background and hands its result to onResult on the main thread.
 */
abstract class CsqBackgroundTask<T>(val application: Application) : AsyncTask<Void, Void, T>() {
    abstract fun onRun(): T?

    abstract fun onResult(result: T)

    override fun doInBackground(vararg params: Void?): T? = onRun()

    @Suppress("UNCHECKED_CAST")
    override fun onPostExecute(result: T?) {
        super.onPostExecute(result)
        onResult(result as T)
    }
}
