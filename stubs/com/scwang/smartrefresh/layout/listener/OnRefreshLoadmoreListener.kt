// Stand-in for the refresh library's listener (not served without AndroidX).
package com.scwang.smartrefresh.layout.listener

import com.scwang.smartrefresh.layout.api.RefreshLayout

interface OnRefreshLoadmoreListener {
    fun onRefresh(refreshlayout: RefreshLayout?)

    fun onLoadmore(refreshlayout: RefreshLayout?)
}
