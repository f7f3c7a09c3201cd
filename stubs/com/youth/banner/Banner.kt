// Stand-in for the banner library (not served by any registry): a ViewPager of images shown
// through the ImageLoader, advancing by itself while autoplay runs.
package com.youth.banner

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.youth.banner.loader.ImageLoader

class Banner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val pager = ViewPager(context)
    private var images: List<Any?> = emptyList()
    private var imageLoader: ImageLoader? = null
    private val delayTime = 3000L
    private val advance = object : Runnable {
        override fun run() {
            val count = pager.adapter?.count ?: 0
            if (count > 1) pager.currentItem = (pager.currentItem + 1) % count
            postDelayed(this, delayTime)
        }
    }

    init {
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setImages(images: List<*>): Banner {
        this.images = ArrayList(images)
        return this
    }

    fun setImageLoader(imageLoader: ImageLoader): Banner {
        this.imageLoader = imageLoader
        return this
    }

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        pager.addOnPageChangeListener(listener)
    }

    /**
     * Shows the images set so far, from the first, and starts autoplay.
     */
    fun start(): Banner {
        val pages = images
        // Only the pages are shown and no indicator or title views are added, unlike the library,
        // which draws a circle indicator by default.
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = pages.size

            override fun isViewFromObject(view: View, obj: Any) = view === obj

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val imageView = ImageView(context)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                imageLoader?.displayImage(context, pages[position], imageView)
                container.addView(imageView)
                return imageView
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }
        }
        startAutoPlay()
        return this
    }

    fun startAutoPlay() {
        removeCallbacks(advance)
        postDelayed(advance, delayTime)
    }

    fun stopAutoPlay() {
        removeCallbacks(advance)
    }
}
