/*
 * Boots the app as a user would and saves a screenshot of the main page. It starts the server,
 * grants location and sets a last known GPS fix, and runs the splash for three seconds. It then
 * builds the main page from the very intent the splash issued. Once the nearest station name, the
 * first banner image and the first nearby culture image have loaded, it draws the whole window
 * into a bitmap and writes it as a PNG under target.
 */
package com.calsatra.guiyangmetro

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.TextView
import com.youth.banner.Banner
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start: the backend stand-in, a device location, the launcher activity, the splash's
 * hand-over, and a screenshot of the main page (mvn -q test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = startServer()
        val app = RuntimeEnvironment.getApplication()
        // Permission and fix are set before any activity exists, so the main page has them from
        // its first start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { longitude = 106.713; latitude = 26.583 }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)

        val splash = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Building the page from the splash's intent carries over whatever extras the splash
        // passed.
        val page = Robolectric.buildActivity(MainPageActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        val banner = page.findViewById<Banner>(R.id.banner_home)
        val culture = page.findViewById<RecyclerView>(R.id.rv_near_culture)
        waitFor(20000) {
            // Images load asynchronously, so the wait requires them to be drawn or the screenshot
            // would show empty slots.
            page.findViewById<TextView>(R.id.tv_state_name).text.isNotEmpty() && culture.childCount > 0 &&
                (banner.pager.getChildAt(0) as? ImageView)?.drawable != null && culture.getChildAt(0).findViewById<ImageView>(R.id.img_station_culture).drawable != null
        }
        val view = page.window.decorView
        // The bitmap takes the decor view's laid-out size, so the picture covers the whole window.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshot.png").absoluteFile
        // PNG is lossless and ignores the quality of 100, and use closes the stream even if
        // compress throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
        server.stop()
    }
}
