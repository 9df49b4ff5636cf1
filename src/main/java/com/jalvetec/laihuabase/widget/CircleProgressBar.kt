/*
 * Draws a circular progress ring: a full dark circle as the track, then an accent-colored arc
 * whose sweep is mProgress out of mMax of a full turn. Center and size are recomputed from the
 * padded measured size on every draw, and setProgress triggers a redraw.
 */
package com.jalvetec.laihuabase.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.jalvetec.framework.utils.Utils

class CircleProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    private val mProgressPaint: Paint

    private var mCenterX: Float = 0.toFloat()
    private var mCenterY = 0f
    private var mWidth: Float = 0.toFloat()

    var mProgress = 0
    var mMax = 100

    companion object {
        private const val COLOR_PROGRESS = "#42ccff"
        private const val COLOR_BG = "#26262a"
    }

    init {
        val metrics = Utils.getApplication().resources.displayMetrics
        val density = metrics.density
        mProgressPaint = Paint()
        mProgressPaint.strokeWidth = 3 * density
        mProgressPaint.isAntiAlias = true
        mProgressPaint.style = Paint.Style.STROKE
        mProgressPaint.strokeCap = Paint.Cap.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val measuredWidth = measuredWidth - paddingLeft - paddingRight
        val measuredHeight = measuredHeight - paddingTop - paddingBottom
        mWidth = Math.min(measuredWidth, measuredHeight).toFloat()

        mCenterX = paddingLeft.toFloat() + mWidth / 2
        mCenterY = paddingTop.toFloat() + mWidth / 2
        // A stroke is centered on its path, so subtracting its width keeps the ring inside the
        // box: at 100 by 100 with density 2 the stroke is 6, the diameter 94, and the outer edge
        // 47 + 3 = 50.
        mWidth -= mProgressPaint.strokeWidth

        mProgressPaint.color = Color.parseColor(COLOR_BG)
        canvas.drawCircle(mCenterX, mCenterY, mWidth / 2, mProgressPaint)

        mProgressPaint.color = Color.parseColor(COLOR_PROGRESS)
        val rect = RectF(mCenterX - mWidth / 2, mCenterY - mWidth / 2, mCenterX + mWidth / 2, mCenterY + mWidth / 2)
        // The arc starts at 3 o'clock and runs clockwise; mProgress 25 of mMax 100 sweeps 25 / 100
        // × 360 = 90 degrees.
        canvas.drawArc(rect, 0f, mProgress.toFloat() / mMax * 360, false, mProgressPaint)
    }

    fun setProgress(progress: Int) {
        mProgress = progress;
        invalidate();
    }

}
