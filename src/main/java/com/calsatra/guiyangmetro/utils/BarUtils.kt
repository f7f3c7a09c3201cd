/*
 * Reads the system status_bar_height dimension in pixels, returning 0 when the platform has no
 * such resource.
 */
package com.calsatra.guiyangmetro.utils

import android.content.Context

object BarUtils {
    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
