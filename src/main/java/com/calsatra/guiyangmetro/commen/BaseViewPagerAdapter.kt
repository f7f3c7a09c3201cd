/*
 * Feeds a fixed list of fragments to a ViewPager through FragmentPagerAdapter, with optional tab
 * titles that share the fragments' indices.
 */
package com.calsatra.guiyangmetro.commen

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class BaseViewPagerAdapter(val fm: FragmentManager, val fragments: ArrayList<Fragment>, val title: ArrayList<String>? = null) : FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // Titles are used only when the list is non-empty, and it then needs at least as many
        // entries as there are fragments.
        return if (title != null && title.size > 0) {
            title[position]
        } else super.getPageTitle(position)
    }
}
