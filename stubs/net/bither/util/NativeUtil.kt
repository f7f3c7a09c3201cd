// Stand-in for a native JPEG compression library that no registry serves: writes the bitmap as a
// JPEG with the platform's encoder.
package net.bither.util

import android.graphics.Bitmap
import java.io.FileOutputStream

object NativeUtil {
    fun compressBitmap(bitmap: Bitmap, path: String) {
        FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 50, it) }
    }
}
