/*
 * Shows the detail screen for one station: it reads the SiteBean passed in the launching intent,
 * uses its name as the toolbar title and builds four SiteItemFragment pages in a ViewPager. Four
 * bar layouts sit above the pager. Tapping one sets the pager's current item, and the pager's
 * page-change listener moves the selected state between bars. initBars must fill the bars list
 * before the listener or the first selection touches it, since both index it by page position.
 */
package com.calsatra.guiyangmetro

import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.support.v4.view.ViewPager
import com.calsatra.guiyangmetro.bean.SiteBean
import com.calsatra.guiyangmetro.commen.BaseActivity
import com.calsatra.guiyangmetro.commen.BaseViewPagerAdapter
import com.calsatra.guiyangmetro.utils.BarUtils
import kotlinx.android.synthetic.main.activity_rout_detail.*
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.appcompat.v7.navigationIconResource

class RoutDetaileActivity : BaseActivity(), View.OnClickListener {
    /**
     * Set once in onCreate from the "data" extra; every later read forces it with !!.
     */
    var data: SiteBean? = null
    var fragments:ArrayList<Fragment> = ArrayList()
    var bars:ArrayList<LinearLayout> = ArrayList()
    /**
     * Index of the bar currently marked selected; starts at 0 to match the bars[0] selection made
     * at the end of onCreate.
     */
    var prePosition = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rout_detail)
        // The cast is non-nullable, so a missing extra or one that is not a SiteBean throws here
        // instead of leaving data null.
        data = intent.getSerializableExtra("data") as SiteBean
        findViewById<Toolbar>(R.id.toolbar).navigationIconResource = R.drawable.ic_angle_left
        findViewById<TextView>(R.id.top_title_name).text = data!!.site_name
        findViewById<Toolbar>(R.id.toolbar).title = ""
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Keep the content below the translucent status bar
            (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)!!.topPadding = BarUtils.getStatusBarHeight(this)
        }
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        initBars()



        (0..3).forEach {
            val fragment = SiteItemFragment()
            val bundle = Bundle()
            // Pages 0 and 1 both get type 1, page 2 gets type 4 and page 3 gets type 2; flag
            // carries the page index, which is the only argument that differs between pages 0 and
            // 1.
            when(it){
                0,1 -> {
                    bundle.putInt("type",1)
                }
                2 -> {
                    bundle.putInt("type",4)
                }
                else -> {
                    bundle.putInt("type",2)
                }
            }

            bundle.putInt("flag",it)
            // Every page receives the same station id, passed as a String built from data.id.
            bundle.putString("id",data!!.id.toString())
            fragment.arguments = bundle
            fragments.add(fragment)
        }

        vp_info.adapter = BaseViewPagerAdapter(supportFragmentManager,fragments,null)
        vp_info.addOnPageChangeListener(object :ViewPager.OnPageChangeListener{
            override fun onPageSelected(position: Int) {
               // Marks the new bar selected, clears the previous one, then records the position
               // for the next change, so bars must be in page order.
               bars[position].isSelected = true
                bars[prePosition].isSelected = false
                prePosition = position
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })
        bars[0].isSelected = true


    }

    /**
     * Adds the four bars in page order, so bars[i] is the bar for page i, and routes all their
     * clicks to onClick.
     */
    private fun initBars(){
        bars.add(layout_neary_by_bar)
        bars.add(layout_bus_bar)
        bars.add(layout_jindian_bar)
        bars.add(layout_facility_bar)
        layout_neary_by_bar.setOnClickListener(this)
        layout_bus_bar.setOnClickListener(this)
        layout_jindian_bar.setOnClickListener(this)
        layout_facility_bar.setOnClickListener(this)



    }

    override fun onClick(v: View?) {
        // Each bar id maps to the index it holds in bars; a change of currentItem then fires
        // onPageSelected, which moves the bar selection.
        when(v!!.id){
            R.id.layout_neary_by_bar ->{
                vp_info.currentItem = 0
            }
            R.id.layout_bus_bar ->{
                vp_info.currentItem = 1
            }
            R.id.layout_jindian_bar ->{
                vp_info.currentItem = 2
            }
            R.id.layout_facility_bar ->{
                vp_info.currentItem = 3
            }
        }
    }
}
