/*
 * Lets callers switch off swipe paging: with scrolling disabled, both touch hooks return false, so
 * the pager neither steals touches from children nor handles them itself.
 */
package com.jalvetec.laihuabase.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class ScrollControlViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) :
    ViewPager(context, attrs) {

    private var isScroll = true

    /**
     * 设置是否可以进行页面切换滑动
     *
     * @param isCanScroll 是否可以进行滑动
     */
    fun setScrollEnable(isCanScroll: Boolean) {
        isScroll = isCanScroll
    }

    /**
     * Returning false keeps touches with the child views.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (isScroll) {
            super.onInterceptTouchEvent(ev)
        } else false
    }

    /**
     * Returning false leaves the event unconsumed, so no drag reaches the pager's paging logic.
     */
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return if (isScroll) {
            super.onTouchEvent(ev)
        } else false
    }
}
