/*
 * Lists NoticeBean notices in a RecyclerView, one rv_station_item row each with a logo, title,
 * creation time and divider. onCreateViewHolder inflates the row and the nested ViewHolder looks
 * up its views once. bindData then casts the holder back and fills it from the data list at the
 * given position.
 */
package com.calsatra.guiyangmetro

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.calsatra.guiyangmetro.bean.NoticeBean
import com.calsatra.guiyangmetro.commen.BaseRecyclerViewAdapter
import com.calsatra.guiyangmetro.commen.GlideBanner
import com.calsatra.guiyangmetro.widget.RoundImageView

class NoticeAdapter (context: Context): BaseRecyclerViewAdapter<NoticeBean>(context){
    override fun bindData(h: RecyclerView.ViewHolder, position: Int, t: NoticeBean) {
        val holder = h as ViewHolder
        // The last row hides its divider line; a recycled holder shows it again on other rows.
        if (position == data.size-1){
            holder.v_line.visibility = View.INVISIBLE
        } else holder.v_line.visibility = View.VISIBLE
        holder.title.text = data[position].title
        holder.time.text = data[position].create_at
        // Title and create_at text come straight from the bean, and the logo is loaded through
        // GlideBanner.showImage with the adapter's context.
        GlideBanner.showImage(context,data[position].icon, holder.logo)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder{
        val view = LayoutInflater.from(context).inflate(R.layout.rv_station_item,parent,false)
        return ViewHolder(view)
    }

    /**
     * Views are found once per inflated row, so binding does not search the layout again on each
     * reuse.
     */
    class ViewHolder(itemview: View) : RecyclerView.ViewHolder(itemview){
        var logo: RoundImageView = itemview.findViewById<RoundImageView>(R.id.img_station_logo)
        var title: TextView = itemview.findViewById<TextView>(R.id.tv_title)
        var time: TextView = itemview.findViewById<TextView>(R.id.tv_time)
        var v_line: View = itemview.findViewById<View>(R.id.v_line)
    }
}
