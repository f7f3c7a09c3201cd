/*
 * Loads images for the youth Banner view through Glide. The companion offers the same loading to
 * other callers, optionally with placeholder and error drawables.
 */
package com.calsatra.guiyangmetro.commen

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.youth.banner.loader.ImageLoader

class GlideBanner : ImageLoader() {
    /**
     * The Banner calls this for each page, and whatever path it passes goes straight to Glide's
     * load.
     */
    override fun displayImage(context: Context?, path: Any?, imageView: ImageView?) {
        Glide.with(context).load(path).into(imageView)
    }

    companion object {
        /**
         * holdImage is shown while loading and errorImage if loading fails. Both are drawable
         * resource ids.
         */
        fun showImage(context: Context?, path: Any?, imageView: ImageView?,  holdImage: Int, errorImage: Int) {
            Glide.with(context).load(path).placeholder(holdImage).error(errorImage).into(imageView)
        }
        fun showImage(context: Context?, path: Any?, imageView: ImageView?) {
            Glide.with(context).load(path).into(imageView)
        }
    }
}
