package com.jalvetec.laihuabase.layoutmanager

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Wheel picker: a linear list that shows [itemCount] rows, snaps the nearest row to the middle,
 * shrinks rows by their distance from the middle (down to [scale]) and, if [isAlpha], fades them
 * too. When a scroll comes to rest the row in the middle is reported as selected.
 */
class PickerLayoutManager(
    context: Context,
    private val recyclerView: RecyclerView,
    orientation: Int,
    reverseLayout: Boolean,
    private val itemCount: Int,
    private val scale: Float,
    private val isAlpha: Boolean
) : LinearLayoutManager(context, orientation, reverseLayout) {

    interface OnSelectedViewListener {
        fun onSelectedView(view: View?, position: Int)
    }

    private val mSnapHelper = LinearSnapHelper()
    private var mListener: OnSelectedViewListener? = null
    private var mPaddingSet = false

    init {
        mSnapHelper.attachToRecyclerView(recyclerView)
    }

    fun setOnSelectedViewListener(listener: OnSelectedViewListener) {
        mListener = listener
    }

    private fun isVertical() = orientation == RecyclerView.VERTICAL

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        super.onLayoutChildren(recycler, state)
        if (!mPaddingSet && childCount > 0) {
            // Half the free space on both ends lets the first and last rows reach the middle.
            val child = getChildAt(0)!!
            val itemSize = if (isVertical()) child.height else child.width
            val size = if (isVertical()) height else width
            if (itemSize > 0 && size > 0) {
                mPaddingSet = true
                val pad = Math.max(0, (size - itemSize) / 2)
                recyclerView.clipToPadding = false
                if (isVertical()) {
                    recyclerView.setPadding(recyclerView.paddingLeft, pad, recyclerView.paddingRight, pad)
                } else {
                    recyclerView.setPadding(pad, recyclerView.paddingTop, pad, recyclerView.paddingBottom)
                }
            }
        }
        scaleChildren()
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val scrolled = super.scrollVerticallyBy(dy, recycler, state)
        scaleChildren()
        return scrolled
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val scrolled = super.scrollHorizontallyBy(dx, recycler, state)
        scaleChildren()
        return scrolled
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            val view = mSnapHelper.findSnapView(this) ?: return
            mListener?.onSelectedView(view, getPosition(view))
        }
    }

    /** Rows at the middle keep full size; one visible page (size / itemCount) away they reach [scale]. */
    private fun scaleChildren() {
        val size = if (isVertical()) height else width
        if (size <= 0) return
        val middle = size / 2f
        val rows = if (itemCount > 0) itemCount else 1
        val rowSize = size.toFloat() / rows
        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: continue
            val childMiddle = if (isVertical()) (child.top + child.bottom) / 2f else (child.left + child.right) / 2f
            val fraction = Math.min(1f, Math.abs(childMiddle - middle) / rowSize)
            val s = 1f - (1f - scale) * fraction
            child.scaleX = s
            child.scaleY = s
            if (isAlpha) child.alpha = s
        }
    }
}
