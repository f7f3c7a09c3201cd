/*
 * Opens the web detail activity under Robolectric with url and title extras, then checks the
 * loaded URL, the title, how the progress bar follows the chrome client's callbacks, and that the
 * web client loads a tapped link in the same view.
 */
package com.calsatra.guiyangmetro

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebDetailTest {
    @Test
    fun loadsUrlShowsTitleHidesProgressAtFullAndKeepsLinksInside() {
        val app = RuntimeEnvironment.getApplication()
        val url = app.getString(R.string.base_url) + "page/1"
        val link = url.replace("1", "2")
        val intent = Intent(app, WebViewDetailActivity::class.java)
            .putExtra("url", url).putExtra("title", "公告")
        val c = Robolectric.buildActivity(WebViewDetailActivity::class.java, intent).setup()
        val a = c.get()
        val web = shadowOf(a.findViewById<WebView>(R.id.webView))
        val bar = a.findViewById<ProgressBar>(R.id.pbar)
        assertEquals(url, web.lastLoadedUrl)
        assertEquals("公告", a.findViewById<TextView>(R.id.tv_title_web).text.toString())
        web.webChromeClient.onProgressChanged(a.findViewById(R.id.webView), 40)
        assertEquals(listOf(View.VISIBLE, 40), listOf(bar.visibility, bar.progress))
        web.webChromeClient.onProgressChanged(a.findViewById(R.id.webView), 100)
        assertEquals(View.GONE, bar.visibility)
        // True means the activity handled the link itself, and the next assert shows that it
        // loaded the link in this WebView.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(a.findViewById(R.id.webView), link))
        assertEquals(link, web.lastLoadedUrl)
        c.pause().stop().destroy()
    }
}
