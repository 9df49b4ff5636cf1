package com.jalvetec.laihuabase.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.widget.ImageView
import androidx.annotation.ColorRes

/**
 * ImageView drawn inside the largest circle that fits its content area.
 */
open class CircleImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    private val clipPath = Path()

    /** Ring drawn over the edge of the circle; transparent until a colour is set. */
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
        color = 0
    }

    fun setBorderColorResource(@ColorRes colorRes: Int) {
        borderPaint.color = context.resources.getColor(colorRes, context.theme)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width - paddingLeft - paddingRight
        val h = height - paddingTop - paddingBottom
        if (w <= 0 || h <= 0) return
        clipPath.reset()
        clipPath.addCircle(paddingLeft + w / 2f, paddingTop + h / 2f, minOf(w, h) / 2f, Path.Direction.CW)
        val save = canvas.save()
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
        canvas.restoreToCount(save)
        if (borderPaint.color != 0) {
            val half = borderPaint.strokeWidth / 2
            canvas.drawCircle(paddingLeft + w / 2f, paddingTop + h / 2f, minOf(w, h) / 2f - half, borderPaint)
        }
    }
}
