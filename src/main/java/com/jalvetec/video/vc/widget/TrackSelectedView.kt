/*
 * setInitPoint records the track's screen bounds and arms an anchor. The next setParentScrollX
 * stores the parent's scroll at that moment, and later scrolls shift the track by the difference
 * from it. trackRect turns this into local coordinates on every draw and touch. Outside callers
 * set the range with setCurrentCutPosition. Drags change mStartPCT and mEndPCT and report them
 * only on release. Until setInitPoint gives a track wider than zero, nothing is drawn and touches
 * are ignored.
 */
package com.jalvetec.video.vc.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.jalvetec.video.vc.widget.operation.bean.VideoCutBean

/**
 * The cut selection drawn over the video track: two handles mark the start and end (as fractions
 * of the track), the part that is removed is shaded (area MIDDLE keeps the part between the
 * handles, BOTH_SIDES keeps the parts outside them). Dragging a handle reports the new range; a
 * handle dragged to the view's edge asks the parent to scroll on (chain scroll).
 */
class TrackSelectedView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    interface OnChangeListener {
        fun onValueChange(startPCT: Float, endPCT: Float, area: Int)
    }

    interface OnChainScrollListener {
        fun onChainScroll(scrollX: Int)
    }

    private val density = resources.displayMetrics.density
    private val mHandleWidth = 12 * density
    /**
     * Width of the strip at each side of the view in which a dragged handle triggers chain
     * scrolling.
     */
    private val mEdge = 40 * density
    /**
     * Pixels requested per move event while a handle is held in an edge strip.
     */
    private val mChainStep = (8 * density).toInt()
    /**
     * The handles are kept at least 2% of the track apart.
     */
    private val mMinGapPCT = 0.02f

    private val mFramePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        color = Color.parseColor("#AE42D9")
    }
    private val mHandlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#AE42D9") }
    private val mShadePaint = Paint().apply { color = Color.parseColor("#99000000") }

    /** The track on screen when setInitPoint was called. */
    private val mTrackScreen = RectF()
    /**
     * Makes the next setParentScrollX record mAnchorScrollX, tying the saved screen bounds to that
     * scroll.
     */
    private var mNeedAnchor = false
    private var mAnchorScrollX = 0
    private var mParentScrollX = 0

    private var mStartPCT = 0f
    private var mEndPCT = 1f
    private var mArea = VideoCutBean.MIDDLE

    private var mChangeListener: OnChangeListener? = null
    private val mChainListeners = ArrayList<OnChainScrollListener>()

    /** 0 none, 1 start handle, 2 end handle. */
    private var mDragging = 0
    private val mLocation = IntArray(2)
    private val mTrack = RectF()

    fun setOnChangeListener(listener: OnChangeListener) {
        mChangeListener = listener
    }

    fun addOnChainScrollListener(listener: OnChainScrollListener) {
        mChainListeners.add(listener)
    }

    /** The track's bounds on screen, at the parent's current scroll. */
    fun setInitPoint(left: Int, top: Int, right: Int, bottom: Int) {
        mTrackScreen.set(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
        mNeedAnchor = true
        invalidate()
    }

    fun setParentScrollX(scrollX: Int) {
        if (mNeedAnchor) {
            mAnchorScrollX = scrollX
            mNeedAnchor = false
        }
        mParentScrollX = scrollX
        invalidate()
    }

    fun setCurrentCutPosition(startPCT: Float, endPCT: Float, area: Int) {
        mStartPCT = startPCT.coerceIn(0f, 1f)
        // The end is clamped to at least the start: (0.6, 0.4) becomes (0.6, 0.6).
        mEndPCT = endPCT.coerceIn(mStartPCT, 1f)
        mArea = area
        invalidate()
    }

    /** Chooses which part the cut keeps (VideoCutBean areas); the cut points stay. */
    fun setArea(area: Int) {
        mArea = area
        invalidate()
    }

    /** The track in this view's coordinates. */
    private fun trackRect(): RectF {
        getLocationOnScreen(mLocation)
        // If anchored at scroll 100 and the parent is now at 160, dx is -60, so the track is drawn
        // 60 px further left.
        val dx = -(mParentScrollX - mAnchorScrollX).toFloat()
        mTrack.set(mTrackScreen.left - mLocation[0] + dx, mTrackScreen.top - mLocation[1],
            mTrackScreen.right - mLocation[0] + dx, mTrackScreen.bottom - mLocation[1])
        return mTrack
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (mTrackScreen.width() <= 0f) return
        val track = trackRect()
        val startX = track.left + track.width() * mStartPCT
        val endX = track.left + track.width() * mEndPCT
        if (mArea == VideoCutBean.BOTH_SIDES) {
            // BOTH_SIDES shades the span between the handles; every other area shades the two
            // outer parts.
            canvas.drawRect(startX, track.top, endX, track.bottom, mShadePaint)
        } else {
            canvas.drawRect(track.left, track.top, startX, track.bottom, mShadePaint)
            canvas.drawRect(endX, track.top, track.right, track.bottom, mShadePaint)
        }
        canvas.drawRect(startX, track.top, endX, track.bottom, mFramePaint)
        // The start handle lies left of startX and the end handle right of endX, so both sit
        // outside the frame.
        canvas.drawRect(startX - mHandleWidth, track.top, startX, track.bottom, mHandlePaint)
        canvas.drawRect(endX, track.top, endX + mHandleWidth, track.bottom, mHandlePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (mTrackScreen.width() <= 0f) return false
        val track = trackRect()
        val startX = track.left + track.width() * mStartPCT
        val endX = track.left + track.width() * mEndPCT
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Returning false for touches above or below the track lets those events go to
                // other views.
                if (event.y < track.top || event.y > track.bottom) return false
                mDragging = when {
                    // The hit zone is the handle's centre ± 1.5 handle widths; at density 2 that
                    // is ±36 px. The start handle is tested first, so it wins where the zones
                    // overlap.
                    Math.abs(event.x - (startX - mHandleWidth / 2)) <= mHandleWidth * 1.5f -> 1
                    Math.abs(event.x - (endX + mHandleWidth / 2)) <= mHandleWidth * 1.5f -> 2
                    else -> 0
                }
                // Keeps the scrolling parent from stealing the drag.
                if (mDragging != 0) parent?.requestDisallowInterceptTouchEvent(true)
                return mDragging != 0
            }
            MotionEvent.ACTION_MOVE -> {
                if (mDragging == 0) return false
                val pct = ((event.x - track.left) / track.width()).coerceIn(0f, 1f)
                if (mDragging == 1) {
                    // The start stays at least 0.02 below the end: with the end at 0.5, dragging
                    // to 0.6 leaves the start at 0.48.
                    mStartPCT = Math.min(pct, mEndPCT - mMinGapPCT).coerceAtLeast(0f)
                } else {
                    mEndPCT = Math.max(pct, mStartPCT + mMinGapPCT).coerceAtMost(1f)
                }
                // A handle held at an edge keeps the track scrolling under it.
                val chain = when {
                    // At density 2, a finger within 80 px of the left edge asks every chain
                    // listener to scroll -16 px per move.
                    event.x < mEdge -> -mChainStep
                    event.x > width - mEdge -> mChainStep
                    else -> 0
                }
                if (chain != 0) mChainListeners.forEach { it.onChainScroll(chain) }
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (mDragging == 0) return false
                mDragging = 0
                parent?.requestDisallowInterceptTouchEvent(false)
                // The listener hears the range only once, when the drag ends.
                mChangeListener?.onValueChange(mStartPCT, mEndPCT, mArea)
                return true
            }
        }
        return false
    }
}
