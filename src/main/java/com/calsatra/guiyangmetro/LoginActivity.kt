/*
 * Runs a login screen with two tabs: phone-and-password login and quick login by phone and SMS
 * code. onCreate deletes any stored token, builds the countdown helper mu and sends every click to
 * onClick. onClick sets quickLogin to switch tabs, checks the fields of the active tab and sends a
 * signed request through RetrofitManager. On reply code 200 it stores the returned token through
 * SPUtils and closes the screen. On start it also asks for the contacts permission, and the answer
 * comes back in onRequestPermissionsResult.
 */
package com.calsatra.guiyangmetro

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.calsatra.guiyangmetro.bean.UserInfoBean
import com.calsatra.guiyangmetro.commen.BaseActivity
import com.calsatra.guiyangmetro.http.BaseHttps
import com.calsatra.guiyangmetro.http.RetrofitManager
import com.calsatra.guiyangmetro.utils.MessageUpdate
import com.calsatra.guiyangmetro.utils.SPUtils
import com.calsatra.guiyangmetro.utils.sign

import java.util.TreeMap

import kotlinx.android.synthetic.main.activity_login.*
import org.jetbrains.anko.textColor
import rx.Observer

/**
 * 登录
 * 快速登录
 * 账号
 * 注册
 */
class LoginActivity : BaseActivity(), View.OnClickListener {
    /**
     * Built in onCreate, started by the send-code click, and cancelled on a send-code error or in
     * onDestroy; the !! calls depend on onCreate having run first.
     */
    var mu: MessageUpdate? = null
    /**
     * Starts false, so the login button reads the password tab's fields until the quick-login tab
     * is tapped.
     */
    var quickLogin: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Opening this screen drops any stored token, so a token exists again only after a login
        // that returns code 200.
        SPUtils.instance.remove("token")
        populateAutoComplete()

        mu = MessageUpdate(60000, 1000, findViewById(R.id.tv_send_code_q))

        // The clear icon shows only while the phone field has text; INVISIBLE rather than GONE
        // keeps its space in the layout.
        et_phone.addTextChangedListener { if (it.isNotEmpty()) img_delete_phone.visibility = View.VISIBLE else img_delete_phone.visibility = View.INVISIBLE }

        et_phone_q.addTextChangedListener { if (it.isNotEmpty()) img_phone_q.visibility = View.VISIBLE else img_phone_q.visibility = View.INVISIBLE }

        img_delete_phone.setOnClickListener(this)

        findViewById<TextView>(R.id.tv_quit_login).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_login_normal).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_register_account).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_forger_pw).setOnClickListener(this)
        findViewById<Button>(R.id.btn_login).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_send_code_q).setOnClickListener(this)
    }

    /**
     * Wraps a TextWatcher that passes only onTextChanged on, as a String; Kotlin's toString() on a
     * null CharSequence gives "null".
     */
    fun EditText.setTextChangeListener(body: (text: String) -> Unit) {
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                body(s.toString())
            }

        })
    }

    /**
     * A null view has a null id, which matches no branch, so nothing happens.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            // The field is cleared only when it has text, so tapping the icon on an empty field
            // does nothing.
            R.id.img_delete_phone -> et_phone.let { if (it.text.isNotEmpty()) it.text.clear() }
            R.id.tv_login_normal -> {
                // The tab choice is kept only in this flag; btn_login reads it to decide which
                // pair of fields to send.
                quickLogin = false
                val set = AnimationSet(true)
                v1.visibility = View.VISIBLE
                v2.visibility = View.INVISIBLE
                tv_login_normal.textColor = ContextCompat.getColor(this, R.color.item_main)
                tv_quit_login.textColor = Color.parseColor("#666666")
                // Both pivots are relative to the view itself, so it grows from 0 to 10%
                // around its centre over 100 ms. Without fillAfter it is drawn full size again
                // when the animation ends.
                val animation = ScaleAnimation(0f, 0.1F, 0f, 0.1F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F)
                animation.duration = 100
                set.addAnimation(animation)
                // The visible panel is set before the animation starts, and the other panel is
                // made GONE so it takes no layout space.
                layout_normal_login.visibility = View.VISIBLE
                layout_quick_login.visibility = View.GONE
                layout_normal_login.startAnimation(set)
            }

            // Mirrors the normal-login branch with the roles swapped, and sets quickLogin so the
            // login button uses the phone and code fields.
            R.id.tv_quit_login -> {
                quickLogin = true
                v2.visibility = View.VISIBLE
                v1.visibility = View.INVISIBLE
                tv_quit_login.textColor = ContextCompat.getColor(this, R.color.item_main)
                tv_login_normal.textColor = Color.parseColor("#666666")
                val set = AnimationSet(true)
                val animation = ScaleAnimation(0f, 0.1F, 0f, 0.1F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F)
                animation.duration = 100
                set.addAnimation(animation)
                layout_quick_login.visibility = View.VISIBLE
                layout_normal_login.visibility = View.GONE
                layout_quick_login.startAnimation(set)
            }
            R.id.btn_login -> {
                // A TreeMap keeps its keys sorted, so sign() always sees them in the same order;
                // for password login "password" comes before "phone" because 'a' < 'h'.
                val map = TreeMap<String, String>()

                // Each branch checks its two fields in turn and returns from onClick at the first
                // empty one, so no request is sent.
                if (!quickLogin) {
                    // Trimming happens before the empty check, so a field holding only spaces
                    // counts as empty.
                    val phone = et_phone.text.toString().trim()
                    val password = et_password.text.toString().trim()
                    if (phone.isEmpty()) {
                        Toast.makeText(this, "请输入电话号码", Toast.LENGTH_SHORT).show()
                        return
                    }
                    if (password.isEmpty()) {
                        Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
                        return
                    }
                    map["phone"] = phone
                    map["password"] = password
                    // Sends the phone and password together with the signature of the same values.
                    // The reply comes back through this Observer, where onError shows only a
                    // network-error toast.
                    RetrofitManager.toSubscribe(RetrofitManager.builder().service.login(phone, password, map.sign()), object : Observer<BaseHttps<UserInfoBean>> {
                        override fun onError(e: Throwable?) {
                            Toast.makeText(this@LoginActivity, "网络异常", Toast.LENGTH_SHORT).show()
                        }

                        override fun onNext(t: BaseHttps<UserInfoBean>?) {
                            t?.run {
                                // The server's message is shown for every reply code, not only for
                                // failures.
                                Toast.makeText(this@LoginActivity, this.message!!, Toast.LENGTH_SHORT).show()
                                when (code) {
                                    // Only code 200 stores the token and finishes the screen; any
                                    // other code leaves the user on this screen with the toast.
                                    200 -> {
                                        // Saved under "token", the same key onCreate removes.
                                        SPUtils.instance.put("token", this.data!!.token.toString())
                                        finish()
                                    }
                                }
                            }
                        }

                        override fun onCompleted() {
                        }
                    })

                } else {
                    val phone = et_phone_q.text.toString().trim()
                    // This local named code shadows nothing outside, but inside the reply's run
                    // block it would hide the response's own code, which is why the check below
                    // uses this.code.
                    val code = et_code_q.text.toString().trim()
                    if (phone.isEmpty()) {
                        Toast.makeText(this, "请输入电话号码", Toast.LENGTH_SHORT).show()
                        return
                    }
                    if (code.isEmpty()) {
                        Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
                        return
                    }

                    map["phone"] = phone
                    map["code"] = code
                    RetrofitManager.toSubscribe(RetrofitManager.builder().service.quickLogin(phone, code, map.sign()), object : Observer<BaseHttps<UserInfoBean>> {
                        override fun onError(e: Throwable?) {
                            Toast.makeText(this@LoginActivity, "网络异常", Toast.LENGTH_SHORT).show()
                        }

                        override fun onNext(t: BaseHttps<UserInfoBean>?) {
                            t?.run {
                                Toast.makeText(this@LoginActivity, this.message!!, Toast.LENGTH_SHORT).show()
                                // this.code is the response's code; a bare code here would resolve
                                // to the entered SMS code instead.
                                when (this.code) {
                                    200 -> {
                                        SPUtils.instance.put("token", this.data!!.token!!)
                                        finish()
                                    }
                                }

                            }
                        }

                        override fun onCompleted() {
                        }

                    })
                }

            }
            R.id.tv_register_account -> {
                // Both the register and forgot-password links open RegisterActivity; only the
                // "data" string extra differs between them.
                val intent1 = Intent(this, RegisterActivity::class.java)
                intent1.putExtra("data", "注册")
                startActivity(intent1)
            }
            R.id.tv_forger_pw -> {
                val intent = Intent(this, RegisterActivity::class.java)
                intent.putExtra("data", "密码找回")
                startActivity(intent)
            }
            R.id.tv_send_code_q -> {


                // Only the quick-login phone field is read, because this button sits on the
                // quick-login tab.
                val phone = et_phone_q.text.toString().trim()

                if (phone.isEmpty()) {
                    Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show()
                    return
                }

                // Only "phone" is signed here, matching the single value sent with the request.
                val map = TreeMap<String, String>()
                map["phone"] = phone
                // The countdown starts before the request so the button reacts at once. Of the
                // request's outcomes only onError cancels it, so a server reply that refuses the
                // code still lets the countdown run; leaving the screen cancels it too.
                mu!!.start()
                RetrofitManager.toSubscribe(RetrofitManager.builder().service.sendCode(phone, map.sign()), object : Observer<BaseHttps<Any>> {
                    override fun onError(e: Throwable?) {
                        e!!.printStackTrace()
                        mu!!.cancel()
                    }

                    override fun onNext(t: BaseHttps<Any>?) {
                        t?.run {
                            // The reply's message is shown whatever its code; nothing here stops
                            // the countdown.
                            Toast.makeText(this@LoginActivity, this.message!!, Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onCompleted() {

                    }

                })
            }
        }
    }


    /**
     * Cancelling here stops the countdown from running on after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        mu?.cancel()
    }

    /**
     * Only this screen's request code is handled. It counts as granted only when exactly one
     * result comes back and it is PERMISSION_GRANTED; then the check runs again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_READ_CONTACTS) {
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                populateAutoComplete()
            }
        }
    }

    /**
     * Only asks for the permission; whether mayRequestContacts returns true or false, nothing else
     * happens afterwards.
     */
    private fun populateAutoComplete() {
        if (!mayRequestContacts()) {
            return
        }
    }

    /**
     * Returns true below Android M, where permissions are granted at install, or when access is
     * already granted. Otherwise it starts a request and returns false, and the answer later
     * reaches onRequestPermissionsResult.
     */
    private fun mayRequestContacts(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        // When a rationale is due, the request is made only after the user taps OK on the
        // Snackbar; LENGTH_INDEFINITE keeps the Snackbar on screen until then.
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
            Snackbar.make(et_phone, R.string.permission_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, View.OnClickListener { requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), REQUEST_READ_CONTACTS) }).show()
        } else {
            requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), REQUEST_READ_CONTACTS)
        }
        return false
    }

    companion object {
        /**
         * The request code that onRequestPermissionsResult checks for; both request calls pass it.
         */
        private val REQUEST_READ_CONTACTS = 0

        private val DUMMY_CREDENTIALS = arrayOf("foo@example.com:hello", "bar@example.com:world")
    }
}
