/*
 * Draws a solid border of mDividerHeight pixels around each RecyclerView child and reserves the
 * same space on all four sides through item offsets, so the painted bands land in the gaps those
 * offsets open. getItemOffsets runs during layout and onDraw runs before the children are drawn,
 * so children cover any band that overlaps them. The paint color is fixed at construction, while
 * mDividerHeight is a public var read on every call.
 */
package com.jalvetec.laihuabase.widget.itemdecoration

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class DividerGridItemDecoration(
    var mDividerHeight: Int,
    mColor: Int = Color.TRANSPARENT
) : RecyclerView.ItemDecoration() {

    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = mColor
        style = Paint.Style.FILL
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            // Left and right bands reach mDividerHeight above and below the child to fill the
            // corner squares, while top and bottom bands span only the child's width; with height
            // 4, a 100x50 child is framed by a filled 108x58 area.
            val leftRect = Rect(
                child.left - mDividerHeight,
                child.top - mDividerHeight,
                child.left,
                child.bottom + mDividerHeight
            )
            val topRect = Rect(
                child.left,
                child.top - mDividerHeight,
                child.right,
                child.top
            )
            val rightRect = Rect(
                child.right,
                child.top - mDividerHeight,
                child.right + mDividerHeight,
                child.bottom + mDividerHeight
            )
            val bottomRect = Rect(
                child.left,
                child.bottom,
                child.right,
                child.bottom + mDividerHeight
            )
            c.drawRect(leftRect, mPaint)
            c.drawRect(topRect, mPaint)
            c.drawRect(rightRect, mPaint)
            c.drawRect(bottomRect, mPaint)
        }


    }


    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        // Each side gets the full height, so two neighbouring items sit 2 × mDividerHeight apart
        // and each paints its own band into its half of that gap.
        outRect.top = mDividerHeight
        outRect.left = mDividerHeight
        outRect.right = mDividerHeight
        outRect.bottom = mDividerHeight

    }


}
