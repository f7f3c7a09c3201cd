/*
 * Shows the activity_linetest layout and does nothing else.
 */
package com.calsatra.guiyangmetro

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

class LinetestActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_linetest)
    }
}
