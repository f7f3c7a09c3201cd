// Stand-in for the refresh library's layout interface (not served without AndroidX).
package com.scwang.smartrefresh.layout.api

/**
 * Only the two finish calls are declared here; the library's interface has many more.
 */
interface RefreshLayout {
    fun finishRefresh(success: Boolean): RefreshLayout

    fun finishLoadmore(delayed: Int): RefreshLayout
}
