/*
 * Robolectric tests of choosing an avatar from the gallery or the camera in the me tab. Each one
 * goes through the permission request, the picker or camera intent, the activity result, the
 * upload and the display. AvatarGallery answers the MediaStore query that getPath makes for a
 * content Uri with the file in picked, and AvatarRealMedia lets the real getBitmap decode it.
 * Setup logs in a fresh user, refuses the page's first permission request, and switches to the me
 * tab. uploaded checks the header colour and the server's copy of the compressed file.
 */
package com.calsatra.guiyangmetro

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import backend.BackendServer
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable
import com.calsatra.guiyangmetro.http.RetrofitManager
import com.calsatra.guiyangmetro.utils.SPUtils
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/**
 * Shared with AvatarGallery, which has no reference to the test; a gallery test sets it before the
 * query happens.
 */
private var picked = File("")

/** The gallery's MediaStore: every image Uri has the picked file as its _data. */
class AvatarGallery : ContentProvider() {
    override fun onCreate() = true
    // One row holding the picked path, in whatever columns were asked for; getPath reads column 0.
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(p).apply { addRow(arrayOf(picked.path)) }
    override fun getType(u: Uri) = "image/png"
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** Robolectric's MediaStore.Images.Media.getBitmap returns a blank stub; this shadow lets the framework's own method decode the picture. */
@Implements(MediaStore.Images.Media::class)
class AvatarRealMedia

/** The avatar from the gallery or the camera, uploaded and shown in the me tab's header. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [AvatarRealMedia::class])
class AvatarTest {
    private lateinit var server: BackendServer
    private lateinit var ctl: ActivityController<MainPageActivity>
    private lateinit var main: MainPageActivity

    @Before fun up() {
        server = startServer()
        SPUtils.instance.put("token", accountUser(server, "13900000001"))
        // Reports external storage as mounted, since the picked and captured files live there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ctl = Robolectric.buildActivity(MainPageActivity::class.java).setup()
        main = ctl.get()
        // Answered first, so the next permission request seen is the avatar's own.
        answer(false) // location
        main.findViewById<View>(R.id.layout_my).performClick()
        idle()
    }

    @After fun down() { ctl.pause().stop().destroy(); server.stop() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun square(c: Int) = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(c) }

    /** The permission dialog: the user allows or refuses what was asked; returns what was asked. */
    private fun answer(grant: Boolean): List<String> {
        // The permission request arrives as a started activity for result, which receiveResult
        // answers below.
        val asked = shadowOf(main).lastRequestedPermission.requestedPermissions
        if (grant) shadowOf(main.application).grantPermissions(*asked)
        // Delivers results the way the system dialog does: the names and grant codes (0 granted,
        // -1 denied) as extras of the result for the request intent.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.size) { if (grant) 0 else -1 }))
        idle()
        return asked.toList()
    }

    /** Avatar tap, then a button of the dialog it opens. */
    private fun tapDialog(button: Int) {
        main.findViewById<View>(R.id.img_user_logo).performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
    }

    /** Avatar tap, a dialog button, the permission dialog answered; returns what was asked and what was started then. */
    private fun choose(button: Int, grant: Boolean): Pair<List<String>, Intent?> {
        tapDialog(button)
        // The permission intent was already taken by answer, so this is the picker or camera
        // intent, or null when refused.
        return answer(grant) to shadowOf(main).nextStartedActivityForResult?.intent
    }

    /** The header shows the new avatar of colour [c]; the server serves the compressed upload under the saved URL. */
    private fun uploaded(c: Int) {
        val logo = main.findViewById<ImageView>(R.id.img_user_logo)
        // True when each of the red, green and blue channels is within 39 of c; e.g. a pixel of
        // (230,10,5) is near red, which allows for JPEG shifts.
        fun near(p: Int) = listOf(16, 8, 0).all { Math.abs((p shr it and 255) - (c shr it and 255)) < 40 }
        // Glide's drawable may be a transition, so current is unwrapped and the centre pixel is
        // tested.
        waitFor { (logo.drawable?.current as? GlideBitmapDrawable)?.bitmap?.run { near(getPixel(width / 2, height / 2)) } == true }
        val url = RetrofitManager.builder().service.getUserInfo("").toBlocking().first().data!!.avatar!!
        // The avatar URL points at the test server, which returns the uploaded bytes.
        val bytes = URL(url).readBytes()
        // The upload is byte for byte the photo.jpg that the app compressed into its external
        // cache.
        assertArrayEquals(File(main.externalCacheDir, "photo.jpg").readBytes(), bytes)
        val b = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // Still 40 pixels wide, so compressing kept the size.
        assertEquals(40, b.width)
        assertTrue(near(b.getPixel(20, 20)))
    }

    @Test fun gallery() {
        // The name has a non-ASCII character and a space, which must survive getPath and the
        // upload.
        picked = File(Environment.getExternalStorageDirectory(), "DCIM/红 1.png").apply { parentFile!!.mkdirs() }
        picked.outputStream().use { square(Color.RED).compress(Bitmap.CompressFormat.PNG, 100, it) }
        Robolectric.setupContentProvider(AvatarGallery::class.java, "media")
        val (asked, pick) = choose(R.id.btn_choose_img, true)
        assertEquals(listOf(READ_EXTERNAL_STORAGE), asked)
        assertEquals(Intent.ACTION_PICK, pick!!.action)
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.data)
        // Any media id resolves to picked through AvatarGallery.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/media/7")))
        uploaded(Color.RED)
    }

    @Test fun camera() {
        val (asked, shot) = choose(R.id.btn_open_camera, true)
        // The camera asks for both permissions in one request.
        assertEquals(listOf(CAMERA, READ_EXTERNAL_STORAGE), asked)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot!!.action)
        val out = shot.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // the camera app writes its picture through the FileProvider Uri
        main.contentResolver.openOutputStream(out)!!.use { square(Color.BLUE).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The FileProvider Uri maps to photo.jpg at the root of external storage.
        assertTrue(File(Environment.getExternalStorageDirectory(), "photo.jpg").length() > 0)
        // The camera returns no data intent, so the app must use the Uri it handed out.
        shadowOf(main).receiveResult(shot, Activity.RESULT_OK, null)
        uploaded(Color.BLUE)
        // again, allowed now, with the page recreated (e.g. rotated) while the camera app is open
        tapDialog(R.id.btn_open_camera)
        // The permissions are already granted, so no request comes first and the camera intent
        // starts at once.
        val again = shadowOf(main).nextStartedActivityForResult
        main.contentResolver.openOutputStream(out)!!.use { square(Color.GREEN).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result goes to the new instance, which must find the camera output without the old
        // one.
        main = ctl.recreate().get()
        // Delivers directly to the new activity, under the request code the old one used.
        shadowOf(main).callOnActivityResult(again.requestCode, Activity.RESULT_OK, null)
        uploaded(Color.GREEN)
    }

    /**
     * Refusing either permission starts nothing and shows the matching toast.
     */
    @Test fun refusals() {
        assertNull(choose(R.id.btn_choose_img, false).second)
        assertEquals("请允许操作sd卡", ShadowToast.getTextOfLatestToast())
        assertNull(choose(R.id.btn_open_camera, false).second)
        assertEquals("请允许打开相机", ShadowToast.getTextOfLatestToast())
    }
}
