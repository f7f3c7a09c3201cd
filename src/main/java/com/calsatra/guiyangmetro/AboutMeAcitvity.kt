/*
 * Shows the about screen with a back-arrow toolbar that returns to the previous screen; on KitKat
 * and older devices it also paints the top layout black.
 */
package com.calsatra.guiyangmetro

import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.LinearLayout
import com.calsatra.guiyangmetro.commen.BaseActivity
import org.jetbrains.anko.appcompat.v7.setNavigationIconResource

class AboutMeAcitvity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_me)

        val toolbar = findViewById<Toolbar>(R.id.toolbar_feedback)
        // Blanks the default action-bar title before the toolbar becomes the support action bar.
        toolbar.setTitle("")

        toolbar.setNavigationIconResource(R.drawable.ic_ios_arrow_left)

        setSupportActionBar(toolbar)

        // The back arrow only calls onBackPressed, so it acts the same as the system back key.
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
               onBackPressed()
            }

        })
        // Only API 19 and below get the black top background; newer versions keep the layout's own
        // colour.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            findViewById<LinearLayout>(R.id.layout_top_web).setBackgroundColor(ContextCompat.getColor(this, R.color.black))
        }
    }

}
