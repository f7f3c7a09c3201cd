// Stand-in for the banner library's image loader (not served by any registry): the banner hands
// each page's path and ImageView to it.
package com.youth.banner.loader

import android.content.Context
import android.widget.ImageView

/**
 * There is no createImageView here: the banner makes a plain ImageView itself, whereas the library
 * asks the loader for one.
 */
abstract class ImageLoader {
    abstract fun displayImage(context: Context?, path: Any?, imageView: ImageView?)
}
