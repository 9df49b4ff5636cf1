/*
 * A ViewPager whose swiping can be turned on or off at runtime.
 */
package com.jalvetec.laihuabase.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class NoScrollViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    /**
     * When false, intercept and touch both return false, so the pager never drags and touches
     * reach its children instead.
     */
    var isScroll = true

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (isScroll) super.onInterceptTouchEvent(ev) else false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (isScroll) super.onTouchEvent(ev) else false
    }
}
