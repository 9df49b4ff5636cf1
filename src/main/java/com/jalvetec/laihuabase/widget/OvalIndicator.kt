/*
 * A horizontal row of dot views, one for each page of a ViewPager, in which the dot for the
 * current page is selected. bindRecyclerView builds the dots from the adapter's page count,
 * selects the first one and registers a page-change listener. Each onPageSelected event then calls
 * setSelectPoint, which marks only the matching dot as selected. The dots' look comes from a
 * drawable selector that reacts to the selected state.
 */
package com.jalvetec.laihuabase.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.viewpager.widget.ViewPager

import com.android.laihuabase.R
import com.jalvetec.framework.utils.ViewUtils

class OvalIndicator : LinearLayout {

    companion object {

        val TAG = "OvalIndicator"

        /**
         * DEFAULT_R is each dot's width and height and DEFAULT_MAR is the left margin before every
         * dot except the first; both go through ViewUtils.dip2px before use.
         */
        val DEFAULT_R = 6
        val DEFAULT_MAR = 20
    }

    private var mPos: Int = 0
    private var mContext: Context? = null
    private val mOnPageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            setSelectPoint(position)
        }
    }

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    private fun init(context: Context) {
        mContext = context
        orientation = LinearLayout.HORIZONTAL
    }

    fun bindRecyclerView(viewPager: ViewPager?) {
        // Old dots are removed first so binding again does not add duplicates; a null pager or
        // adapter leaves the row empty.
        removeAllViews()
        if (viewPager == null) return
        val adapter = viewPager.adapter ?: return
        val count = adapter.count
        // With zero or one page, no dots are shown.
        if (count == 0 || 1 == count) return
        for (i in 0 until count) {
            generateView(i)
        }
        setStartPos(0)

        // Removing the listener before adding it keeps one registration when the same pager is
        // bound twice.
        viewPager.removeOnPageChangeListener(mOnPageChangeListener)
        viewPager.addOnPageChangeListener(mOnPageChangeListener)
    }

    private fun generateView(i: Int) {
        val view = View(mContext)
        view.setBackgroundResource(R.drawable.oval_indicator_selector)
        val params = LinearLayout.LayoutParams(ViewUtils.dip2px(DEFAULT_R), ViewUtils.dip2px(DEFAULT_R))
        params.setMargins(if (i == 0) 0 else ViewUtils.dip2px(DEFAULT_MAR), 0, 0, 0)
        addView(view, params)
    }

    internal fun setSelectPoint(pos: Int) {
        val childCount = childCount
        // If pos is not below childCount, the selection is left as it is. A negative pos passes
        // this check and clears every dot.
        if (pos >= childCount) {
            return
        }
        for (i in 0 until childCount) {
            val childAt = getChildAt(i)
            childAt.isSelected = i == pos
        }
    }

    fun setStartPos(pos: Int) {
        mPos = pos
        setSelectPoint(pos)
    }
}
