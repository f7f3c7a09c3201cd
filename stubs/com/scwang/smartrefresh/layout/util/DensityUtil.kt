// Stand-in for the refresh library's unit helper (not served without AndroidX).
package com.scwang.smartrefresh.layout.util

import android.content.res.Resources

object DensityUtil {
    fun dp2px(dpValue: Float): Int = (dpValue * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}
