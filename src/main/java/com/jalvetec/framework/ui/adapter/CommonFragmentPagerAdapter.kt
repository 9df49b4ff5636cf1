/*
 * Backs a pager with fragments built on demand by actions, one page per title, with only the
 * current fragment resumed. titles fixes the page count, so actions must handle every index below
 * titles.size.
 */
package com.jalvetec.framework.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * 通用 Fragment 分页适配器，标题与页面由外部提供
 */
class CommonFragmentPagerAdapter(
    fm: FragmentManager,
    private val titles: List<String>,
    private val actions: (Int) -> Fragment
) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        return actions(position)
    }

    override fun getCount(): Int {
        return titles.size
    }


    override fun getPageTitle(position: Int): CharSequence {
        return titles[position]
    }
}
