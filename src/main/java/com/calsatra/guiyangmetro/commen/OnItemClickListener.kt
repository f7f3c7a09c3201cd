/*
 * Callback for a tapped list row, which receives its view and adapter position.
 */
package com.calsatra.guiyangmetro.commen

import android.view.View

interface OnItemClickListener {
    fun onItemClickListener(itemView: View, position: Int)
}
