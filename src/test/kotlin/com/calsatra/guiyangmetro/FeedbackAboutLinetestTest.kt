/*
 * Covers three plain screens: the feedback form's problem tags and keyboard, the about screen's
 * toolbar, and the line test layout. back is shared by the feedback and about tests, which both
 * use the toolbar_feedback id. It finds the navigation arrow as the toolbar's first ImageButton
 * child, because the arrow is reached through no id.
 */
package com.calsatra.guiyangmetro

import android.app.Activity
import android.support.v7.widget.Toolbar
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.*
import com.zhy.view.flowlayout.TagFlowLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class FeedbackAboutLinetestTest {
    /** Taps the toolbar's back arrow: the screen leaves. */
    fun back(a: Activity) {
        // first throws if the toolbar holds no ImageButton, that is, when no navigation icon is
        // set.
        val t = a.findViewById<Toolbar>(R.id.toolbar_feedback)
        (0 until t.childCount).map { t.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(a.isFinishing)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // text of real widths
    fun feedback() {
        val c = Robolectric.buildActivity(FeedbackActivity::class.java).setup()
        val tags = c.get().findViewById<TagFlowLayout>(R.id.tf_problem_title)
        val views = (0..3).map { tags.getChildAt(it) }
        assertEquals("功能异常 体验问题 新功能建议 其他", views.joinToString(" ") { (it as TextView).text })
        // Every tag carries the same margins, so equal left edges on two rows show a new row
        // rather than an offset.
        for (v in views) with(v.layoutParams as ViewGroup.MarginLayoutParams) { assertEquals(listOf(10, 8, 0, 0), listOf(leftMargin, topMargin, rightMargin, bottomMargin)) }
        assertEquals(listOf(10, 10), listOf(views[0].left, views[3].left)) // the fourth wraps to a second row
        // The fourth tag's top lies below the third's bottom, which confirms the wrap is to a
        // lower row.
        assertTrue(views[3].top > views[2].bottom)
        val imm = c.get().getSystemService(InputMethodManager::class.java)
        // The keyboard is raised on the focused content field so that leaving the screen can be
        // seen to hide it.
        imm.showSoftInput(c.get().findViewById<EditText>(R.id.et_content).apply { requestFocus() }, 0)
        assertTrue(shadowOf(imm).isSoftInputVisible)
        back(c.get())
        // Leaving through the back arrow must also hide the keyboard, not only finish the screen.
        assertFalse(shadowOf(imm).isSoftInputVisible)
        c.pause().stop().destroy()
    }

    @Test
    fun about() {
        val c = Robolectric.buildActivity(AboutMeAcitvity::class.java).setup()
        // The about screen reuses the feedback toolbar id, and its navigation icon must exist for
        // back to find the arrow.
        assertNotNull(c.get().findViewById<Toolbar>(R.id.toolbar_feedback).navigationIcon)
        back(c.get())
        c.pause().stop().destroy()
    }

    @Test
    fun lineTest() {
        val c = Robolectric.buildActivity(LinetestActivity::class.java).setup()
        // The first child of the content view is the layout root, whose first child is the title
        // among four children in all.
        val root = c.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        assertEquals(listOf("线路测试", 4), listOf((root.getChildAt(0) as TextView).text, root.childCount))
        c.pause().stop().destroy()
    }
}
