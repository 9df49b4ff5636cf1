/*
 * A LinearLayoutManager whose smoothScrollToPosition runs a LinearSmoothScroller with a
 * configurable speed. A larger millisecondsPerInch gives a slower scroll.
 */
package com.jalvetec.laihuabase.common

import android.content.Context
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class SmoothScrollLayoutManager constructor(context: Context, orientation: Int = VERTICAL, reverseLayout: Boolean = false, private val millisecondsPerInch: Float = 150f) : LinearLayoutManager(context, orientation, reverseLayout) {

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
        val scroller = SmoothScroller(recyclerView.context, millisecondsPerInch)
        scroller.targetPosition = position
        startSmoothScroll(scroller)
    }

    private class SmoothScroller constructor(context: Context, private val millisecondsPerInch: Float = 150f) : LinearSmoothScroller(context) {
        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
            // Gives the milliseconds per pixel. For example, 150 ms per inch on a 480 dpi screen
            // is about 0.31 ms per pixel, so the same physical distance takes equal time on any
            // density.
            return millisecondsPerInch / displayMetrics.densityDpi
        }
    }
}
