package com.jalvetec.laihuabase.widget.banner

import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

/**
 * Pager adapter that loops: with more than one real page it reports LOOP_TIMES copies of them and
 * maps every pager position back to a real one, so the user (and the auto play) can keep going in
 * both directions. Views are kept per real position and reused.
 */
abstract class LoopPagerAdapter(private val rollPagerView: RollPagerView) : PagerAdapter() {

    private val mViews = ArrayList<View>()

    /** Number of real pages. */
    abstract fun getRealCount(): Int

    /** [view] is the view made before for this real position, or null the first time. */
    abstract fun getView(view: View?, container: ViewGroup, position: Int): View

    override fun getCount(): Int {
        val real = getRealCount()
        return if (real <= 1) real else real * LOOP_TIMES
    }

    /** Pager position of the first real page near the middle, where the pager starts. */
    fun getStartPosition(): Int {
        val real = getRealCount()
        return if (real <= 1) 0 else real * (LOOP_TIMES / 2)
    }

    fun toRealPosition(position: Int): Int {
        val real = getRealCount()
        return if (real <= 0) 0 else position % real
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val realPosition = toRealPosition(position)
        val old = mViews.firstOrNull { it.tag == realPosition && it.parent == null }
        val view = getView(old, container, realPosition)
        view.tag = realPosition
        if (old == null) mViews.add(view)
        (view.parent as? ViewGroup)?.removeView(view)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    /** Pages are rebuilt on every change, so a shorter list never shows a stale page. */
    override fun getItemPosition(`object`: Any): Int = POSITION_NONE

    override fun notifyDataSetChanged() {
        mViews.clear()
        super.notifyDataSetChanged()
        rollPagerView.onDataChanged()
    }

    companion object {
        const val LOOP_TIMES = 300
    }
}
