/*
 * Exercises the main page's five tab bars and the fragments they put into layout_above. The first
 * test taps the bars in a fixed order. After each tap it checks that fragments are added lazily in
 * bar order, and that exactly one fragment is visible and one bar selected, both at the same
 * index. The second test recreates the page and rebuilds fragment views, checking that selection,
 * EventBus registration and list contents survive. Each test runs against its own server from up
 * and down.
 */
package com.calsatra.guiyangmetro

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import backend.BackendServer
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainTabsTest {
    lateinit var server: BackendServer

    @Before fun up() { server = startServer() }
    @After fun down() = server.stop()

    @Test
    fun eachTabBarShowsItsFragmentAndMovesTheSelection() { // A second tap on the current bar changes nothing
        val c = Robolectric.buildActivity(MainPageActivity::class.java).setup()
        val a = c.get()
        val bars = listOf(R.id.layout_station, R.id.layout_notice, R.id.layout_route_line, R.id.layout_culture, R.id.layout_my)
            .map { a.findViewById<View>(it) }
        val kinds = listOf(StationFragment::class, NoticerFragment::class, RouteFragment::class, CultureFragment::class, MyFragment::class)
        // check takes the expected shown index and how many fragments should exist, and fragments
        // of other containers are filtered out.
        fun check(shown: Int, added: Int) {
            val fs = a.supportFragmentManager.fragments.filter { it.id == R.id.layout_above }
            assertEquals(kinds.take(added), fs.map { it::class })
            assertEquals(shown, fs.indexOfFirst { it.isVisible })
            assertEquals(1, fs.count { it.isVisible })
            assertEquals(shown, bars.indexOfFirst { it.isSelected })
            assertEquals(1, bars.count { it.isSelected })
        }
        var added = 1
        check(0, added)
        // Taps 4, 4 and 0, 0 are the repeated ones, and the return to 1 and 0 shows earlier
        // fragments are shown again rather than added twice.
        for (i in listOf(1, 2, 3, 4, 4, 1, 0, 0)) {
            bars[i].performClick()
            // Idling the main looper lets the fragment transaction run before the checks.
            shadowOf(Looper.getMainLooper()).idle()
            // A fragment exists once its bar has been tapped, so the count is one past the highest
            // index reached: after bar 4 it stays 5.
            added = maxOf(added, i + 1)
            check(i, added)
        }
        c.pause().stop().destroy()
    }

    @Test
    fun recreatedPageAndRebuiltTabViewsKeepTheirState() { // The tabs after a rotation, and the station and me tabs when their views are rebuilt
        val c = Robolectric.buildActivity(MainPageActivity::class.java).setup()
        c.get().findViewById<View>(R.id.layout_notice).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // recreate rebuilds the activity, and only the station and notice fragments, the two ever
        // shown, come back.
        val a = c.recreate().get()
        val fm = a.supportFragmentManager
        val station = fm.fragments.first { it is StationFragment }
        assertEquals(listOf(StationFragment::class, NoticerFragment::class), fm.fragments.filter { it.id == R.id.layout_above }.map { it::class })
        assertTrue(shownTab(a) is NoticerFragment && a.findViewById<View>(R.id.layout_notice).isSelected && !a.findViewById<View>(R.id.layout_station).isSelected)
        // Tapping the me bar through tabView both shows MyFragment and clears the notice bar's
        // selection.
        val my = tabView(a, R.id.layout_my)
        assertTrue(shownTab(a) is MyFragment && !a.findViewById<View>(R.id.layout_notice).isSelected)
        // Detach and then attach destroys and recreates each fragment's view while keeping the
        // fragment itself.
        for (f in listOf(station, shownTab(a))) {
            fm.beginTransaction().detach(f).commitNow()
            fm.beginTransaction().attach(f).commitNow()
        }
        // The station fragment must still be registered with EventBus after its view was rebuilt.
        assertTrue(EventBus.getDefault().isRegistered(station))
        // The rebuilt me tab still lists five info rows.
        assertEquals(5, shownTab(a).view!!.findViewById<RecyclerView>(R.id.rv_my_info).adapter.itemCount)
        // A different view object proves the view was really rebuilt.
        assertNotSame(my, shownTab(a).view)
        c.pause().stop().destroy()
    }
}
