/*
 * Keeps the Application and a live list of activities that have been created and not yet
 * destroyed, fed by lifecycle callbacks that init registers. init must run before getApp and
 * before anything that loads assets, settings or the Retrofit client, because reading the lateinit
 * app before then throws.
 */
package com.calsatra.guiyangmetro.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Holds the application and keeps the list of open activities.
 */
object Utils {
    private lateinit var app: Application
    val activities = ArrayList<Activity>()

    fun init(application: Application) {
        app = application
        // Clear so that a repeated init starts from an empty list.
        activities.clear()
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activities.add(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                activities.remove(activity)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    fun getApp(): Application = app
}
