/*
 * Binds culture entries to list rows. Each row shows the entry's content with HTML tags removed
 * and its icon loaded through GlideBanner into a rounded image view. The base adapter supplies the
 * item and position to bindData.
 */
package com.calsatra.guiyangmetro

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calsatra.guiyangmetro.bean.CultureBean
import com.calsatra.guiyangmetro.commen.BaseRecyclerViewAdapter
import com.calsatra.guiyangmetro.commen.GlideBanner
import com.calsatra.guiyangmetro.utils.delHTMLTag
import com.calsatra.guiyangmetro.widget.RoundImageView

class CultureAdapter(context: Context) : BaseRecyclerViewAdapter<CultureBean>(context) {
    override fun bindData(holder: RecyclerView.ViewHolder, position: Int, t: CultureBean) {
        val culture_holder = holder as ViewHolder
        // delHTMLTag is given the string form of content, so the row shows text without markup.
        culture_holder.tv_name.setText(delHTMLTag(t.content.toString()))
        GlideBanner.showImage(context, t.icon, culture_holder.img_culture)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        // Inflating with parent but attachToRoot false gives the row the parent's layout params
        // while leaving RecyclerView to add the view itself.
        val view = LayoutInflater.from(context).inflate(R.layout.rv_culture_item_, parent, false)
        return ViewHolder(view)
    }

    /**
     * Looks up both views once per holder so that bindData does not search the row again on each
     * rebind.
     */
    class ViewHolder(itemview: View) : RecyclerView.ViewHolder(itemview) {
        val img_culture = itemview.findViewById<RoundImageView>(R.id.img_culture)
        val tv_name = itemview.findViewById<TextView>(R.id.tv_name)
    }
}
