/*
 * Tests SubwayView on the map screen: stations and line colours drawn into a 1000×1000 bitmap,
 * station hit-testing, taps reported to a listener, and drag and pinch read back from the view's
 * matrix. touch builds multi-pointer MotionEvents from coordinate pairs. record installs a
 * listener that still forwards to the activity and also remembers the station. Each test gets its
 * own activity from the field initializers and closes it in close, and native graphics mode gives
 * real pixels.
 */
package com.calsatra.guiyangmetro

import android.graphics.*
import android.view.MotionEvent
import android.view.MotionEvent.*
import com.calsatra.guiyangmetro.bean.SubwayStation
import com.calsatra.guiyangmetro.widget.SubwayView
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MetroMapTest {
    val c = Robolectric.buildActivity(MapMetroLineActivity::class.java).setup()
    val map = c.get().findViewById<SubwayView>(R.id.line_metro)
    var tapped: SubwayStation? = null
    @After fun close() { c.pause().stop().destroy() }

    /**
     * Or-ing 0x100 puts pointer index 1 into the action, which is how a second pointer going down
     * or up is encoded.
     */
    val down2 = ACTION_POINTER_DOWN or 0x100 // the second finger
    val up2 = ACTION_POINTER_UP or 0x100

    /** [action] with a pointer per (x, y) pair. */
    fun touch(action: Int, vararg xy: Float) {
        // Each pair of floats is one pointer, and ids run 0 to n-1, so the second pair is pointer
        // 1.
        val n = xy.size / 2
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, Array(n) { PointerProperties().apply { id = it } },
            Array(n) { PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }
    fun move(vararg xy: Float) = touch(ACTION_MOVE, *xy)
    fun record() = map.setStationSelectListener(object : SubwayView.StationSelectListener {
        // The activity's selectChanged is still called, so recording does not change what the app
        // does on a tap.
        override fun selectChanged(station: SubwayStation) = c.get().selectChanged(station).also { tapped = station }
    })
    /**
     * Row-major 3×3 values of a uniform scale s with translation (tx, ty).
     */
    fun matrix(s: Float, tx: Float, ty: Float) = floatArrayOf(s, 0f, tx, 0f, s, ty, 0f, 0f, 1f).toList()
    fun values() = FloatArray(9).also { map.matrix.getValues(it) }.toList()

    @Test
    fun metroMap() {
        // Until record runs, the view's private listener field holds the activity itself, read
        // here by reflection.
        assertSame(c.get(), SubwayView::class.java.getDeclaredField("listener").apply { isAccessible = true }.get(map))
        val bmp = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)
        // drawn clears the bitmap to transparent, redraws the whole view and returns the pixel at
        // each (x, y) pair.
        fun drawn(vararg xy: Int) = bmp.also { it.eraseColor(0); map.draw(Canvas(it)) }.run { xy.indices.step(2).map { getPixel(xy[it], xy[it + 1]) } }
        // 窦官 at (120, 200); lines 1, 2 and 3 between stations
        assertEquals(listOf(Color.WHITE, 0xFFE4002B.toInt(), 0xFF00A651.toInt(), 0xFFF39800.toInt()), drawn(120, 200, 170, 240, 500, 180, 260, 620))
        record()
        // A tap 5 px off the station's centre still selects it.
        touch(ACTION_DOWN, 125f, 205f)
        touch(ACTION_UP, 125f, 205f)
        assertEquals("窦官", tapped?.name)
        touch(ACTION_DOWN, 100f, 100f) // drag by (50, 30): 窦官 drawn at (170, 230)
        move(150f, 130f)
        touch(ACTION_UP, 150f, 130f)
        // The old spot reads transparent 0, so the station moved rather than being drawn twice.
        assertEquals(listOf(Color.WHITE, 0), drawn(170, 230, 120, 200))
        touch(ACTION_DOWN, 0f, 0f) // pinch 100 -> 200 px apart around (50, 0): 窦官 at (290, 460)
        touch(down2, 0f, 0f, 100f, 0f)
        move(0f, 0f, 200f, 0f)
        // A scale of 2 about (50, 0) sends (170, 230) to (50 + 2·120, 2·230) = (290, 460).
        assertEquals(listOf(Color.WHITE, 0), drawn(290, 460, 170, 230))
    }

    @Test
    fun stationHitTest() { // the station drawn nearest, within 30 px of the point
        // 125 is 5 px off, 150 exactly 30 px, and 151 just past the radius, so it gives null.
        assertEquals(listOf("窦官", "窦官", null), listOf(125f, 150f, 151f).map { map.stationAt(it, 200f)?.name })
        map.setMatrix(Matrix().apply { setScale(0.2f, 0.2f) }) // 窦官 (24, 40), 贵阳北站 (44, 56)
        // At scale 0.2 the stations crowd together, so the nearer one wins: (30, 45) is about 8 px
        // from 窦官, and (40, 52) about 6 px from 贵阳北站.
        assertEquals(listOf("窦官", "贵阳北站"), listOf(map.stationAt(30f, 45f)?.name, map.stationAt(40f, 52f)?.name))
        record()
        touch(ACTION_DOWN, 0f, 10f) // a finger that moves 30 px is no tap
        touch(ACTION_UP, 24f, 40f)
        // The up lands on 窦官, yet the finger travelled about 38 px from its down point, so nothing
        // is reported.
        assertNull(tapped)
    }

    @Test
    fun dragAndZoom() {
        touch(ACTION_DOWN, 100f, 100f)
        move(120f, 110f)
        move(150f, 130f) // the offset from the down point, not the sum of the moves
        // Translation is the current point minus the down point: (150−100, 130−100) = (50, 30).
        assertEquals(matrix(1f, 50f, 30f), values())
        touch(ACTION_UP, 150f, 130f)
        touch(ACTION_DOWN, 0f, 0f) // a new drag goes on from where the map stands
        move(10f, -10f)
        // The new drag adds (10, −10) to the earlier (50, 30), giving (60, 20).
        assertEquals(matrix(1f, 60f, 20f), values())
        touch(down2, 100f, 100f, 200f, 100f)
        move(75f, 100f, 225f, 100f) // 100 -> 150 apart: 1.5 around the midpoint (150, 100)
        // A scale of 1.5 about (150, 100) maps tx to 150 + 1.5·(60 − 150) = 15 and ty to 100 +
        // 1.5·(20 − 100) = −20.
        val zoomed = matrix(1.5f, 15f, -20f)
        assertEquals(zoomed, values())
        move(150f, 100f, 155f, 100f) // 10 px or less apart: ignored
        touch(up2, 75f, 100f, 225f, 100f)
        move(0f, 0f) // the gesture has ended
        assertEquals(zoomed, values())
        touch(ACTION_UP, 0f, 0f)
        touch(ACTION_DOWN, 0f, 0f) // a second finger 10 px or less away keeps the drag
        touch(down2, 0f, 0f, 5f, 0f)
        move(10f, 10f, 15f, 10f)
        // Both fingers move by (10, 10), and the drag adds that to (15, −20), giving (25, −10) at
        // the same scale.
        assertEquals(matrix(1.5f, 25f, -10f), values())
    }
}
