/*
 * Runs the culture tab against a running server: three rows with loaded images, the detail a row
 * opens, and a pull to refresh that leaves the list as it was. A separate test pins how delHTMLTag
 * strips markup.
 */
package com.calsatra.guiyangmetro

import android.support.v7.widget.RecyclerView
import android.widget.*
import com.calsatra.guiyangmetro.utils.delHTMLTag
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class CultureTest {
    @Test
    fun cultureTab() {
        val server = startServer()
        val c = Robolectric.buildActivity(MainPageActivity::class.java).setup()
        val sf = tabView(c.get(), R.id.layout_culture) as SmartRefreshLayout
        val rv = sf.findViewById<RecyclerView>(R.id.rv_culture)
        // rows only sees children currently laid out, which is why the wait asks for exactly
        // three.
        fun rows(id: Int) = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<android.view.View>(id) }
        fun texts() = rows(R.id.tv_name).joinToString("|") { (it as TextView).text }
        waitFor(20000) { rv.childCount == 3 && rows(R.id.img_culture).all { (it as ImageView).drawable != null } }
        assertEquals("站内文化墙展示民族风情。|每座车站都有自己的主题色。欢迎欣赏。|志愿者在站内提供引导服务。", texts())
        // Row 2 opens a detail titled 地方文化 whose url is base_url plus page/1.
        assertEquals(listOf("地方文化", c.get().getString(R.string.base_url) + "page/1"), openedDetail(c.get(), rv, 2))
        val before = texts()
        fingerDrag(sf, 100f, 100f, 100f, 450f)
        assertTrue(sf.isRefreshing)
        waitFor { !sf.isRefreshing }
        // Matching the text captured before the drag shows the refresh reloads the same three
        // items rather than appending.
        assertEquals(before, texts())
        c.pause().stop().destroy()
        server.stop()
    }

    @Test
    fun tagRemoval() {
        // Tags and outer spaces go while text between tags stays as written: a, then b c, joins to
        // ab c.
        assertEquals("ab c", delHTMLTag(" <div class=\"x\"><p>a</p><br/>b <i>c</i></div> "))
        // Script and style elements lose their contents too, whatever the tag case and across
        // newlines.
        assertEquals("t", delHTMLTag("<SCRIPT type=\"t\">if (a < b) x()</SCRIPT><style>\np {}\n</style>t"))
        // A < followed by a space is no tag, so the text comes back unchanged.
        assertEquals("a < b", delHTMLTag("a < b"))
    }
}
