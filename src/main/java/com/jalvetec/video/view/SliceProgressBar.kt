/*
 * A ProgressBar that can mark slice boundaries at chosen progress values and draw them over the
 * bar. Callers record the current progress as a boundary with addSlicePostion, remove the latest
 * with removeSlicePostion, and flag the last slice as focused with setLastFoucs. In TYPE_NORMAL
 * mode it draws as a plain ProgressBar. In TYPE_SLICE mode it draws a white line at each boundary.
 * When any slice has focus, it replaces the normal drawing with a dark background, one red block
 * per slice, the focused block in translucent red, and then the lines.
 */
package com.jalvetec.video.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.widget.ProgressBar
import com.jalvetec.framework.utils.function.dip2px

class SliceProgressBar : ProgressBar {
    /**
     * Drawing mode, TYPE_NORMAL or TYPE_SLICE; setting it redraws at once.
     */
    var type : Int = TYPE_NORMAL
        set(value) {
            field = value
            invalidate()
        }
    /**
     * Boundaries in insertion order; each block spans from the previous entry's progress to its
     * own.
     */
    private val slices = mutableListOf<ItemData>()
    private val linePaint by lazy {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.strokeWidth = dip2px(3f).toFloat()
        paint.color = Color.WHITE
        paint
    }

    data class ItemData(
        val progress: Int,
        var hasFocus: Boolean = false
    )

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    fun addSlicePostion() {
        /**
         * Stores the bar's current progress as a new boundary; calling it twice without moving
         * adds a duplicate, zero-width slice.
         */
        slices.add(ItemData(progress))
        invalidate()
    }

    /**
     * Drops the newest boundary if there is one and returns the progress of the boundary now last,
     * or 0 when none remain.
     */
    fun removeSlicePostion(): Int {
        if (slices.isNotEmpty()) {
            slices.removeAt(slices.size - 1)
            invalidate()
        }
        return if (slices.isEmpty()) 0 else slices[slices.size - 1].progress
    }

    fun getLastPostion(): Int {
        return if (slices.isEmpty()) 0 else slices[slices.size - 1].progress
    }

    /**
     * Only the newest slice can gain focus this way; earlier focus flags are kept until
     * removeSliceFocus clears them all.
     */
    fun setLastFoucs() {
        if (slices.isNotEmpty()) {
            slices[slices.size - 1].hasFocus = true
            invalidate()
        }
    }

    fun removeSliceFocus() {
        for (item in slices) {
            item.hasFocus = false
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (type == TYPE_NORMAL) {
            super.onDraw(canvas)
        } else {
            // Focus replaces super.onDraw, so the normal progress fill is hidden while a slice is
            // focused.
            if (hasSliceFocus()) {
                drawBackground(canvas)
                drawSliceFouce(canvas)
                drawLines(canvas)
            } else {
                super.onDraw(canvas)
                drawLines(canvas)
            }
        }
    }

    private fun drawSliceFouce(canvas: Canvas) {
        if (slices.isEmpty()) {
            return
        }
        canvas.save()
        var lastIndex = 0
        slices.forEach {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.parseColor("#d20000")
            // From API 26 the range is max minus min; before that ProgressBar has no min, so max
            // alone is used.
            var max = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                max - min
            } else {
                max
            }
            // Pixels per progress unit. For example, a 300 px inner width with a range of 100
            // gives 3, so boundaries at 20 and 50 give blocks 0–60 and 60–150.
            val ratio = (width - paddingLeft - paddingRight) * 1f / max
            // The first block starts at the left padding; each later block starts at the previous
            // boundary's x.
            val rect = if (lastIndex == 0){
                Rect(paddingLeft,paddingTop,paddingLeft + (ratio * it.progress).toInt(),height - paddingBottom)
            }else{
                Rect(paddingLeft + (slices[lastIndex - 1].progress * ratio).toInt(),paddingTop,paddingLeft + (ratio * it.progress).toInt(),height - paddingBottom)
            }
            lastIndex += 1
            if (it.hasFocus){
                paint.color = Color.parseColor("#99d20000")
            }
            canvas.drawRect(rect,paint)
        }
        canvas.restore()
    }

    private fun hasSliceFocus(): Boolean {
        for (item in slices){
            if (item.hasFocus){
                return true
            }
        }
        return false
    }

    private fun drawBackground(canvas: Canvas) {
        canvas.save()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.parseColor("#55000000")
        canvas.drawRect(
            Rect(
                paddingLeft,
                paddingTop,
                width - paddingRight,
                height - paddingBottom
            ), paint
        )
        canvas.restore()
    }

    private fun drawLines(canvas: Canvas) {
        if (slices.isEmpty()) {
            return
        }
        canvas.save()
        slices.forEach {
            // Uses the same scale as drawSliceFouce, so each line sits on a block edge.
            val max = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                max - min
            } else {
                max
            }
            val ratio = (width - paddingLeft - paddingRight) * 1f / max
            val x = paddingLeft + ratio * it.progress
            canvas.drawLine(
                x,
                paddingTop.toFloat(),
                x,
                (height - paddingBottom).toFloat(),
                linePaint
            )
        }
        canvas.restore()
    }

    companion object {
        const val TYPE_NORMAL = 0
        const val TYPE_SLICE = 1
    }
}
