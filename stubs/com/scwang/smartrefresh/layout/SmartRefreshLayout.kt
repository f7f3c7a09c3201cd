// Stand-in for the refresh library's layout (1.x is not served; 2.x needs AndroidX): the pull to
// refresh is handed on to the support library's SwipeRefreshLayout, and scrolling on past the
// bottom of the content asks for load-more.
package com.scwang.smartrefresh.layout

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener

class SmartRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwipeRefreshLayout(context, attrs), RefreshLayout {
    private var listener: OnRefreshLoadmoreListener? = null
    var isLoadingMore = false
        private set

    fun setOnRefreshLoadmoreListener(listener: OnRefreshLoadmoreListener): SmartRefreshLayout {
        this.listener = listener
        return this
    }

    // A pull released past the trigger distance starts refreshing (in onTouchEvent or, under a
    // nested scrolling child, in onStopNestedScroll): onRefresh is called then, not at the end of
    // the spinner's animation, which Robolectric runs without the view's onAnimationEnd.
    private fun pulled(wasRefreshing: Boolean) {
        if (!wasRefreshing && isRefreshing) listener?.onRefresh(this)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean = isRefreshing.let { was -> super.onTouchEvent(ev).also { pulled(was) } }

    override fun onStopNestedScroll(target: View) = isRefreshing.let { was -> super.onStopNestedScroll(target); pulled(was) }

    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int) {
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed)
        if (dyUnconsumed > 0 && !isLoadingMore && listener != null) {
            isLoadingMore = true
            listener!!.onLoadmore(this)
        }
    }

    /**
     * The success flag is ignored and refreshing stops at once, unlike the library, where the flag
     * chooses the header's finished state.
     */
    override fun finishRefresh(success: Boolean): SmartRefreshLayout {
        isRefreshing = false
        return this
    }

    override fun finishLoadmore(delayed: Int): SmartRefreshLayout {
        postDelayed({ isLoadingMore = false }, delayed.toLong())
        return this
    }
}
