/*
 * Drives a full login against a fresh server from up, stopped again in down. It registers a phone
 * with accountUser, submits the login form and checks the toast and the stored token. It then
 * opens the main page's me tab and waits for the nickname fetched for that account.
 */
package com.calsatra.guiyangmetro

import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.calsatra.guiyangmetro.utils.SPUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Login through the server, then the me tab shows that user's nickname from user/getUser. */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    lateinit var server: BackendServer

    @Before fun up() { server = startServer() }
    @After fun down() = server.stop()

    @Test
    fun loginStoresTokenAndMeTabShowsThatUsersNickname() {
        accountUser(server, "13800001234")

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        login.get().findViewById<EditText>(R.id.et_phone).setText("13800001234")
        login.get().findViewById<EditText>(R.id.et_password).setText("pw1")
        login.get().findViewById<TextView>(R.id.btn_login).performClick()
        // Finishing is polled rather than asserted at once because the login reply arrives
        // asynchronously.
        waitFor { login.get().isFinishing }
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
        // Only the length is checked, so any 32-character token passes.
        assertEquals(32, SPUtils.instance.getString("token").length)
        login.pause().stop().destroy()

        val page = Robolectric.buildActivity(MainPageActivity::class.java).setup()
        page.get().findViewById<View>(R.id.layout_my).performClick()
        // The nickname ends with the phone's last four digits, 1234, which ties the shown text to
        // the account just logged in.
        waitFor { page.get().findViewById<TextView?>(R.id.tv_login_type)?.text == "用户1234" }
        page.pause().stop().destroy()
    }
}
