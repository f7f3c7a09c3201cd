/*
 * Long-press callback for a list row, whose Boolean result BaseRecyclerViewAdapter ignores.
 */
package com.calsatra.guiyangmetro.commen

import android.view.View

interface OnItemLongClickListener {
    fun onItemLongClickListener(itemView: View, position: Int): Boolean
}
