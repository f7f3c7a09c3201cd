/*
 * Serves one screen for both account registration and password reset, chosen by the "data" intent
 * extra, which also becomes the visible title. The phone field, its clear icon, the code button
 * and onDestroy all share the single MessageUpdate instance held in mu. Submitting checks phone,
 * password and code in that order and puts them in a sorted map. It signs the map with sign and
 * sends either updatePassword or register through RetrofitManager, closing the screen on a code
 * 200 reply. The code button sends only the phone number, signed over a one-entry map.
 */
package com.calsatra.guiyangmetro

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.calsatra.guiyangmetro.commen.BaseActivity
import com.calsatra.guiyangmetro.http.BaseHttps
import com.calsatra.guiyangmetro.http.RetrofitManager
import com.calsatra.guiyangmetro.utils.MessageUpdate
import com.calsatra.guiyangmetro.utils.sign
import java.util.TreeMap
import kotlinx.android.synthetic.main.activity_register.*
import rx.Observer

class RegisterActivity : BaseActivity() {
    var mu: MessageUpdate? = null
    /**
     * Holds the "data" extra; a null value makes title.equals(...) return false, so a missing
     * extra falls back to the register path.
     */
    var title: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_angle_left)
        toolbar.title = ""
        top_title_name.text = intent.getStringExtra("data")
        title = intent.getStringExtra("data")
        if (title.equals("密码找回")) {
            btn_register.text = "重置密码"
        }
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        // The icon clears the phone field only when it has text, and the listener below hides the
        // icon again once the field is empty.
        img_phone.setOnClickListener { v -> if (et_phone_r.text.length > 0) et_phone_r.text.clear() }
        et_phone_r.addTextChangedListener { str ->
            if (et_phone_r.text.length > 0) {
                img_phone.visibility = View.VISIBLE
            } else {
                img_phone.visibility = View.INVISIBLE
            }
        }
        // Built once with 60 * 1000 = 60000, 1000 and tv_code, so the code button and onDestroy
        // act on the same instance.
        mu = MessageUpdate(60 * 1000, 1 * 1000, tv_code)

        btn_register.setOnClickListener {
            var phone = et_phone_r.text.toString().trim()
            var password = et_password_register.text.toString().trim()
            var code = et_code.text.toString().trim()
            // Inputs are trimmed first, so whitespace-only entries count as empty, and only the
            // first empty field is reported, in the order phone, password, code.
            if (phone.isNullOrEmpty()) {
                Toast.makeText(this@RegisterActivity, "手机号码不能为空", Toast.LENGTH_SHORT).show()
            } else if (password.isNullOrEmpty()) {
                Toast.makeText(this@RegisterActivity, "密码不能为空", Toast.LENGTH_SHORT).show()
            } else if (code.isNullOrEmpty()) {
                Toast.makeText(this@RegisterActivity, "验证码不能为空", Toast.LENGTH_SHORT).show()
            } else {
                // TreeMap keeps its keys sorted, so sign(map) always sees code, password, phone in
                // that order, whatever the insertion order.
                val map = TreeMap<String, String>()
                map["phone"] = phone
                map["password"] = password
                map["code"] = code
                if (title.equals("密码找回")) {
                    RetrofitManager.toSubscribe(RetrofitManager.builder().service.updatePassword(map, sign(map)), object : Observer<BaseHttps<Any>>{
                        override fun onNext(t: BaseHttps<Any>?) {
                            // Reset shows the server message whatever the reply code, but closes
                            // the screen only on code 200.
                            Toast.makeText(this@RegisterActivity, t!!.message!!, Toast.LENGTH_SHORT).show()
                            if (t.code==200){
                                this@RegisterActivity.finish()
                            }
                        }
                        override fun onError(e: Throwable?) {
                            if (e != null) { Toast.makeText(this@RegisterActivity, "网络异常", Toast.LENGTH_SHORT).show();e.printStackTrace() }
                        }
                        override fun onCompleted() {
                        }
                    })
                } else {
                    RetrofitManager.toSubscribe(RetrofitManager.builder().service.register(map, sign(map)), object : Observer<BaseHttps<Any>> {
                        override fun onNext(t: BaseHttps<Any>?) {
                            // Registration shows the message and closes the screen only on code
                            // 200; other codes produce no toast.
                            if (t!!.code == 200) {
                                Toast.makeText(this@RegisterActivity, t.message!!, Toast.LENGTH_SHORT).show()
                                this@RegisterActivity.finish()
                            }
                        }
                        override fun onError(e: Throwable?) {
                            if (e != null) { Toast.makeText(this@RegisterActivity, "网络异常", Toast.LENGTH_SHORT).show();e.printStackTrace() }
                        }
                        override fun onCompleted() {
                        }
                    })
                }
            }
        }
        tv_code.setOnClickListener {
            var phone = et_phone_r.text.toString().trim()
            if (phone.isNullOrEmpty()) {
                Toast.makeText(this@RegisterActivity, "手机号码不能为空", Toast.LENGTH_SHORT).show()
            } else {
                val map = TreeMap<String, String>()
                map["phone"] = phone
                // The countdown starts before the request is sent; onError below cancels it, so a
                // failed send does not leave it running, and leaving the screen cancels it too.
                mu!!.start()
                // sendCode gets the raw phone string, while the signature is computed over a map
                // holding just that one phone entry.
                RetrofitManager.toSubscribe(RetrofitManager.builder().service.sendCode(phone, sign(map)), object : Observer<BaseHttps<Any>> {
                    override fun onNext(t: BaseHttps<Any>?) {
                        if (t != null) {
                            // A null reply is ignored; otherwise the server message is shown.
                            Toast.makeText(this@RegisterActivity, t.message!!, Toast.LENGTH_SHORT).show()
                        }
                    }
                    override fun onError(e: Throwable?) {
                        e!!.printStackTrace()
                        mu!!.cancel()
                    }
                    override fun onCompleted() {
                    }
                })
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // mu is a nullable var, so ?. is used; it is assigned in onCreate before any click can
        // reach it.
        mu?.cancel()
    }
}
