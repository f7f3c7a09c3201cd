/*
 * Binds SiteBean items into an alphabetical station list, one row per station showing its letter,
 * station name and line name. Each row's look depends on its neighbours in data. The letter shows
 * only on the first row of a run of equal letters, and the divider style depends on whether the
 * next row shares the letter. Letters are compared case-sensitively, so data must already be
 * ordered with equal letters next to each other.
 */
package com.calsatra.guiyangmetro

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.calsatra.guiyangmetro.bean.SiteBean
import com.calsatra.guiyangmetro.commen.BaseRecyclerViewAdapter

class SiteAdapter(context: Context) : BaseRecyclerViewAdapter<SiteBean>(context) {


    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val rootView = LayoutInflater.from(context).inflate(R.layout.rv_site_item, parent, false)
        return ViewHolder(rootView)
    }

    override fun bindData(holder: RecyclerView.ViewHolder, position: Int, t: SiteBean) {
        val vh = holder as ViewHolder
        vh.tv_alphabet.setText(t.letter)
        vh.tv_site_name.setText(t.site_name)
        vh.tv_line_name.setText(t.metro_name)
        // Example with letters [A, A, B]. Row 0 shows "A" and v_line1, because the next row is
        // also A. Row 1 hides its letter and shows v_line, because the next row is B. Row 2 shows
        // "B" and v_line, because it is the last row.
        if (position < data.size - 1) {
            val beanNext = data.get(position + 1)
            if (t.letter.equals(beanNext.letter, false)) {
                // Both dividers are set on every branch because a recycled holder keeps the
                // visibility it had for its previous row.
                vh.v_line.visibility = View.GONE
                vh.v_line1.visibility = View.VISIBLE
            } else {
                vh.v_line1.visibility = View.GONE
                vh.v_line.visibility = View.VISIBLE
            }
        } else {
            vh.v_line1.visibility = View.GONE
            vh.v_line.visibility = View.VISIBLE
        }
        if (position > 0) {
            val beanPrevious = data.get(position - 1)
            if (t.letter.equals(beanPrevious.letter, false)) {
                // INVISIBLE, unlike GONE, keeps the letter's space, so station names stay in one
                // column.
                vh.tv_alphabet.visibility = View.INVISIBLE
            } else {
                vh.tv_alphabet.visibility = View.VISIBLE
            }
        } else {
            vh.tv_alphabet.visibility = View.VISIBLE
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_alphabet = itemView.findViewById<TextView>(R.id.tv_alphabet)
        val v_line = itemView.findViewById<View>(R.id.v_line)
        val tv_site_name = itemView.findViewById<TextView>(R.id.tv_site_name)
        val tv_line_name = itemView.findViewById<TextView>(R.id.tv_line_name)
        val v_line1 = itemView.findViewById<View>(R.id.v_line1)
    }
}
