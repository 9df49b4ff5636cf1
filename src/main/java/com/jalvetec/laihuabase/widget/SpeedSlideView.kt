/*
 * Draws a horizontal speed ruler with evenly spaced tick marks, a blue vertical line and a white
 * thumb labelled with the current speed, and lets the user drag the thumb along it. onSizeChanged
 * sets the tick spacing and end points, and both onTouchEvent and setCurrentSpeed feed a thumb x
 * position into updateCurrentX. updateCurrentX rebuilds the line and thumb rectangles, derives
 * mCurrentSpeed from that x and redraws, so geometry and speed always change together. Until the
 * view has a size (mLineWidth is 0), positioning and drawing are skipped, and onSizeChanged later
 * places the thumb from the stored speed.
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
import com.jalvetec.xlog.JalvetecLogger
import java.util.Locale

class SpeedSlideView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    //小线之间的距离及滑块位置
    private var mLineWidth: Int = 0
    /**
     * mStarX is half the thumb width so a thumb centred on the first tick stays inside the view;
     * mEndX is the x of the tick 19 gaps further right.
     */
    private var mStarX: Int = 0
    private var mEndX: Int = 0
    private var mMiddleY: Int = 0

    //滑块位置
    private var mCurrentX: Int = 0

    private val mTextPaint = Paint()
    private val mLinePaint = Paint()
    private val mIndicatorPaint = Paint()
    /**
     * Tick speeds in 0.2 steps, each rounded to one decimal through a formatted string so later
     * equality checks against literals hold.
     */
    private var mData: MutableList<Float> = mutableListOf()
    /**
     * Assigning this directly does not move the thumb; setCurrentSpeed rounds the value and
     * repositions it.
     */
    var mCurrentSpeed: Float = 1f
    private val mThumbRectF = RectF()

    private val mIndicatorRect = RectF()
    private var mThumbWidth: Int = 0

    /**
     * Every callback receives mCurrentSpeed after the touch event has updated it, so values are
     * already snapped to 0.2 steps.
     */
    interface OnSpeedSlideChangeListener {
        fun onStartTrackingTouch(progress: Float)

        fun onProgressChanged(progress: Float)

        fun onStopTrackingTouch(progress: Float)
    }

    private var mOnSpeedSlideChangeListener: OnSpeedSlideChangeListener? = null

    init {
        mTextPaint.apply {
            style = Paint.Style.FILL
            textSize = 13 * com.jalvetec.framework.utils.Utils.application.resources.displayMetrics.density
            color = Color.WHITE
            isAntiAlias = true
        }
        mLinePaint.apply {
            style = Paint.Style.FILL
            strokeWidth = 1 * com.jalvetec.framework.utils.Utils.application.resources.displayMetrics.density
            color = Color.GRAY
            isAntiAlias = true
        }
        mIndicatorPaint.apply {
            style = Paint.Style.FILL
            strokeWidth = 1 * com.jalvetec.framework.utils.Utils.application.resources.displayMetrics.density
            color = Color.parseColor("#42ccff")
            isAntiAlias = true
        }

        // Matches the ±18dp thumb rectangle built in updateCurrentX.
        mThumbWidth = (36 * com.jalvetec.framework.utils.Utils.application.resources.displayMetrics.density).toInt()
        // Summing 0.2f accumulates float error, which the format-and-parse step below removes from
        // each stored value.
        var f = 0.2f
        while (f < 4.2f) {
            val speed = String.format(Locale.US, "%.1f", f).toFloat()
            mData.add(speed)
            f += 0.2f
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // For example, w = 400 px at density 2 gives a thumb of 72 px, a gap of 328 / 19 = 17 px,
        // mStarX = 36 and mEndX = 36 + 17 * 19 = 359.
        mLineWidth = ((w - mThumbWidth) / 19).coerceAtLeast(0)
        mStarX = mThumbWidth / 2
        mEndX = mStarX + mLineWidth * 19
        mMiddleY = h / 2

        // Repositions the thumb for the new size using the speed already held.
        calculateCurrentX()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Before layout, or when the view is narrower than the thumb, there is no usable spacing,
        // so nothing is drawn.
        if (mLineWidth <= 0) {
            return
        }
        var x = mStarX
        mTextPaint.color = Color.WHITE
        mData.forEach {
            val rect = RectF()
            JalvetecLogger.d(TAG, "number = $it")
            // Exact float comparison works because each entry came from parsing a one-decimal
            // string, the same value these literals produce.
            if (it == 0.2f || it == 1f || it == 2f || it == 3f || it == 4f) {
                rect.left = x.toFloat() - 1f * com.jalvetec.framework.utils.Utils.application.resources.displayMetrics.density
                rect.top = mMiddleY.toFloat() - 6f * com.jalvetec.framework.utils.Utils.application.resources.displayMetrics.density
                rect.right = x.toFloat() + 1f * com.jalvetec.framework.utils.Utils.application.resources.displayMetrics.density
                rect.bottom = mMiddleY.toFloat() + 6f * com.jalvetec.framework.utils.Utils.application.resources.displayMetrics.density
                mLinePaint.color = Color.WHITE

                // Speeds below 1 keep their decimal ("0.2x"), while the others drop it ("2x").
                val str = "${if (it < 1) it.toString() else it.toInt().toString()}x"
                // The label's baseline is the view's bottom edge, centred under the tick.
                canvas.drawText(str, x - getTextWidth(mTextPaint, str) / 2, height.toFloat(), mTextPaint)
            } else {
                rect.left = x.toFloat() - 0.5f * com.jalvetec.framework.utils.Utils.application.resources.displayMetrics.density
                rect.top = mMiddleY.toFloat() - 3f * com.jalvetec.framework.utils.Utils.application.resources.displayMetrics.density
                rect.right = x.toFloat() + 0.5f * com.jalvetec.framework.utils.Utils.application.resources.displayMetrics.density
                rect.bottom = mMiddleY.toFloat() + 3f * com.jalvetec.framework.utils.Utils.application.resources.displayMetrics.density
                mLinePaint.color = Color.parseColor("#80ffffff")
            }
            // Major ticks are 2dp wide and 12dp tall in white, minor ones 1dp by 6dp in
            // half-transparent white.
            canvas.drawRoundRect(rect, 1 * com.jalvetec.framework.utils.Utils.application.resources.displayMetrics.density, 1 * com.jalvetec.framework.utils.Utils.application.resources.displayMetrics.density, mLinePaint)
            x += mLineWidth
        }
        //线
        mIndicatorPaint.color = Color.parseColor("#42ccff")
        canvas.drawRoundRect(mIndicatorRect, 1 * com.jalvetec.framework.utils.Utils.application.resources.displayMetrics.density, 1 * com.jalvetec.framework.utils.Utils.application.resources.displayMetrics.density, mIndicatorPaint)
        //指示器
        mIndicatorPaint.color = Color.WHITE
        canvas.drawRoundRect(mThumbRectF, 4f * com.jalvetec.framework.utils.Utils.application.resources.displayMetrics.density, 4f * com.jalvetec.framework.utils.Utils.application.resources.displayMetrics.density, mIndicatorPaint)
        //指示器文字
        mTextPaint.color = Color.BLACK
        val speed = "${mCurrentSpeed}x"
        // The baseline is the thumb's height minus half the text height plus 4dp, putting the
        // label inside the 18dp thumb.
        canvas.drawText(speed, mCurrentX.toFloat() - getTextWidth(mTextPaint, speed) / 2f, (mThumbRectF.bottom - mThumbRectF.top) - getTextHeight(mTextPaint) / 2f + 4f * com.jalvetec.framework.utils.Utils.application.resources.displayMetrics.density, mTextPaint)
    }

    fun setCurrentSpeed(currentSpeed: Float) {
        // Rounds to one decimal before positioning, so 1.04 becomes 1.0.
        mCurrentSpeed = String.format(Locale.US, "%.1f", currentSpeed).toFloat()
        calculateCurrentX()
    }

    private fun calculateCurrentX() {
        // Speeds outside 0.2 to 4 leave the thumb where it is.
        if (mCurrentSpeed < 0.2 || mCurrentSpeed > 4f) return
        if (mLineWidth > 0) {
            // Inverts the speed formula: with the sizes above, 1.0x lands about 4 gaps past
            // mStarX, near x = 104.
            mCurrentX = (((mCurrentSpeed - 0.2f) / 0.2f) * mLineWidth + mStarX).toInt()
            updateCurrentX(true)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {

        // A disabled view neither consumes touches nor notifies the listener.
        if (!isEnabled) {
            return false
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking over the drag until ACTION_UP or ACTION_CANCEL.
                parent.requestDisallowInterceptTouchEvent(true)
                // Clamps the finger to the ruler, so the thumb can never pass the first or last
                // tick.
                mCurrentX = if (event.x <= mStarX) {
                    mStarX
                } else if (event.x >= mEndX) {
                    mEndX
                } else {
                    event.x.toInt()
                }
                // The thumb follows the finger pixel by pixel, while the speed derived from it
                // moves only in whole ticks.
                updateCurrentX()
                mOnSpeedSlideChangeListener?.apply {
                    onStartTrackingTouch(mCurrentSpeed)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                mCurrentX = if (event.x <= mStarX) {
                    mStarX
                } else if (event.x >= mEndX) {
                    mEndX
                } else {
                    event.x.toInt()
                }
                updateCurrentX()
                mOnSpeedSlideChangeListener?.apply {
                    onProgressChanged(mCurrentSpeed)
                }
            }
            // Lifting or cancelling does not move the thumb; it only hands the final speed to the
            // listener.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent.requestDisallowInterceptTouchEvent(false)
                mOnSpeedSlideChangeListener?.apply {
                    onStopTrackingTouch(mCurrentSpeed)
                }
            }
        }

        // Consuming every event while enabled keeps ACTION_MOVE and ACTION_UP coming to this view.
        return true
    }

    /**
     * Call only after mCurrentX has been set, because the rectangles and speed are all derived
     * from it.
     */
    private fun updateCurrentX(post: Boolean = false) {
        if (mLineWidth <= 0) return
        mIndicatorRect.left = mCurrentX.toFloat() - 2 * com.jalvetec.framework.utils.Utils.application.resources.displayMetrics.density / 2f
        mIndicatorRect.top = mMiddleY.toFloat() - 20f * com.jalvetec.framework.utils.Utils.application.resources.displayMetrics.density
        mIndicatorRect.right = mCurrentX.toFloat() + 2 * com.jalvetec.framework.utils.Utils.application.resources.displayMetrics.density / 2f
        mIndicatorRect.bottom = mMiddleY.toFloat() + 20f * com.jalvetec.framework.utils.Utils.application.resources.displayMetrics.density
        mThumbRectF.left = mCurrentX.toFloat() - 18f * com.jalvetec.framework.utils.Utils.application.resources.displayMetrics.density
        mThumbRectF.top = 0f
        mThumbRectF.right = mCurrentX.toFloat() + 18f * com.jalvetec.framework.utils.Utils.application.resources.displayMetrics.density
        mThumbRectF.bottom = 18f * com.jalvetec.framework.utils.Utils.application.resources.displayMetrics.density

        // integer division snaps the speed to whole tick steps
        val tempSpeed = 0.2f + (mCurrentX - mStarX) / mLineWidth * 0.2f
        // With mStarX = 36 and a 17 px gap, a touch at x = 120 gives 84 / 17 = 4 whole gaps, so
        // 0.2 + 0.8 = 1.0x.
        mCurrentSpeed = String.format(Locale.US, "%.1f", tempSpeed).toFloat()
        // The setCurrentSpeed path passes post = true so the redraw is queued through
        // postInvalidate; touch handling invalidates directly.
        if (!post)
            invalidate()
        else
            postInvalidate()
    }

    /**
     * Full line height from the font's top to bottom extent, not the height of the given glyphs.
     */
    private fun getTextHeight(paint: Paint): Float {
        val fontMetrics = paint.fontMetrics
        return fontMetrics.bottom - fontMetrics.top
    }

    /**
     * Empty text measures as 0 without calling measureText.
     */
    private fun getTextWidth(paint: Paint, str: String): Float {
        var iRet = 0f
        if (!TextUtils.isEmpty(str)) {
            iRet = paint.measureText(str)
        } else {
            iRet = 0f
        }
        return iRet
    }

    /**
     * Holds a single listener, so each call replaces the previous one.
     */
    fun setOnSpeedSlideChangeListener(onSpeedSlideChangeListener: OnSpeedSlideChangeListener) {
        mOnSpeedSlideChangeListener = onSpeedSlideChangeListener
    }

    companion object {
        private const val TAG = "SpeedSlideView"
    }
}
