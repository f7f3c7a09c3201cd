/*
 * Robolectric tests of the account flows against a local BackendServer that startServer starts for
 * each test. accountUser seeds a registered user by calling the Api directly, in the app's own
 * order: send a code, register with the code the server recorded, then log in. Screens can then be
 * tested as a logged-in user once the token is put into SPUtils. Activities are opened through
 * open, which records their controllers so that down can tear them down before stopping the
 * server. Clicks are followed by draining the main looper, and network results are awaited with
 * waitFor.
 */
package com.calsatra.guiyangmetro

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import backend.BackendServer
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.calsatra.guiyangmetro.http.RetrofitManager
import com.calsatra.guiyangmetro.utils.SPUtils
import com.calsatra.guiyangmetro.utils.sign
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.TreeMap

/** Registers [phone] (password [pw]) through the app's own signed calls and returns its login token. */
internal fun accountUser(s: BackendServer, phone: String, pw: String = "pw1"): String {
    // Each builder call makes a new Api over the shared client, so the header carries whatever
    // token is stored at that moment.
    val api = RetrofitManager.builder().service
    // The same sorted map is signed at each step and grows or shrinks with the fields that call
    // sends, so every sign covers exactly the parameters sent.
    val m = TreeMap(mapOf("phone" to phone))
    api.sendCode(phone, sign(m)).toBlocking().first()
    m["password"] = pw
    // The server keeps the last code it sent for each phone in codes; the !! fails the setup if no
    // code was sent.
    m["code"] = s.codes[phone]!!
    api.register(m, sign(m)).toBlocking().first()
    // Login is signed over phone and password only, so the code is taken out again.
    m.remove("code")
    // toBlocking waits on the test thread; token!! fails if the login payload carries no token.
    return api.login(phone, pw, sign(m)).toBlocking().first().data!!.token!!
}

/** The me tab, password and quick login, register, password reset, settings, nickname. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var server: BackendServer
    /**
     * The controller of every activity opened; down closes each inside runCatching, so one that is
     * already destroyed or that fails does not stop the rest or the server shutdown.
     */
    private val ctls = ArrayList<ActivityController<out Activity>>()

    @Before fun up() { server = startServer() }
    @After fun down() { ctls.forEach { runCatching { it.pause().stop().destroy() } }; server.stop() }

    /**
     * setup drives the activity from create to resume and makes it visible; i passes on an intent
     * that another screen started.
     */
    private fun <T : Activity> open(c: Class<T>, i: Intent? = null) = Robolectric.buildActivity(c, i).setup().also { ctls += it }.get()
    /**
     * Idling the main looper after the click runs whatever the click posted, such as dialogs or
     * toasts.
     */
    private fun View.tap() { performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun Activity.tap(id: Int) = findViewById<View>(id).tap()
    private fun Activity.put(id: Int, s: String) { findViewById<TextView>(id).text = s }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * nextStartedActivity removes the intent it returns, so each call sees the next started
     * activity, or null.
     */
    private fun Activity.next() = shadowOf(this).nextStartedActivity
    private fun Activity.opened() = next().component!!.className
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Gives background work half a second, then runs what it posted; used where nothing observable
     * should happen.
     */
    private fun quiet() { Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle() }
    private fun Activity.logIn(p: String, pw: String) { put(R.id.et_phone, p); put(R.id.et_password, pw); tap(R.id.btn_login) }
    /**
     * Stores a token as if logged in; the interceptor sends it from the next request on.
     */
    private fun token(t: String) = SPUtils.instance.put("token", t)
    private val login = LoginActivity::class.java.name

    /**
     * Logged out, every entry of the me tab leads to login and the avatar tap only shows a toast.
     * Once the user is logged in with an uploaded avatar, the header shows the nickname and the
     * image, and the entries open their own screens.
     */
    @Test fun meTab() {
        val main = open(MainPageActivity::class.java)
        main.tap(R.id.layout_my)
        val grid = main.findViewById<RecyclerView>(R.id.rv_my_info)
        fun item(i: Int) = grid.findViewHolderForAdapterPosition(i)!!.itemView.tap()
        // Items 0 to 4 all send a logged-out user to login.
        for (i in 0..4) { item(i); assertEquals(login, main.opened()) }
        main.tap(R.id.tv_go_login); assertEquals(login, main.opened())
        main.tap(R.id.img_user_logo); assertEquals("请先登录", toast())
        // A logged-out avatar tap opens no dialog.
        assertNull(ShadowDialog.getLatestDialog())

        token(accountUser(server, "13800000001"))
        val m = TreeMap(mapOf("avatar" to main.getString(R.string.base_url) + "img/red.png"))
        // Sets the avatar through the Api directly, as a picture the test server serves under
        // img/red.png.
        RetrofitManager.builder().service.updateUserInfo(m, sign(m)).toBlocking().first()
        // Cycles the lifecycle as on returning from another screen; the test expects the page to
        // reload the profile with the new token.
        ctls[0].pause().stop().restart().start().resume() // back from login
        val logo = main.findViewById<ImageView>(R.id.img_user_logo)
        // Waits for the nickname, which ends with the phone's last four digits, and for Glide to
        // finish loading the avatar.
        waitFor { main.text(R.id.tv_login_type) == "用户0001" && logo.drawable is GlideDrawable }
        assertEquals(View.GONE, main.findViewById<View>(R.id.tv_go_login).visibility)
        item(0); assertEquals(FeedbackActivity::class.java.name, main.opened())
        item(3); assertEquals(SettingsActivity::class.java.name, main.opened())
        shadowOf(main).clearNextStartedActivities() // the location permission request
        // While logged in, item 1 starts no screen directly.
        item(1); assertNull(main.next())
        // While logged in, the avatar tap opens the picker dialog.
        main.tap(R.id.img_user_logo); assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    /**
     * Empty fields produce a toast before any request. A wrong password shows the server's error
     * and keeps the screen open; the right one finishes the screen and stores the token that
     * getUserInfo then sends.
     */
    @Test fun passwordLogin() {
        accountUser(server, "13800000002")
        val a = open(LoginActivity::class.java)
        a.tap(R.id.btn_login); assertEquals("请输入电话号码", toast())
        a.put(R.id.et_phone, "13800000002"); a.tap(R.id.btn_login); assertEquals("请输入密码", toast())
        a.logIn("13800000002", "bad")
        waitFor { toast() == "账号或密码错误" }
        // Three toasts in all: the two validation toasts and the server error, so no success toast
        // slipped in.
        quiet(); assertEquals(3, ShadowToast.shownToastCount()); assertFalse(a.isFinishing)
        a.logIn("13800000002", "pw1")
        waitFor { a.isFinishing }
        assertEquals("登录成功", toast())
        // The argument is empty; the user is identified by the token header that the login stored.
        assertEquals("用户0002", RetrofitManager.builder().service.getUserInfo("").toBlocking().first().data!!.nickname)
    }

    /**
     * Quick login by SMS code. The toggle swaps the layouts, the send button counts down even when
     * the request fails, and only the server's current code logs the user in.
     */
    @Test fun quickLogin() {
        val a = open(LoginActivity::class.java)
        a.tap(R.id.tv_quit_login)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layout_quick_login).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.layout_normal_login).visibility)
        val send = a.findViewById<TextView>(R.id.tv_send_code_q)
        send.tap(); assertEquals("手机号码不能为空", toast()); assertTrue(send.isEnabled)
        val p = "13800000003"
        a.put(R.id.et_phone_q, p)
        // With the server down the send request fails, but the button must still disable and then
        // return with its label.
        server.stop()
        send.performClick(); assertFalse(send.isEnabled)
        waitFor { send.isEnabled }; assertEquals("获取验证码", send.text.toString())
        // A new server, with the phone registered, so that the next send must produce a code
        // different from the registration's.
        server = startServer(); accountUser(server, p)
        val old = server.codes[p]
        send.tap()
        waitFor { toast() == "验证码已发送" && server.codes[p] != old }
        // Two seconds into the countdown, the button shows a seconds label between 50s and 59s.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertFalse(send.isEnabled); assertTrue(send.text.matches(Regex("5\\ds")))
        a.tap(R.id.btn_login); assertEquals("请输入验证码", toast())
        // 000000 is taken to differ from the code the server sent.
        a.put(R.id.et_code_q, "000000"); a.tap(R.id.btn_login)
        waitFor { toast() == "验证码错误" }; assertFalse(a.isFinishing)
        a.put(R.id.et_code_q, server.codes[p]!!); a.tap(R.id.btn_login)
        waitFor { a.isFinishing }
        assertEquals("用户0003", RetrofitManager.builder().service.getUserInfo("").toBlocking().first().data!!.nickname)
    }

    /**
     * Register, reached from login. Empty fields produce toasts in the order phone, password,
     * code, and the send button disables. A wrong code keeps the screen open; the right one
     * finishes it, and the new password then logs in on the waiting login screen.
     */
    @Test fun register() {
        val a = open(LoginActivity::class.java)
        a.tap(R.id.tv_register_account)
        // Opens the started intent itself, so the register screen sees the same extras that login
        // gave it.
        val r = open(RegisterActivity::class.java, a.next())
        assertEquals("注册", r.text(R.id.top_title_name))
        r.tap(R.id.btn_register); assertEquals("手机号码不能为空", toast())
        val p = "13800000004"
        r.put(R.id.et_phone_r, p); r.tap(R.id.btn_register); assertEquals("密码不能为空", toast())
        r.put(R.id.et_password_register, "pw4"); r.tap(R.id.btn_register); assertEquals("验证码不能为空", toast())
        r.tap(R.id.tv_code); assertFalse(r.findViewById<View>(R.id.tv_code).isEnabled)
        waitFor { server.codes[p] != null }
        r.put(R.id.et_code, "000000"); r.tap(R.id.btn_register)
        // quiet gives the wrong-code reply time to arrive, so that isFinishing is meaningful.
        quiet(); assertFalse(r.isFinishing)
        r.put(R.id.et_code, server.codes[p]!!); r.tap(R.id.btn_register)
        waitFor { r.isFinishing }; assertEquals("注册成功", toast())
        a.logIn(p, "pw4")
        waitFor { a.isFinishing }
    }

    /**
     * Password reset runs through the same register screen with another title and button label.
     * After the correct code, the old password fails and the new one logs in.
     */
    @Test fun resetPassword() {
        val p = "13800000005"
        accountUser(server, p)
        val a = open(LoginActivity::class.java)
        a.tap(R.id.tv_forger_pw)
        val r = open(RegisterActivity::class.java, a.next())
        assertEquals("密码找回", r.text(R.id.top_title_name)); assertEquals("重置密码", r.text(R.id.btn_register))
        val old = server.codes[p]
        // The password typed is the new one, and the code request must replace the code stored at
        // registration.
        r.put(R.id.et_phone_r, p); r.put(R.id.et_password_register, "pw2"); r.tap(R.id.tv_code)
        waitFor { server.codes[p] != old }
        r.put(R.id.et_code, "000000"); r.tap(R.id.btn_register)
        waitFor { toast() == "验证码错误" }; assertFalse(r.isFinishing)
        r.put(R.id.et_code, server.codes[p]!!); r.tap(R.id.btn_register)
        waitFor { r.isFinishing }; assertEquals("密码修改成功", toast())
        a.logIn(p, "pw1")
        waitFor { toast() == "账号或密码错误" }; assertFalse(a.isFinishing)
        a.logIn(p, "pw2")
        waitFor { a.isFinishing }
    }

    @Test fun settings() {
        token(accountUser(server, "13800000006"))
        // main is opened first so that the exit branch can be seen finishing it too.
        val main = open(MainPageActivity::class.java)
        val s = open(SettingsActivity::class.java)
        waitFor { s.text(R.id.tv_nick_name) == "用户0006" }
        s.tap(R.id.layout_update_nick_name)
        val i = s.next()
        // The nickname is handed to the update screen under the extra named data.
        assertEquals(UpateNickNameActivity::class.java.name, i.component!!.className); assertEquals("用户0006", i.getStringExtra("data"))
        s.tap(R.id.layout_about_me); assertEquals(AboutMeAcitvity::class.java.name, s.opened())
        s.tap(R.id.btn_exit)
        var d = ShadowDialog.getLatestDialog()
        // Cancel only dismisses the dialog.
        d.findViewById<View>(R.id.btn_cancel).tap(); assertFalse(d.isShowing); assertFalse(s.isFinishing)
        s.tap(R.id.btn_exit)
        d = ShadowDialog.getLatestDialog()
        // The dialog reuses the photo picker layout: btn_open_camera is the logout button and
        // btn_choose_img the exit button.
        assertEquals("退出当前账号", d.findViewById<TextView>(R.id.btn_open_camera).text)
        d.findViewById<View>(R.id.btn_open_camera).tap()
        val l = s.next(); assertEquals(login, l.component!!.className); assertTrue(s.isFinishing)
        val a = open(LoginActivity::class.java, l)
        // Logout cleared the stored token.
        assertEquals("", SPUtils.instance.getString("token"))
        val s2 = open(SettingsActivity::class.java)
        s2.tap(R.id.btn_exit)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_choose_img).apply { assertEquals("退出应用", text) }.tap()
        // Exit finishes all open activities, including main, which was opened earlier.
        assertTrue(main.isFinishing && a.isFinishing && s2.isFinishing)
        server.stop() // no profile came: the nickname row still opens the update screen
        val s3 = open(SettingsActivity::class.java)
        s3.tap(R.id.layout_update_nick_name); assertEquals("", s3.next().getStringExtra("data"))
    }

    /**
     * A blank name is ignored without any toast. A trimmed name with no token shows a toast and
     * the screen stays; with the token restored the name is saved and the screen finishes, and
     * settings shows the trimmed name once resumed.
     */
    @Test fun updateNickname() {
        val t = accountUser(server, "13800000007")
        token(t)
        val s = open(SettingsActivity::class.java)
        waitFor { s.text(R.id.tv_nick_name) == "用户0007" }
        s.tap(R.id.layout_update_nick_name)
        val u = open(UpateNickNameActivity::class.java, s.next())
        assertEquals("用户0007", u.text(R.id.et_nick_name))
        u.put(R.id.et_nick_name, "  "); u.tap(R.id.btn_sure_update)
        // A blank name gives no toast at all.
        quiet(); assertNull(toast())
        u.put(R.id.et_nick_name, " 小明 ")
        // With the token removed, the interceptor sends an empty header.
        SPUtils.instance.remove("token"); u.tap(R.id.btn_sure_update)
        waitFor { toast() == "请先登录" }; assertFalse(u.isFinishing)
        token(t); u.tap(R.id.btn_sure_update)
        waitFor { u.isFinishing }; assertEquals("修改成功", toast())
        // ctls[0] is the settings screen; resuming it makes it refetch the profile.
        ctls[0].pause().stop().restart().start().resume()
        waitFor { s.text(R.id.tv_nick_name) == "小明" }
    }
}
