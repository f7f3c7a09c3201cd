package com.calsatra.guiyangmetro

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import com.calsatra.guiyangmetro.commen.BaseActivity

class MainActivity : BaseActivity() {

    private var handler: Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Splash screen: open the main page after a short delay
        handler = Handler()
        // After 3000 ms this opens MainPageActivity and finishes itself, so Back does not return
        // to this screen.
        handler!!.postDelayed(object : Runnable {
            override fun run() {
                var intent = Intent(this@MainActivity, MainPageActivity::class.java)
                startActivity(intent)
                finish()
            }

        }, 3000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving the splash early cancels the pending hand-over to the main page.
        handler?.removeCallbacksAndMessages(null)
    }
}
