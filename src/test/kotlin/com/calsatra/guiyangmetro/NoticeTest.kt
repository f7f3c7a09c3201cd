/*
 * Shared helpers for the other tests plus the notice tab's own tests. The helpers feed synthetic
 * drags into views, switch main-page tabs and find the shown fragment, and read the detail intent
 * a list row starts. noticeTab checks rows, banner, indicator dots, autoplay, detail, refresh and
 * load-more against the server. The second test routes RxJava's io scheduler through a
 * TestScheduler, so replies can be released only after the page is destroyed.
 */
package com.calsatra.guiyangmetro

import android.os.*
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.*
import android.widget.*
import com.calsatra.guiyangmetro.http.RetrofitManager
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.youth.banner.Banner
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.time.Duration

/** A finger dragged over [v] from (x0, y0) to (x1, y1). */
fun fingerDrag(v: View, x0: Float, y0: Float, x1: Float, y1: Float) {
    // Step i lies i/10 of the way from start to end at event time i·20 ms, so a 350 px drag moves
    // 35 px per step.
    fun ev(a: Int, i: Int) = v.dispatchTouchEvent(MotionEvent.obtain(0, i * 20L, a, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0))
    ev(MotionEvent.ACTION_DOWN, 0)
    for (i in 1..10) ev(MotionEvent.ACTION_MOVE, i)
    ev(MotionEvent.ACTION_UP, 10)
}

/**
 * Runs what falls due on the main looper within s seconds of clock time, and idleSec(0) runs only
 * what is already due.
 */
fun idleSec(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))

/** The tab fragment the main page shows in R.id.layout_above, whatever else its fragment manager holds. */
fun shownTab(page: FragmentActivity) = page.supportFragmentManager.fragments.single { it.id == R.id.layout_above && it.isVisible }

/** Taps a tab bar of the main page and gives the view of the fragment it shows. */
fun tabView(page: FragmentActivity, bar: Int): View {
    page.findViewById<View>(bar).performClick()
    // Idling right after the tap lets the fragment transaction run, and shownTab's single then
    // fails unless exactly one tab fragment is visible.
    idleSec(0)
    return shownTab(page).view!!
}

/** Taps row [i] of [rv]: the title and url of the web detail it opens. */
fun openedDetail(page: FragmentActivity, rv: RecyclerView, i: Int): List<String?> {
    // findViewHolderForAdapterPosition gives null for a row not laid out, so row i must already be
    // on screen.
    rv.findViewHolderForAdapterPosition(i).itemView.performClick()
    // Robolectric records started intents instead of launching them, and this takes the next one.
    val i = shadowOf(page).nextStartedActivity
    assertEquals(WebViewDetailActivity::class.java.name, i.component!!.className)
    return listOf(i.getStringExtra("title"), i.getStringExtra("url"))
}

@RunWith(RobolectricTestRunner::class)
class NoticeTest {
    /**
     * JUnit makes a new instance per test method, so this initializer starts a fresh server for
     * each test.
     */
    val server = startServer()
    @After fun stop() = server.stop()

    @Test
    fun noticeTab() {
        val c = Robolectric.buildActivity(MainPageActivity::class.java).setup()
        val page = c.get()
        val base = page.getString(R.string.base_url)
        val sf = tabView(page, R.id.layout_notice) as SmartRefreshLayout
        val rv = sf.findViewById<RecyclerView>(R.id.rv_culture)
        val dots = sf.findViewById<LinearLayout>(R.id.layout_indicator)
        val pager = sf.findViewById<Banner>(R.id.banner_culture_home).pager
        // Dots are compared by drawable constant state, which drawables from the same resource
        // share.
        val gray = page.getDrawable(R.drawable.gray_radius)!!.constantState
        fun grayDots() = (0 until dots.childCount).map { (dots.getChildAt(it) as ImageView).drawable.constantState == gray }
        fun rows(id: Int) = (0..2).map { rv.findViewHolderForAdapterPosition(it).itemView.findViewById<View>(id) }
        fun check() { // a row per notice, the last without divider; a page per image
            assertEquals("清明节运营时间调整 乘车须知 2号线开通公告", rows(R.id.tv_title).joinToString(" ") { (it as TextView).text })
            assertEquals("2023-03-20", (rows(R.id.tv_time)[1] as TextView).text)
            // Visibility 0 is VISIBLE and 4 is INVISIBLE, so only the last row hides its divider.
            assertEquals(listOf(0, 0, 4), rows(R.id.v_line).map { it.visibility })
            assertEquals(2, pager.adapter!!.count)
        }
        waitFor(20000) { rv.childCount == 3 && dots.childCount == 2 && rows(R.id.img_station_logo).all { (it as ImageView).drawable != null } &&
            (0..1).all { (pager.getChildAt(it) as ImageView).drawable != null } }
        check()
        // imgs holds absolute urls built from base_url, in banner order.
        assertEquals(listOf("yellow", "purple").map { base + "img/$it.png" }, (shownTab(page) as NoticerFragment).imgs)
        // The grey dot marks the current page, so true at index 0 means page 0 is shown.
        assertEquals(listOf(true, false), grayDots())
        idleSec(3) // autoplay turns the page
        assertEquals(listOf(false, true), grayDots())
        assertEquals(listOf("公告", base + "page/4"), openedDetail(page, rv, 1))
        // Read straight from the service, the first banner item's detail url is page/4, the same
        // url that row 1 opens.
        assertEquals(base + "page/4", RetrofitManager.builder().service.getNoticeBanner().toBlocking().first().data!![0].detailUrl)

        fingerDrag(sf, 100f, 100f, 100f, 450f) // pull to refresh
        assertTrue(sf.isRefreshing)
        // After the refresh the dots are back on the first page.
        waitFor { !sf.isRefreshing && grayDots() == listOf(true, false) }
        check()

        fingerDrag(sf, 100f, 400f, 100f, 50f) // past the bottom: load-more, closed 2 s later
        assertTrue(sf.isLoadingMore)
        idleSec(2)
        assertFalse(sf.isLoadingMore)
        c.pause().stop().destroy()
    }

    @Test
    fun repliesAfterTheTabIsGoneAreDropped() { // Leaving before the replies cancels the notice tab's requests
        val io = TestScheduler()
        // Every Schedulers.io call now returns this TestScheduler, so no reply runs until
        // triggerActions.
        RxJavaHooks.setOnIOScheduler { io }
        try {
            val c = Robolectric.buildActivity(MainPageActivity::class.java).setup()
            tabView(c.get(), R.id.layout_notice)
            val f = shownTab(c.get()) as NoticerFragment
            c.pause().stop().destroy()
            // Replies are let through only after destroy, so any that reached the fragment would
            // fill imgs.
            io.triggerActions()
            idleSec(1)
            assertEquals(listOf<String>(), f.imgs)
        } finally {
            // Resetting the hooks in finally keeps the test scheduler out of later tests even when
            // an assertion fails.
            RxJavaHooks.reset()
        }
    }
}
