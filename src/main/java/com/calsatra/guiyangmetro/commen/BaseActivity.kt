/*
 * Gives each screen that extends it a translucent status bar, set in onCreate on KitKat or later
 * only; content then lies under the bar, and BarUtils gives the height to pad by.
 */
package com.calsatra.guiyangmetro.commen

import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager

/**
 * Base of the app's screens: a translucent status bar, so the screens pad their own tops by its
 * height.
 */
open class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }
}
