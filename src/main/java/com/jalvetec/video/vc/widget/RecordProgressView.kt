/*
 * Draws a rounded, filled progress bar across a track measured in time, where one second takes one
 * twelfth of the screen width. setTime stores the duration and asks for a new layout, so onMeasure
 * can derive the view's width from it. updateProgress then moves the bar's right edge to a scroll
 * offset and redraws. While the duration is zero or less, only the background colour is painted.
 */
package com.jalvetec.video.vc.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager

import androidx.core.content.ContextCompat

import com.jalvetec.framework.utils.Utils
import com.jalvetec.video.R

import kotlin.math.roundToInt

class RecordProgressView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var mPaint = Paint()
    private var mSpace: Float = 0F//每一格间隔
    private var mVideoTime: Long = 0L
    private var mHeight: Float = 0F//进度条高度
    private var mRectF: RectF

    init {
        val mWindowManager = Utils.getApplication().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val mDisplayMetrics = DisplayMetrics()
        mWindowManager.defaultDisplay.getMetrics(mDisplayMetrics)
        // Integer division happens before the conversion to float, so a 1080 px wide screen gives
        // 90 px per second.
        mSpace = (mDisplayMetrics.widthPixels / 12).toFloat()

        mPaint.style = Paint.Style.FILL
        mPaint.strokeWidth = 1 * Utils.getApplication().resources.displayMetrics.density
        mPaint.color = Color.parseColor("#42ccff")
        mPaint.isAntiAlias = true
        mHeight = (6f * Utils.getApplication().resources.displayMetrics.density).roundToInt().toFloat()
        mRectF = RectF(0F, 0F, 0F, mHeight)
    }


    fun setTime(time: Long) {
        mVideoTime = time
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The whole seconds and the leftover fraction are scaled separately, for example 2500 ms
        // at 90 px gives 2*90 + 0.5*90 = 225 px.
        val width = mVideoTime / 1000 * mSpace + (mVideoTime % 1000 / 1000f) * mSpace
        // Only the width is replaced; the height that super.onMeasure computed from the spec is
        // kept.
        setMeasuredDimension(width.toInt(), this.measuredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(ContextCompat.getColor(Utils.getApplication(), R.color.video_edit_bg_color))

        // The background above is still painted when there is no duration, so the track shows as
        // empty rather than transparent.
        if (mVideoTime <= 0) return

        canvas.drawRoundRect(mRectF, 4 * Utils.getApplication().resources.displayMetrics.density, 4 * Utils.getApplication().resources.displayMetrics.density, mPaint)
    }

    fun updateProgress(scrollX: Int) {
        // Only the right edge moves; the left edge stays at 0 and the height stays as set in init,
        // so the bar grows from the start of the track.
        mRectF.right = scrollX.toFloat()
        invalidate()
    }


}
