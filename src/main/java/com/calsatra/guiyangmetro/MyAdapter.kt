/*
 * Binds CultureBean items to a RecyclerView, each row inflated from rv_test_item and showing only
 * a rounded image. onCreateViewHolder builds the holder that bindData later casts back and fills
 * from the adapter's data list.
 */
package com.calsatra.guiyangmetro

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.calsatra.guiyangmetro.bean.CultureBean
import com.calsatra.guiyangmetro.commen.BaseRecyclerViewAdapter
import com.calsatra.guiyangmetro.widget.RoundImageView

class MyAdapter (context:Context) : BaseRecyclerViewAdapter<CultureBean>(context) {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var icon: RoundImageView = itemView.findViewById<RoundImageView>(R.id.img_station_culture)

    }

    override fun bindData(holder: RecyclerView.ViewHolder, position: Int, t:CultureBean) {
        val h = holder as ViewHolder

        // Glide loads the icon from the data list at this position into the holder's image,
        // replacing what a recycled holder showed.
        Glide.with(context)
                .load(data[position].icon)
                .into(h.icon)

    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.rv_test_item, parent,false)
        return ViewHolder(view)
    }
}
