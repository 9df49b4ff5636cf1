/*
 * A horizontal slider view that draws a rounded track, a blue fill up to the thumb and a white
 * circular thumb, and maps between the thumb's x position and a progress value out of mMax.
 * onSizeChanged fixes the track geometry. From then on, setProgress turns progress into a thumb x,
 * and touch events turn a finger x into progress. Both paths end in updateCurrentX, which
 * recomputes mProgress from the pixel position, moves the label box and redraws. While a finger is
 * down, isFocus makes onDraw add a white label above the thumb showing the progress with a percent
 * sign.
 */
package com.jalvetec.laihuabase.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.jalvetec.framework.utils.Utils

class IndicatorSlideView @JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): View(context, attrs, defStyleAttr) {

    private var mTextPaint = Paint()
    private var mLinePaint = Paint()
    private var mIndicatorPaint = Paint()

    private var mIndicatorRect = RectF()

    // Track ends in pixels, inset by half the label width so the label box stays inside the view
    // when the thumb sits at either end.
    private var mStarX = 0
    private var mEndX = 0
    // Thumb centre x; touch handling keeps it between mStarX and mEndX.
    private var mCurrentX = 0
    private var mLineWidth = 0
    private var mLineMiddleY = 0
    // Progress value reached at mEndX, so with 200 a progress of 100 puts the thumb mid-track.
    private var mMax = 200
    private var mProgress = 0
    private var mIndicatorWidth = 0
    private var mIndicatorHeight = 0
    private var mLineHeight = 0
    private var mLinePadding = 0

    init {
        mTextPaint.style = Paint.Style.FILL
        mTextPaint.textSize = 12 * Utils.getApplication().resources.displayMetrics.density
        mTextPaint.color = Color.BLACK
        mTextPaint.isAntiAlias =  true

        mLinePaint.style = Paint.Style.FILL
        mLinePaint.strokeWidth = 1.0f * Utils.getApplication().resources.displayMetrics.density
        mLinePaint.color = Color.parseColor("#26262a")
        mLinePaint.isAntiAlias = true

        mIndicatorPaint.style = Paint.Style.FILL
        mIndicatorPaint.strokeWidth = 1.0f * Utils.getApplication().resources.displayMetrics.density
        mIndicatorPaint.color = Color.WHITE
        mIndicatorPaint.isAntiAlias = true

        // Sizes are given in dp and converted to pixels with the display density.
        mIndicatorWidth = (36 * Utils.getApplication().resources.displayMetrics.density).toInt()
        mIndicatorHeight = (18 * Utils.getApplication().resources.displayMetrics.density).toInt()
        mLineHeight = (4 * Utils.getApplication().resources.displayMetrics.density).toInt()
        mLinePadding = (10 * Utils.getApplication().resources.displayMetrics.density).toInt()
    }

    private var isFocus = false

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Example at density 2 with w = 400: label width 72, mLineWidth 328, mStarX 36, mEndX 364.
        mLineWidth = w - mIndicatorWidth
        mStarX = mIndicatorWidth / 2
        mEndX = mStarX + mLineWidth
        // The track sits below the label box plus padding, so its centre is at 18 + 10 + 2 = 30 dp
        // from the top.
        mLineMiddleY = mIndicatorHeight + mLinePadding + mLineHeight / 2
        // Places the thumb for a progress that was set before the view had a width.
        calculateCurrentX()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mLinePaint.color = Color.parseColor("#26262a")
        canvas.drawRoundRect(RectF(mStarX.toFloat(), (mLineMiddleY - mLineHeight / 2).toFloat(), mEndX.toFloat(), (mLineMiddleY + mLineHeight / 2).toFloat()), 2 * Utils.getApplication().resources.displayMetrics.density, 2 * Utils.getApplication().resources.displayMetrics.density, mLinePaint)
        mLinePaint.color = Color.parseColor("#42ccff")
        canvas.drawRoundRect(RectF(mStarX.toFloat(), (mLineMiddleY - mLineHeight / 2).toFloat(), mCurrentX.toFloat(), (mLineMiddleY + mLineHeight / 2).toFloat()), 2 * Utils.getApplication().resources.displayMetrics.density, 2 * Utils.getApplication().resources.displayMetrics.density, mLinePaint)
        mLinePaint.color = Color.WHITE
        canvas.drawCircle(mCurrentX.toFloat(), mLineMiddleY.toFloat(), 6 * Utils.getApplication().resources.displayMetrics.density, mLinePaint)

        if(isFocus) {
            canvas.drawRoundRect(mIndicatorRect, 4 * Utils.getApplication().resources.displayMetrics.density, 4 * Utils.getApplication().resources.displayMetrics.density, mIndicatorPaint)
            val progress = "$mProgress%"
            // Centres the text horizontally on the thumb.
            canvas.drawText(progress, mCurrentX - getTextWidth(mTextPaint, progress) / 2, mIndicatorRect.bottom - mIndicatorRect.top - getTextHeight(mTextPaint) / 2 + 4 * Utils.getApplication().resources.displayMetrics.density, mTextPaint)
        }
    }

    // The value is stored even before layout; the thumb position is computed once onSizeChanged
    // supplies a width.
    fun setProgress(progress: Int) {
        mProgress = progress
        calculateCurrentX()
    }

    private fun calculateCurrentX() {
        // A negative progress leaves the thumb where it was, and a zero width skips positioning
        // until layout.
        if(mProgress < 0) return
        if(mLineWidth > 0) {
            // Example: progress 50, mMax 200, mLineWidth 328, mStarX 36 gives 36 + 82 = 118.
            mCurrentX = (mStarX + mProgress.toFloat() / mMax * mLineWidth).toInt()
            // mProgress is then derived back from the truncated pixel, so it can drop: progress 1
            // on a 328 px track gives x 37, which maps back to 0.
            updateCurrentX(true)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) {
            return false
        }
        when(event.action) {
            MotionEvent.ACTION_DOWN -> {
                // This stops a scrolling parent from taking over the drag. It is released on
                // ACTION_UP or ACTION_CANCEL.
                parent.requestDisallowInterceptTouchEvent(true)
                isFocus = true
                // keep the touch position within the line bounds
                mCurrentX = if(event.x <= mStarX) {
                    mStarX
                } else if(event.x >= mEndX) {
                    mEndX
                } else {
                    event.x.toInt()
                }
                updateCurrentX(false)
                mOnSlideProgressChangeListener?.onStartTrackingTouch(mProgress)
            }
            // Same clamping as ACTION_DOWN, and the listener hears each new value.
            MotionEvent.ACTION_MOVE -> {
                mCurrentX = if(event.x <= mStarX) {
                    mStarX
                } else if(event.x >= mEndX) {
                    mEndX
                } else {
                    event.x.toInt()
                }
                updateCurrentX(false)
                mOnSlideProgressChangeListener?.onProgressChanged(mProgress)
            }
            // The thumb is not moved here, so the reported progress comes from the last down or
            // move.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent.requestDisallowInterceptTouchEvent(false)
                isFocus = false
                mOnSlideProgressChangeListener?.onStopTrackingTouch(mProgress)
            }
        }
        // Returning true keeps this view receiving the rest of the gesture.
        return true
    }

    // post selects postInvalidate, which may be called off the UI thread; touch handling uses
    // invalidate.
    private fun updateCurrentX(post: Boolean) {
        mIndicatorRect.top = 0f
        mIndicatorRect.left = (mCurrentX - mIndicatorWidth / 2).toFloat()
        mIndicatorRect.bottom = mIndicatorHeight.toFloat()
        mIndicatorRect.right = (mCurrentX + mIndicatorWidth / 2).toFloat()

        // Inverse of calculateCurrentX: x 118 with mStarX 36, width 328 and max 200 gives 50.
        mProgress = ((mCurrentX - mStarX).toFloat() / mLineWidth * mMax).toInt()

        if(!post) {
            invalidate()
        } else {
            postInvalidate()
        }
    }

    // Full line height from the font's top to its bottom, used to place the label text vertically.
    private fun getTextHeight(paint: Paint): Float {
        val fontMetrics = paint.fontMetrics
        return (fontMetrics.bottom - fontMetrics.top)
    }

    private fun getTextWidth(paint: Paint, text: String): Float {
        return if(TextUtils.isEmpty(text)) 0f else paint.measureText(text)
    }

    private var mOnSlideProgressChangeListener: OnSlideProgressChangeListener? = null

    // Only one listener is kept; a new call replaces the previous one.
    fun setOnSlideProgressChangeListener(listenerProgress: OnSlideProgressChangeListener) {
        this.mOnSlideProgressChangeListener = listenerProgress
    }

    companion object {
        private const val TAG = "SpeedSlideView"
    }

    // Called with onStartTrackingTouch on touch down, onProgressChanged on each move and
    // onStopTrackingTouch on up or cancel.
    interface OnSlideProgressChangeListener {
        fun onProgressChanged(progress: Int)
        fun onStartTrackingTouch(progress: Int)
        fun onStopTrackingTouch(progress: Int)
    }
}
