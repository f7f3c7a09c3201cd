/*
 * Shows a web page in a WebView, with the URL and header title taken from the "url" and "title"
 * intent extras. init() starts the load and then configures the view. A chrome client drives the
 * progress bar, and a view client keeps every link inside this same WebView.
 */
package com.calsatra.guiyangmetro

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.calsatra.guiyangmetro.commen.BaseActivity
import kotlinx.android.synthetic.main.activity_web_view_detail.*
import org.jetbrains.anko.appcompat.v7.setNavigationIconResource

class WebViewDetailActivity : BaseActivity() {

    var url: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web_view_detail)
        layout_top_web.setBackgroundColor(ContextCompat.getColor(this, R.color.item_main))
        toolbar_web.setNavigationIconResource(R.drawable.ic_angle_left)
        toolbar_web.setTitle("")
        setSupportActionBar(toolbar_web)
        toolbar_web.setNavigationOnClickListener {
            onBackPressed()
        }

        url = intent.getStringExtra("url")
        tv_title_web.text = intent.getStringExtra("title")

        init()
    }

    private fun init() {
        // The load starts before the settings below are applied.
        webView.loadUrl(url)

        webView.settings.javaScriptEnabled = true

        webView.settings.apply {
            // A wide viewport together with overview mode makes the page open zoomed out to fit
            // the screen width.
            useWideViewPort = true
            loadWithOverviewMode = true

            // 不支持缩放
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false

            cacheMode =
                WebSettings.LOAD_CACHE_ELSE_NETWORK//优先从缓存中读取，如果没有就从网络获取，如果网络也没有，加载失败（例如第一次打开时）
            allowFileAccess = false // 禁止访问文件
            javaScriptCanOpenWindowsAutomatically = false // 不允许通过JS自动打开新窗口
            loadsImagesAutomatically = true // 支持自动加载图片

            // 设置默认的文本编码名称
            defaultTextEncodingName = "utf-8"
        }


        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // At 100 the bar hides; any lower value shows it again and updates it, so each new
                // navigation brings the bar back.
                if (newProgress == 100) {
                    pbar.visibility = View.GONE
                } else {
                    pbar.visibility = View.VISIBLE
                    pbar.progress = newProgress
                }
                super.onProgressChanged(view, newProgress)
            }

        }

        webView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

                // Loading the URL here and returning true keeps navigation in this WebView instead
                // of passing it to another app.
                view!!.loadUrl(url)
                return true
            }

        }

    }
}
