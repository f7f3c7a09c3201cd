/*
 * Lets the user edit their nickname. The field is pre-filled from the "data" intent extra. On
 * confirm, the trimmed text goes into a sorted map, is signed and is sent through the Retrofit
 * service's updateUserInfo. The server's message is shown as a toast, and the screen closes only
 * when the reply code is 200.
 */
package com.calsatra.guiyangmetro

import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.widget.Toast
import com.calsatra.guiyangmetro.commen.BaseActivity
import com.calsatra.guiyangmetro.http.BaseHttps
import com.calsatra.guiyangmetro.http.RetrofitManager
import com.calsatra.guiyangmetro.http.toSubscribe
import com.calsatra.guiyangmetro.utils.sign
import kotlinx.android.synthetic.main.activity_upate_nick_name.*
import org.jetbrains.anko.appcompat.v7.setNavigationIconResource
import rx.Observer
import java.util.TreeMap

class UpateNickNameActivity : BaseActivity() {

    lateinit var name: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upate_nick_name)
        // The black top background is applied only on API level 23 (M) and below; newer devices
        // keep the layout's own background.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            layout_top_update.setBackgroundColor(
                ContextCompat.getColor(
                    this@UpateNickNameActivity,
                    R.color.black
                )
            )
        }
        toolbar_update.setNavigationIconResource(R.drawable.ic_ios_arrow_left)
        toolbar_update.setTitle("")
        setSupportActionBar(toolbar_update)
        toolbar_update.setNavigationOnClickListener {
            onBackPressed()
        }

        name = intent.getStringExtra("data")
        et_nick_name.setText(name)

        btn_sure_update.setOnClickListener {
            val nickName = et_nick_name.text.toString().trim()
            // Blank or whitespace-only input sends no request and shows no feedback.
            if (nickName.isNotEmpty()) {
                // A TreeMap keeps its keys in sorted order when sign() reads the map, and the same
                // map is sent alongside its signature.
                val map = TreeMap<String, String>()
                map["nickname"] = nickName

                val signMap = map.sign()

                RetrofitManager.builder()
                    .getService()
                    .updateUserInfo(map, signMap)
                    .toSubscribe(object : Observer<BaseHttps<Any>> {
                        // Any request failure only shows a network-error toast, and the screen
                        // stays open for another try.
                        override fun onError(e: Throwable?) {
                            Toast.makeText(this@UpateNickNameActivity, "网络异常", Toast.LENGTH_SHORT).show()
                        }

                        override fun onCompleted() {
                        }

                        override fun onNext(t: BaseHttps<Any>?) {
                            Toast.makeText(
                                this@UpateNickNameActivity,
                                t!!.message!!,
                                Toast.LENGTH_SHORT
                            ).show()

                            // The message toast shows for every reply, but only code 200 closes
                            // the screen.
                            if (t.code == 200) {
                                finish()
                            }

                        }

                    })
            }

        }
    }
}
