/*
 * Closes the app by finishing every activity Utils tracks, iterating over a copy of the live list.
 */
package com.calsatra.guiyangmetro.utils

object AppUtils {
    /**
     * Finishes every open activity.
     */
    fun exitApp() {
        Utils.activities.toList().forEach { it.finish() }
    }
}
