/*
 * Checks the splash screen's timed hand-over: nothing happens before three seconds, and just after
 * them the main page is started and the splash finishes.
 */
package com.calsatra.guiyangmetro

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    @Test
    fun splashOpensMainPageAfterThreeSeconds() {
        val splash = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // 2900 ms stays short of three seconds and 200 ms more passes them, bracketing the delay
        // within 100 ms on each side.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertFalse(splash.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(MainPageActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
