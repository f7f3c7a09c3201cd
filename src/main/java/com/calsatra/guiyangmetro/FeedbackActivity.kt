/*
 * Sets up the feedback form. The toolbar hides the soft keyboard before it goes back, the header
 * colours change with the API level, and a flow layout shows one selectable tag per problem
 * category. All the work happens in onCreate. Below API 23 the header is coloured with item_main
 * and a white title; from API 23 up it is white with a dark title and the iOS-style arrow.
 */
package com.calsatra.guiyangmetro

import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.calsatra.guiyangmetro.commen.BaseActivity
import com.scwang.smartrefresh.layout.util.DensityUtil
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout
import org.jetbrains.anko.appcompat.v7.setNavigationIconResource
import org.jetbrains.anko.setBackgroundColorResource

class FeedbackActivity : BaseActivity() {
    /**
     * Each entry here becomes one tag in tf_problem_title, in this order.
     */
    private val problemTitles = arrayOf("功能异常", "体验问题", "新功能建议", "其他")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        val toolbar=findViewById<Toolbar>(R.id.toolbar_feedback)
        toolbar.setTitle("")

        setSupportActionBar(toolbar)

        // Hides the keyboard using the window token of et_content before going back, so it does
        // not stay open over the previous screen.
        findViewById<Toolbar>(R.id.toolbar_feedback).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.et_content).windowToken,0)
                onBackPressed()
            }

        })

        // Below Marshmallow (API 23) the header uses item_main with a white title and the
        // ic_angle_left icon.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            findViewById<LinearLayout>(R.id.layout_top_web).setBackgroundColor(ContextCompat.getColor(this, R.color.item_main))
            findViewById<Toolbar>(R.id.toolbar_feedback).setBackgroundColorResource(R.color.item_main)
            findViewById<Toolbar>(R.id.toolbar_feedback).setNavigationIconResource(R.drawable.ic_angle_left)
            findViewById<TextView>(R.id.tv_top_title).setTextColor(ContextCompat.getColor(this,R.color.white))
        } else {
            findViewById<LinearLayout>(R.id.layout_top_web).setBackgroundColor(ContextCompat.getColor(this, R.color.white))
            findViewById<Toolbar>(R.id.toolbar_feedback).setBackgroundColorResource(R.color.white)
            findViewById<Toolbar>(R.id.toolbar_feedback).setNavigationIconResource(R.drawable.ic_ios_arrow_left)
            findViewById<TextView>(R.id.tv_top_title).setTextColor(ContextCompat.getColor(this,R.color.b_3))
        }
        var inflater = LayoutInflater.from(this)
        val tagFlowLayout = findViewById<TagFlowLayout>(R.id.tf_problem_title)
        // getView is called once for each title and inflates a fresh tag_suggestion view for it.
        tagFlowLayout.adapter = object : TagAdapter<String>(problemTitles) {
            override fun getView(parent: FlowLayout?, position: Int, t: String?): View {
                var view = inflater.inflate(R.layout.tag_suggestion, findViewById<TagFlowLayout>(R.id.tf_problem_title), false)
                val tagView = view as TextView
                // LinearLayout params with a margin of 10 dp on the left and 8 dp on top,
                // converted to pixels by dp2px, space the tags apart.
                var llm = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                llm.setMargins(DensityUtil.dp2px(10F), DensityUtil.dp2px(8F), 0, 0)
                tagView.layoutParams = llm
                tagView.setText(t)
                return tagView
            }
        }
    }

}
