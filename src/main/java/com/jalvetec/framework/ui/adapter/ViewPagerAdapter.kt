package com.jalvetec.framework.ui.adapter

import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Pages made from fragment classes: page i is a new instance of classes[i] (the last class when
 * there are fewer classes than titles) with arguments args[i]. Keeps track of the page shown.
 */
class ViewPagerAdapter(
    fm: FragmentManager,
    private val titles: List<String>,
    private val classes: List<Class<out Fragment>>,
    private val args: List<Bundle>? = null
) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private var mCurFragment: Fragment? = null

    override fun getItem(position: Int): Fragment {
        val clazz = classes[position.coerceAtMost(classes.lastIndex)]
        val fragment = clazz.newInstance()
        args?.getOrNull(position)?.let { fragment.arguments = it }
        return fragment
    }

    override fun getCount(): Int = titles.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)
        mCurFragment = `object` as? Fragment
    }

    /**
     * The fragment of the page shown, null before the pager showed one.
     */
    fun getCurFragment(): Fragment? = mCurFragment
}
