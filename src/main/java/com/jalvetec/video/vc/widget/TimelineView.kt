/*
 * Draws a time ruler for the video: even seconds are labelled as mm:ss and odd seconds as small
 * dots. Consecutive marks are one twelfth of the screen width apart, and the first mark sits at
 * half the screen width. setData must be called first; it stores the duration and the whole-second
 * count, then triggers a new measure and redraw. The measured width adds twelve extra slots, about
 * one screen width. Together with the half-screen offset at the start, this leaves half a screen
 * of room after the last mark.
 */
package com.jalvetec.video.vc.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextUtils
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager

import androidx.core.content.ContextCompat

import com.jalvetec.framework.utils.Utils
import com.jalvetec.video.R
import com.jalvetec.xlog.JalvetecLogger

class TimelineView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var mTime: Long = 0
    private var mNumber = 0//秒钟个数
    private var mHeight: Float = 0F//时间轴高度
    private var mSpace: Float = 0F//每一秒间隔
    private val mTxtPaint = Paint()
    private val mDotPaint = Paint()

    init {
        mHeight = 25f * Utils.getApplication().resources.displayMetrics.density

        mTxtPaint.style = Paint.Style.FILL
        mTxtPaint.textSize = 9 * Utils.getApplication().resources.displayMetrics.density
        mTxtPaint.color = Color.GRAY
        mTxtPaint.isAntiAlias = true

        mDotPaint.style = Paint.Style.FILL
        mDotPaint.strokeWidth = 1 * Utils.getApplication().resources.displayMetrics.density
        mDotPaint.color = Color.GRAY
        mDotPaint.isAntiAlias = true

        val mWindowManager = Utils.getApplication().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val mDisplayMetrics = DisplayMetrics()
        mWindowManager.defaultDisplay.getMetrics(mDisplayMetrics)
        mSpace = (mDisplayMetrics.widthPixels / 12).toFloat()
        JalvetecLogger.d(TAG, "space = $mSpace")
    }

    fun setData(time: Long) {
        mTime = time
        // Partial seconds are dropped, so 2500 ms gives 2 marked seconds; the fraction is kept in
        // mTime for measuring.
        mNumber = (time / 1000).toInt()
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // For 2500 ms at 90 px per second, the width is 90*(2+12) + 0.5*90 = 1305 px.
        val width = mSpace * (mNumber + 12) + (mTime % 1000 / 1000f) * mSpace
        setMeasuredDimension(width.toInt(), this.measuredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.drawColor(ContextCompat.getColor(Utils.getApplication(), R.color.video_edit_bg_color))
        // Under one second there is nothing to mark, so only the background is drawn.
        if (mNumber <= 0) return

        val mWindowManager = Utils.getApplication().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val mDisplayMetrics = DisplayMetrics()
        mWindowManager.defaultDisplay.getMetrics(mDisplayMetrics)
        // Half the screen width, so second 0 lines up with the centre of the screen when the ruler
        // is scrolled to its start.
        val cx = mDisplayMetrics.widthPixels / 2//x轴起始

        // The range is inclusive, so mNumber+1 marks are drawn, from second 0 through the last
        // whole second.
        for (i in 0..mNumber) {
            if (i % 2 == 0) {
                val str = getTimeText(i)
                //绘制文字
                val x = cx + i * mSpace
                // Centres the text's full font height on the track's midline; the drawText call
                // below lifts it a further 2 dp.
                val y = mHeight / 2 + getTextHeight(mTxtPaint) / 2
                // Subtracting half the measured text width centres each label on its tick x.
                canvas.drawText(str, x - getTextWidth(mTxtPaint, str) / 2, y - 2 * Utils.getApplication().resources.displayMetrics.density, mTxtPaint)
            } else {
                //绘制点
                val x = cx + i * mSpace
                val y = mHeight / 2
                canvas.drawCircle(x, y, 1 * Utils.getApplication().resources.displayMetrics.density, mDotPaint)
            }
        }
    }

    private fun getTimeText(time: Int): String {
        // Minutes are not wrapped into hours, so 75 gives "01:15" and 3600 gives "60:00".
        val m = time / 60
        val s = time % 60
        val mStr = if (m < 10) "0$m" else "" + m + ""
        val sStr = if (s < 10) "0$s" else "" + s + ""
        return "$mStr:$sStr"
    }

    private fun getTextHeight(paint: Paint): Float {
        val fm = paint.fontMetrics
        return fm.bottom - fm.top
    }

    private fun getTextWidth(paint: Paint, str: String): Float {
        // An empty string measures as 0 without calling the paint.
        return if (TextUtils.isEmpty(str)) 0f else paint.measureText(str)
    }

    companion object {
        private const val TAG = "TimelineView"
    }

}
