/*
 * Keeps horizontal drags inside this pager when it sits in a scrolling parent. It sums absolute x
 * and y movement since ACTION_DOWN and, while horizontal travel leads, asks the parent not to
 * intercept; the request holds until ACTION_UP or ACTION_CANCEL releases it.
 */
package com.jalvetec.laihuabase.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

import kotlin.math.abs

class RecommnedViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    private var xDistance = 0f
    private var yDistance = 0f
    private var lastX = 0f
    private var lastY = 0f
    val TAG = "RecommnedViewPager"

    var lastEvent = -1

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev == null) return super.dispatchTouchEvent(ev)
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                xDistance = 0f
                yDistance = 0f
                lastX = ev.x
                lastY = ev.y
            }
            MotionEvent.ACTION_MOVE -> {
                val curX = ev.x
                val curY = ev.y
                // Totals, not net offsets: moving right 10 then left 10 gives xDistance 20.
                xDistance += abs(curX - lastX)
                yDistance += abs(curY - lastY)
                // Example: dx 8, dy 3 gives 8 > 3, so the parent is blocked; no move ever resets
                // this back to false.
                if (xDistance == 0f || xDistance > yDistance) {
                    parent.requestDisallowInterceptTouchEvent(true)
                }
                lastX = curX
                lastY = curY
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                parent.requestDisallowInterceptTouchEvent(false)
            }
        }
        lastEvent = ev.action
        return super.dispatchTouchEvent(ev)
    }
}
