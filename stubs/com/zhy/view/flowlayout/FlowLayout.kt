// Stand-in for the tag flow layout library (not served by any registry): the wrapping of children
// into rows is handed on to the served org.apmem.tools FlowLayout; tags come from a TagAdapter.
package com.zhy.view.flowlayout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

open class FlowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    org.apmem.tools.layouts.FlowLayout(context, attrs)

abstract class TagAdapter<T>(private val datas: Array<T>) {
    val count: Int
        get() = datas.size

    fun getItem(position: Int): T = datas[position]

    abstract fun getView(parent: FlowLayout?, position: Int, t: T?): View
}

class TagFlowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FlowLayout(context, attrs) {
    /**
     * Setting an adapter shows one view per item, keeping the margins the adapter gave each view.
     */
    var adapter: TagAdapter<*>? = null
        set(value) {
            field = value
            removeAllViews()
            @Suppress("UNCHECKED_CAST")
            val tags = value as TagAdapter<Any?>? ?: return
            for (i in 0 until tags.count) {
                // Each view is added as it is, with no checkable wrapper or tap selection, unlike
                // the library, which wraps each tag to track its selected state.
                val view = tags.getView(this, i, tags.getItem(i))
                val params = generateDefaultLayoutParams()
                (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                    params.width = it.width
                    params.height = it.height
                    params.setMargins(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin)
                }
                addView(view, params)
            }
        }
}
