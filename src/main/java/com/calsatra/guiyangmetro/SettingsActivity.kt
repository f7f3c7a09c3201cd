/*
 * Shows the settings screen: it loads the user's nickname from the server into tv_nick_name, and
 * it opens the nickname editor, the about screen and a bottom exit dialog. getUserInfo runs in
 * onCreate and again in onRestart, so the shown name and the cached name field are refreshed when
 * the user returns from another screen. The activity itself is the click listener for btn_exit and
 * for the three dialog buttons, and onClick dispatches on view id. setDialog must run before any
 * dialog button can be clicked, because it is what assigns mExitDialog.
 */
package com.calsatra.guiyangmetro

import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast

import com.google.gson.Gson
import com.calsatra.guiyangmetro.bean.UserInfoBean
import com.calsatra.guiyangmetro.commen.BaseActivity
import com.calsatra.guiyangmetro.http.BaseHttps
import com.calsatra.guiyangmetro.http.RetrofitManager
import com.calsatra.guiyangmetro.utils.AppUtils

import kotlinx.android.synthetic.main.activity_settings.*

import org.jetbrains.anko.appcompat.v7.navigationIconResource

import rx.Observer

class SettingsActivity : BaseActivity(), View.OnClickListener {
    /**
     * Holds the last nickname received from the server; it is passed to the nickname editor as the
     * "data" extra.
     */
    var name: String = ""
    lateinit var mExitDialog: Dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        //不是沉浸式代码
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            val topView = findViewById<LinearLayout>(R.id.layout_top_setting)
            topView.setBackgroundColor(ContextCompat.getColor(this, R.color.black))
        }
        toolbar_setting.navigationIconResource = R.drawable.ic_ios_arrow_left
        toolbar_setting.title = ""
        setSupportActionBar(toolbar_setting)
        // The toolbar's back arrow behaves like the system back button.
        toolbar_setting.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })
        getUserInfo()
        layout_update_nick_name.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent()
                // name stays empty until getUserInfo's onNext assigns it.
                intent.putExtra("data", name)
                intent.setClass(this@SettingsActivity, UpateNickNameActivity::class.java)
                startActivity(intent)
            }

        })
        btn_exit.setOnClickListener(this)
        layout_about_me.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(this@SettingsActivity, AboutMeAcitvity::class.java))
            }

        })

    }

    override fun onRestart() {
        super.onRestart()
        // onRestart fires when the stopped activity comes back, for example after the nickname
        // editor finishes, so the new nickname is fetched and shown.
        getUserInfo()
    }

    private fun getUserInfo() {
        // On success onNext updates both name and tv_nick_name. On failure onError shows a short
        // toast. onCompleted does nothing.
        RetrofitManager.toSubscribe(
            RetrofitManager.builder().service.getUserInfo("YOUR_USER_TOKEN"),
            object : Observer<BaseHttps<UserInfoBean>> {
                override fun onCompleted() {
                }

                override fun onError(e: Throwable?) {
                    Toast.makeText(this@SettingsActivity, "网络异常", Toast.LENGTH_SHORT).show()
                }

                override fun onNext(t: BaseHttps<UserInfoBean>?) {
                    // Logs the whole response as JSON under the tag "hxl".
                    Log.e("hxl", Gson().toJson(t))
                    // A null response leaves both name and the text view unchanged.
                    if (t != null) {
                        name = t.data!!.nickname!!
                        tv_nick_name.setText(t.data!!.nickname)
                    }
                }

            })
    }

    /**
     * Builds a new dialog on each tap of btn_exit. mExitDialog is first assigned here.
     */
    private fun setDialog() {
        mExitDialog = Dialog(this, R.style.BottomDialog)
        val root = LayoutInflater.from(this).inflate(R.layout.bottom_dialog, null)
        // The shared bottom_dialog layout is reused by relabelling its buttons: btn_choose_img
        // becomes "exit app" and btn_open_camera becomes "log out of current account". onClick
        // dispatches on these ids.
        val btn_exit = root.findViewById<Button>(R.id.btn_choose_img)
        btn_exit.setText("退出应用")
        btn_exit.setOnClickListener(this)
        val btn_changeuser = root.findViewById<Button>(R.id.btn_open_camera)
        btn_changeuser.setText("退出当前账号")
        btn_changeuser.setOnClickListener(this)
        val cancel = root.findViewById<Button>(R.id.btn_cancel)
        cancel.setOnClickListener(this)
        mExitDialog.setContentView(root)
        val dialogWindow = mExitDialog.window
        dialogWindow.setGravity(Gravity.BOTTOM)
        dialogWindow.setWindowAnimations(R.style.DialogAnimation)
        val lp = dialogWindow.attributes
        // With BOTTOM gravity, y = 20 lifts the window 20 px off the bottom edge; on a 1080 px
        // wide screen the width becomes 1080 - 60 = 1020 px.
        lp.x = 0
        lp.y = 20
        lp.width = resources.displayMetrics.widthPixels - 60
        // measure(0, 0) passes UNSPECIFIED specs, so measuredHeight is the content's natural
        // height and becomes the window height.
        root.measure(0, 0)
        lp.height = root.measuredHeight
        // An alpha of 0.9 makes the whole dialog window slightly translucent.
        lp.alpha = 0.9f
        dialogWindow.attributes = lp
        mExitDialog.show()
    }

    override fun onClick(v: View?) {
        // Clicks on ids not listed here are ignored.
        when (v!!.id) {
            R.id.btn_exit -> {
                setDialog()
            }
            R.id.btn_cancel -> {
                // These ids exist only inside the dialog, so mExitDialog is always set by the
                // time they are clicked.
                mExitDialog.dismiss()
            }
            R.id.btn_choose_img -> {
                AppUtils.exitApp()
            }
            R.id.btn_open_camera -> {
                // Logging out opens LoginActivity, closes the dialog and finishes the settings
                // screen so it is not left on the back stack.
                startActivity(Intent(this, LoginActivity::class.java))
                mExitDialog.dismiss()
                finish()
            }
        }
    }
}
