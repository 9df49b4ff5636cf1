/*
 * Serves a fixed list of fragments to a ViewPager, with optional titles. With
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible fragment reaches the resumed state.
 */
package com.jalvetec.laihuabase.common.adapter

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.jalvetec.laihuabase.base.BaseVMFragment
import com.jalvetec.laihuabase.base.BaseViewModel

class CommonViewPagerAdapter(fm: FragmentManager, private val titles: ArrayList<String> = ArrayList(), private val fragments: ArrayList<BaseVMFragment<out BaseViewModel>>) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getItem(position: Int): BaseVMFragment<out BaseViewModel> {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): String {
        // An empty titles list gives blank titles. Otherwise titles needs at least as many entries
        // as fragments, or a page past its end throws.
        return if (titles.isEmpty()) "" else titles[position]
    }
}
