package com.calsatra.guiyangmetro

import android.os.Looper
import android.view.View
import backend.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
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
    fun eachTabBarShowsItsFragmentAndMovesTheSelection() { // J2; a second tap on the current bar changes nothing
        val c = Robolectric.buildActivity(MainPageActivity::class.java).setup()
        val a = c.get()
        val bars = listOf(R.id.layout_station, R.id.layout_notice, R.id.layout_route_line, R.id.layout_culture, R.id.layout_my)
            .map { a.findViewById<View>(it) }
        val kinds = listOf(StationFragment::class, NoticerFragment::class, RouteFragment::class, CultureFragment::class, MyFragment::class)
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
        for (i in listOf(1, 2, 3, 4, 4, 1, 0, 0)) {
            bars[i].performClick()
            shadowOf(Looper.getMainLooper()).idle()
            added = maxOf(added, i + 1)
            check(i, added)
        }
        c.pause().stop().destroy()
    }
}
