/*
 * Tests the station tab of the main page: how location permission starts or skips the location
 * client, which nearest station each GPS fix yields, the signed nearby request, banner autoplay
 * and the nearby culture list. Each test gets its own server from up and down, and fix sets the
 * last known GPS location the tab then receives. Helpers read the station card texts and pull the
 * home refresh layout. Shown image colours are masked to RGB 565 precision so they match pixels
 * read from the image files on disk.
 */
package com.calsatra.guiyangmetro

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import backend.BackendServer
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable
import com.calsatra.guiyangmetro.http.RetrofitManager
import com.calsatra.guiyangmetro.utils.sign
import com.youth.banner.Banner
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.TreeMap
import javax.imageio.ImageIO

/** The station tab: location, nearest station, banner and nearby culture. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StationFragmentTest {
    lateinit var server: BackendServer
    val app = RuntimeEnvironment.getApplication()

    @Before fun up() { server = startServer() }
    @After fun down() = server.stop()

    fun fix(lon: Double, lat: Double) = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        .setLastKnownLocation(LocationManager.GPS_PROVIDER, Location("gps").apply { longitude = lon; latitude = lat })

    fun launch(): ActivityController<MainPageActivity> = Robolectric.buildActivity(MainPageActivity::class.java).setup()
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    fun ActivityController<*>.text(id: Int) = get().findViewById<TextView>(id).text.toString()
    /**
     * card reads the station name, then the line name, station name and next-station label for
     * each of two entries.
     */
    fun ActivityController<*>.card() = listOf(R.id.tv_state_name, R.id.tv_line_name1, R.id.tv_name1, R.id.tv_next_1,
        R.id.tv_line_name2, R.id.tv_name2, R.id.tv_next_2).map { text(it) }
    fun ActivityController<*>.pull() = fingerDrag(get().findViewById(R.id.sf_home), 100f, 100f, 100f, 450f)
    // colour of a shown image, to the precision Glide keeps (RGB 565)
    fun color(v: Any) = (((v as ImageView).drawable as GlideBitmapDrawable).bitmap.getPixel(1, 1)) and 0xF8FCF8
    /**
     * The same mask on the PNG file on disk lets a shown image be matched to the file it came
     * from.
     */
    fun file(name: String) = ImageIO.read(File("stubs/backend/img/$name.png")).getRGB(1, 1) and 0xF8FCF8
    fun ViewGroup.colors() = (0 until childCount).map { color(getChildAt(it)) }

    @Test
    fun locationGrantedStartsClientAndPostsFirstRealFix() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val c = launch()
        val client = MainPageActivity.mLocationClient!!
        // The client asks with a span of 1000, GPS on and coordinates in bd09ll.
        with(client.option) { assertEquals(listOf(1000, true, "bd09ll"), listOf(span, gps, coor)) }
        idle(0) // no fix yet: dropped, the client goes on
        assertTrue(client.isStarted)
        fix(106.62, 26.66)
        idle(1000)
        // Once a real fix arrives the client is stopped, so one fix is used per start.
        assertFalse(client.isStarted)
        val f = shownTab(c.get()) as StationFragment
        // The fragment received the fix unchanged, 106.62 and 26.66.
        assertEquals(listOf(106.62, 26.66), listOf(f.location.longitude, f.location.latitude))
        c.pause().stop().destroy()
    }

    @Test
    fun locationRefusedToastsAndStartsNoClient() {
        // The client left over from earlier tests is kept, so the check below can show that no new
        // one was made.
        val before = MainPageActivity.mLocationClient
        val c = launch()
        val req = shadowOf(c.get()).lastRequestedPermission
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION), req.requestedPermissions)
        // A denial is simulated by calling the result callback directly with the activity's own
        // request code.
        c.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("定位权限没有开启", ShadowToast.getTextOfLatestToast())
        assertSame(before, MainPageActivity.mLocationClient)
        // A later grant through the same callback does start a client.
        c.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(MainPageActivity.mLocationClient!!.isStarted)
        c.pause().stop().destroy()
    }

    @Test
    fun nearestStationFromEachFixAndRefreshRepeatsWithLastFix() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        fix(106.681, 26.619)
        var c = launch()
        waitFor { c.text(R.id.tv_state_name).isNotEmpty() }
        // The first fix yields 贵阳北站 with two entries, both on 1号线.
        assertEquals(listOf("贵阳北站", "1号线", "窦官", "下一站:窦官", "1号线", "小孟工业园", "下一站:喷水池"), c.card())
        // Clearing the name lets the wait below tell a new reply from the old text.
        c.get().findViewById<TextView>(R.id.tv_state_name).text = ""
        fix(106.721, 26.601) // the device moves; the refresh keeps the last fix
        c.pull()
        waitFor { c.text(R.id.tv_state_name).isNotEmpty() }
        // Still 贵阳北站 rather than 北京路, because the pull re-queries with the fix the tab already
        // had.
        assertEquals("贵阳北站", c.text(R.id.tv_state_name))
        c.pause().stop().destroy()
        // A fresh launch takes the new fix, which yields 北京路 on 2号线.
        c = launch()
        waitFor { c.text(R.id.tv_state_name).isNotEmpty() }
        assertEquals(listOf("北京路", "2号线", "白鹭湖", "下一站:白鹭湖", "2号线", "中兴路", "下一站:国贸"), c.card())
        c.pause().stop().destroy()
    }

    @Test
    fun nearbyCallSignedOverSentFieldsAndWrongSignRefused() {
        // TreeMap sorts the keys, latitude before longitude, before they are signed.
        val fields = TreeMap(mapOf("longitude" to "106.721", "latitude" to "26.601"))
        fun call() = RetrofitManager.builder().service.getNearByStation(106.721, 26.601, fields.sign()).toBlocking().first()
        assertEquals("北京路", call().data!!.site_name)
        // The request still sends 26.601 while the sign now covers 26.6, so the server answers 400
        // 签名错误.
        fields["latitude"] = "26.6"
        assertEquals(listOf(400, "签名错误"), call().run { listOf(code, message) })
    }

    @Test
    fun bannerShowsEveryImageAndAutoplaysWhileStarted() {
        val c = launch()
        val pager = c.get().findViewById<Banner>(R.id.banner_home).pager
        waitFor { pager.adapter?.count == 3 }
        val seen = HashSet<Int>()
        for (i in 0..2) {
            assertEquals(i, pager.currentItem)
            waitFor { (0 until pager.childCount).all { (pager.getChildAt(it) as ImageView).drawable != null } }
            // The pager also holds neighbouring pages, so colours are gathered into a set and
            // compared without order.
            seen += pager.colors()
            // Each 3000 ms turns one page, so after three turns the pager wraps back to page 0.
            idle(3000)
        }
        assertEquals(listOf("red", "green", "blue").map(::file).toSet(), seen)
        assertEquals(0, pager.currentItem)
        c.pause().stop()
        // While stopped, 6000 ms, or two autoplay periods, leaves the page unchanged.
        idle(6000)
        assertEquals(0, pager.currentItem)
        c.start()
        idle(3000)
        // Autoplay resumes on start and turns one page within 3000 ms.
        assertEquals(1, pager.currentItem)
        c.resume().pause().stop().destroy()
    }

    @Test
    fun nearbyCultureListOpensDetailAndRefreshReplaces() {
        val c = launch()
        val list = c.get().findViewById<RecyclerView>(R.id.rv_near_culture)
        waitFor { list.childCount == 2 && (0..1).all { list.getChildAt(it).findViewById<ImageView>(R.id.img_station_culture).drawable != null } }
        // The two rows show the red and blue images, in that order.
        assertEquals(listOf("red", "blue").map(::file), (0..1).map { color(list.getChildAt(it).findViewById(R.id.img_station_culture)) })
        list.getChildAt(1).performClick()
        val intent = shadowOf(c.get()).nextStartedActivity
        assertEquals(WebViewDetailActivity::class.java.name, intent.component!!.className)
        // Row 1 opens 附近文化 at page/2 on the server's own port.
        assertEquals(listOf("附近文化", "http://localhost:${server.port}/page/2"), listOf(intent.getStringExtra("title"), intent.getStringExtra("url")))
        val a = list.adapter as MyAdapter
        val first = a.data[0]
        c.pull()
        // A new first item or more than two items means the refresh reply arrived, and the count
        // of 2 then shows the items were replaced, not appended.
        waitFor { a.data[0] !== first || a.itemCount > 2 }
        assertEquals(2, a.itemCount)
        c.pause().stop().destroy()
    }
}
