/*
 * Tests the route tab's station list and the station detail it opens. tapSite opens the main page
 * on the route tab, waits for the first five rows and hands the tab view and row holders to a
 * check. It then taps row 3 and returns the intent that tap started. detail builds
 * RoutDetaileActivity from that intent, and the remaining tests check SiteAdapter's letter
 * grouping directly and the detail's pager, bars and page contents.
 */
package com.calsatra.guiyangmetro

import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.*
import com.calsatra.guiyangmetro.bean.SiteBean
import com.google.gson.Gson
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StationListTest {
    /**
     * A fresh server for each test instance, shut by stop after the test.
     */
    val server = startServer()
    @After fun stop() = server.stop()

    /** Opens the route tab, runs [check] on it: the intent that a tap on row 3 (贵阳北站) starts. */
    fun tapSite(check: (View, List<SiteAdapter.ViewHolder>) -> Unit = { _, _ -> }): Intent {
        val c = Robolectric.buildActivity(MainPageActivity::class.java).setup()
        val v = tabView(c.get(), R.id.layout_route_line)
        val rv = v.findViewById<RecyclerView>(R.id.rv_search_site)
        waitFor(20000) { rv.childCount >= 5 }
        val rows = (0..4).map { rv.findViewHolderForAdapterPosition(it) as SiteAdapter.ViewHolder }
        check(v, rows)
        rows[3].itemView.performClick()
        return shadowOf(c.get()).nextStartedActivity.also { c.pause().stop().destroy() }
    }

    fun detail() = Robolectric.buildActivity(RoutDetaileActivity::class.java, tapSite()).setup()

    @Test
    fun stationList() {
        val intent = tapSite { v, rows ->
            assertEquals("白鹭湖 北京路 窦官 贵阳北站 国贸", rows.joinToString(" ") { it.tv_site_name.text })
            // Rows are ordered by first letter, and each shows its group's letter.
            assertEquals("B B D G G", rows.joinToString(" ") { it.tv_alphabet.text })
            // Digits are visibilities, 0 visible, 4 invisible and 8 gone: a letter shows only on a
            // group's first row. A row followed by the same letter gets the inner divider v_line1,
            // and a group's last row gets the full divider v_line.
            assertEquals("04004 08808 80080", listOf<(SiteAdapter.ViewHolder) -> View>({ it.tv_alphabet }, { it.v_line1 }, { it.v_line })
                .joinToString(" ") { f -> rows.joinToString("") { "" + f(it).visibility } })
            val fields = listOf(R.id.et_my_position, R.id.et_end_position).map { v.findViewById<EditText>(it) }
            val buttons = listOf(R.id.img_start, R.id.img_end).map { v.findViewById<ImageView>(it) }
            fields[0].setText("窦官")
            fields[1].setText("国贸")
            fun state() = fields.joinToString(" ") { it.text } + buttons.map { it.visibility }
            // Tapping img_start swaps the two fields and hides itself while showing img_end, and
            // tapping img_end swaps them back and reverses the buttons.
            buttons[0].performClick()
            assertEquals("国贸 窦官[8, 0]", state())
            buttons[1].performClick()
            assertEquals("窦官 国贸[0, 8]", state())
        }
        assertEquals(RoutDetaileActivity::class.java.name, intent.component!!.className)
        // The station is passed as a serializable SiteBean under the data extra.
        assertEquals("贵阳北站", (intent.getSerializableExtra("data") as SiteBean).site_name)
    }

    @Test
    fun letterGrouping() { // each bind sets both states, so one holder serves every row
        val a = SiteAdapter(RuntimeEnvironment.getApplication())
        // Gson's default lenient reading accepts the unquoted key, so each bean has only
        // first_letter set.
        a.addData("AAAC".map { Gson().fromJson("{first_letter:$it}", SiteBean::class.java) })
        val h = a.onCreateViewHolder(FrameLayout(a.context), 0) as SiteAdapter.ViewHolder
        val seen = listOf(0, 1, 2, 3, 1).map { a.onBindViewHolder(h, it); listOf(h.tv_alphabet, h.v_line1, h.v_line).joinToString("") { "" + it.visibility } }
        // For AAAC, row 0 opens the A group, rows 1 and 2 hide the letter, row 2 ends the group
        // with the full divider, and row 3, alone under C, shows its letter and the full divider.
        assertEquals("008 408 480 080 408", seen.joinToString(" ")) // letter, inner and full divider
    }

    @Test
    fun stationDetail() {
        val c = detail()
        val a = c.get()
        assertEquals("贵阳北站", a.findViewById<TextView>(R.id.top_title_name).text)
        val vp = a.findViewById<ViewPager>(R.id.vp_info)
        // state joins the current page with each bar's selected flag.
        fun state() = "" + vp.currentItem + a.bars.map { it.isSelected }
        assertEquals("0[true, false, false, false]", state())
        fingerDrag(vp, 300f, 200f, 20f, 200f) // swipe to the next page
        assertEquals("1[false, true, false, false]", state())
        // Tapping the fourth bar jumps the pager to page 3 and selects only that bar.
        a.bars[3].performClick()
        assertEquals("3[false, false, false, true]", state())
        assertEquals(null, vp.adapter!!.getPageTitle(0)) // built without titles
        c.pause().stop().destroy()
    }

    @Test
    fun pageTypes() { // pages 0, 1: type 1 (desc, transit); 2: type 4 with image; 3: type 2 (facilities_name) with icon
        val c = detail()
        val a = c.get()
        val want = listOf("贵阳北站高铁站 换乘高铁,北站商业中心 购物餐饮", "贵阳北站高铁站 公交 3路、快速公交,北站商业中心 公交 5路",
            "观山湖 城市湿地公园", "无障碍电梯 A出口,母婴室 站厅层中部")
        for (i in 0..3) {
            a.bars[i].performClick()
            val rv = a.fragments[i].view!!.findViewById<RecyclerView>(R.id.rv_site_info)
            val rows = { (0 until rv.childCount).map { rv.getChildAt(it) } }
            // Pages 2 and 3 also load images into rimg_logo, so their wait covers those too.
            waitFor { rv.childCount > 0 && (i < 2 || rows().all { it.findViewById<ImageView>(R.id.rimg_logo).drawable != null }) }
            assertEquals(want[i], rows().joinToString(",") { r -> listOf(R.id.tv_title, R.id.tv_desc).joinToString(" ") { r.findViewById<TextView>(it).text } })
        }
        c.pause().stop().destroy()
    }
}
