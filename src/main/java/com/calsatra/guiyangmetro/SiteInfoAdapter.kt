/*
 * Binds SiteInfoBean items into one of three row layouts, chosen by the type given at construction
 * rather than per item. Types 0 and 1 share a text-only row and differ only in which field fills
 * the description (desc or transit). Type 2 adds a picture from image, and type 3 shows
 * facilities_name with its icon. bindData casts the holder on the same type branches that
 * onCreateViewHolder uses to build it, so the two methods must change together.
 */
package com.calsatra.guiyangmetro

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.calsatra.guiyangmetro.bean.SiteInfoBean
import com.calsatra.guiyangmetro.commen.BaseRecyclerViewAdapter
import com.calsatra.guiyangmetro.commen.GlideBanner

/**
 * type fixes the layout for every row, not viewType. Types 0 and 1 use NearbyViewHolder, 2 uses
 * ScenicViewHolder, and any other value uses FacilityViewHolder.
 */
class SiteInfoAdapter(context: Context, val type: Int) : BaseRecyclerViewAdapter<SiteInfoBean>(context) {


    /**
     * viewType is ignored because every row in one adapter uses the same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val rootView: View
        if (type == 0 || type == 1) {
            rootView = LayoutInflater.from(context).inflate(R.layout.rv_item_neay_by_item, parent, false)
            return NearbyViewHolder(rootView)
        } else if (type == 2) {
            rootView = LayoutInflater.from(context).inflate(R.layout.rv_item_jindian_item, parent, false)
            return ScenicViewHolder(rootView)
        }
        // This branch covers type 3 and any value other than 0, 1 or 2.
        rootView = LayoutInflater.from(context).inflate(R.layout.rv_item_sheshi_item, parent, false)
        return FacilityViewHolder(rootView)
    }

    /**
     * The casts must match the holder chosen in onCreateViewHolder. A type outside 0–3 gets a
     * FacilityViewHolder but binds nothing.
     */
    override fun bindData(holder: RecyclerView.ViewHolder, position: Int, t: SiteInfoBean) {
        if (type == 0) {
            val vh = holder as NearbyViewHolder
            vh.tv_title.setText(t.name)
            vh.tv_desc.setText(t.desc)
        } else if (type == 1) {
            val vh = holder as NearbyViewHolder
            vh.tv_title.setText(t.name)
            // Type 1 shows the transit text in the description slot instead of desc.
            vh.tv_desc.setText(t.transit)
        } else if (type == 2) {
            val vh = holder as ScenicViewHolder
            vh.tv_title.setText(t.name)
            vh.tv_desc.setText(t.desc)
            // The image loading is handed to GlideBanner.showImage with t.image as the source.
            GlideBanner.showImage(context, t.image, vh.rimg_logo)
        } else if (type == 3) {
            val vh = holder as FacilityViewHolder
            // Facility rows title themselves with facilities_name rather than name, and use icon
            // as the picture.
            vh.tv_title.setText(t.facilities_name)
            vh.tv_desc.setText(t.desc)
            GlideBanner.showImage(context, t.icon, vh.rimg_logo)
        }
    }

    class NearbyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_title = itemView.findViewById<TextView>(R.id.tv_title)
        val tv_desc = itemView.findViewById<TextView>(R.id.tv_desc)
    }

    class ScenicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_title = itemView.findViewById<TextView>(R.id.tv_title)
        val tv_desc = itemView.findViewById<TextView>(R.id.tv_desc)
        val rimg_logo = itemView.findViewById<ImageView>(R.id.rimg_logo)
    }

    /**
     * Uses the same view ids as ScenicViewHolder, but the views come from the rv_item_sheshi_item
     * layout.
     */
    class FacilityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_title = itemView.findViewById<TextView>(R.id.tv_title)
        val tv_desc = itemView.findViewById<TextView>(R.id.tv_desc)
        val rimg_logo = itemView.findViewById<ImageView>(R.id.rimg_logo)
    }
}
