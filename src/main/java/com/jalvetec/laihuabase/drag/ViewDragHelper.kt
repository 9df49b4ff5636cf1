package com.jalvetec.laihuabase.drag

import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.widget.OverScroller

/**
 * Drags one child of a parent with the finger and slides it to a place afterwards. Unlike the
 * AndroidX helper, the callback can refuse a vertical drag per move (getViewVerticalDragRange with
 * the touch y and dy), so a list inside the dragged view keeps its own scrolling until it is at its
 * top.
 */
class ViewDragHelper private constructor(private val parent: ViewGroup, private val callback: Callback) {

    abstract class Callback {
        open fun onViewDragStateChanged(state: Int) {}
        open fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {}
        open fun onViewCaptured(capturedChild: View, activePointerId: Int) {}
        open fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {}
        abstract fun tryCaptureView(child: View, pointerId: Int): Boolean
        open fun getViewHorizontalDragRange(child: View): Int = 0
        open fun getViewVerticalDragRange(child: View): Int = 0
        /** Range for a vertical drag starting at touch [y] moving by [dy]; 0 refuses the drag. */
        open fun getViewVerticalDragRange(child: View, y: Int, dy: Int): Int = getViewVerticalDragRange(child)
        open fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int = 0
        open fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int = 0
    }

    companion object {
        const val STATE_IDLE = 0
        const val STATE_DRAGGING = 1
        const val STATE_SETTLING = 2
        private const val BASE_SETTLE_DURATION = 256

        private val sInterpolator = Interpolator { input ->
            val t = input - 1.0f
            t * t * t * t * t + 1.0f
        }

        @JvmStatic
        fun create(forParent: ViewGroup, cb: Callback): ViewDragHelper = ViewDragHelper(forParent, cb)

        /** [sensitivity] above 1 makes a drag start after a shorter move. */
        @JvmStatic
        fun create(forParent: ViewGroup, sensitivity: Float, cb: Callback): ViewDragHelper {
            val helper = create(forParent, cb)
            helper.touchSlop = (helper.touchSlop * (1 / sensitivity)).toInt()
            return helper
        }
    }

    var touchSlop: Int = ViewConfiguration.get(parent.context).scaledTouchSlop
        private set
    var viewDragState = STATE_IDLE
        private set
    var capturedView: View? = null
        private set

    private val mScroller = OverScroller(parent.context, sInterpolator)
    private var mVelocityTracker: VelocityTracker? = null
    private val mMaxVelocity = ViewConfiguration.get(parent.context).scaledMaximumFlingVelocity.toFloat()
    private var mActivePointerId = -1
    private var mInitialX = 0f
    private var mInitialY = 0f
    private var mLastX = 0f
    private var mLastY = 0f

    private fun setDragState(state: Int) {
        if (viewDragState != state) {
            viewDragState = state
            callback.onViewDragStateChanged(state)
            if (state == STATE_IDLE) capturedView = null
        }
    }

    fun smoothSlideViewTo(child: View, finalLeft: Int, finalTop: Int): Boolean {
        capturedView = child
        mActivePointerId = -1
        val startLeft = child.left
        val startTop = child.top
        val dx = finalLeft - startLeft
        val dy = finalTop - startTop
        if (dx == 0 && dy == 0) {
            mScroller.abortAnimation()
            setDragState(STATE_IDLE)
            return false
        }
        val distance = Math.max(Math.abs(dx), Math.abs(dy))
        val range = Math.max(1, if (dy != 0) parent.height else parent.width)
        val duration = Math.min(600, (BASE_SETTLE_DURATION * (1f + distance.toFloat() / range)).toInt())
        mScroller.startScroll(startLeft, startTop, dx, dy, duration)
        setDragState(STATE_SETTLING)
        parent.postInvalidateOnAnimation()
        return true
    }

    /** Moves the settling view one step; call from computeScroll. Returns true while it still moves. */
    fun continueSettling(deferCallbacks: Boolean): Boolean {
        if (viewDragState == STATE_SETTLING) {
            val view = capturedView
            if (view == null) {
                setDragState(STATE_IDLE)
                return false
            }
            var keepGoing = mScroller.computeScrollOffset()
            val x = mScroller.currX
            val y = mScroller.currY
            val dx = x - view.left
            val dy = y - view.top
            if (dx != 0) view.offsetLeftAndRight(dx)
            if (dy != 0) view.offsetTopAndBottom(dy)
            if (dx != 0 || dy != 0) callback.onViewPositionChanged(view, x, y, dx, dy)
            if (keepGoing && x == mScroller.finalX && y == mScroller.finalY) {
                mScroller.abortAnimation()
                keepGoing = false
            }
            if (!keepGoing) {
                if (deferCallbacks) {
                    parent.post { if (viewDragState == STATE_SETTLING && mScroller.isFinished) setDragState(STATE_IDLE) }
                } else {
                    setDragState(STATE_IDLE)
                }
            }
        }
        return viewDragState == STATE_SETTLING
    }

    fun abort() {
        cancel()
        if (viewDragState == STATE_SETTLING) {
            mScroller.abortAnimation()
        }
        setDragState(STATE_IDLE)
    }

    fun cancel() {
        mActivePointerId = -1
        mVelocityTracker?.recycle()
        mVelocityTracker = null
    }

    private fun findTopChildUnder(x: Int, y: Int): View? {
        for (i in parent.childCount - 1 downTo 0) {
            val child = parent.getChildAt(i)
            if (x >= child.left && x < child.right && y >= child.top && y < child.bottom) return child
        }
        return null
    }

    private fun tryCaptureViewForDrag(toCapture: View?, pointerId: Int): Boolean {
        if (toCapture == null) return false
        if (toCapture === capturedView && viewDragState == STATE_DRAGGING) return true
        if (callback.tryCaptureView(toCapture, pointerId)) {
            mActivePointerId = pointerId
            capturedView = toCapture
            callback.onViewCaptured(toCapture, pointerId)
            setDragState(STATE_DRAGGING)
            return true
        }
        return false
    }

    /** True when the move from the initial touch is past the slop in a direction the child can go. */
    private fun checkTouchSlop(child: View, x: Float, y: Float): Boolean {
        val dx = x - mInitialX
        val dy = y - mInitialY
        val horizontal = callback.getViewHorizontalDragRange(child) > 0
        val vertical = callback.getViewVerticalDragRange(child, mInitialY.toInt(), dy.toInt()) > 0
        return when {
            horizontal && vertical -> dx * dx + dy * dy > touchSlop * touchSlop
            horizontal -> Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
            vertical -> Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)
            else -> false
        }
    }

    private fun track(ev: MotionEvent) {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) cancel()
        val tracker = mVelocityTracker ?: VelocityTracker.obtain().also { mVelocityTracker = it }
        tracker.addMovement(ev)
    }

    fun shouldInterceptTouchEvent(ev: MotionEvent): Boolean {
        track(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mInitialX = ev.x; mInitialY = ev.y; mLastX = ev.x; mLastY = ev.y
                val pointerId = ev.getPointerId(0)
                val child = findTopChildUnder(ev.x.toInt(), ev.y.toInt())
                // A touch on the view that is still settling catches it again.
                if (child != null && child === capturedView && viewDragState == STATE_SETTLING) {
                    mScroller.abortAnimation()
                    tryCaptureViewForDrag(child, pointerId)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (viewDragState != STATE_DRAGGING) {
                    val child = findTopChildUnder(mInitialX.toInt(), mInitialY.toInt())
                    if (child != null && checkTouchSlop(child, ev.x, ev.y)) {
                        tryCaptureViewForDrag(child, ev.getPointerId(0))
                    }
                }
                mLastX = ev.x; mLastY = ev.y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> cancel()
        }
        return viewDragState == STATE_DRAGGING
    }

    fun processTouchEvent(ev: MotionEvent) {
        track(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mInitialX = ev.x; mInitialY = ev.y; mLastX = ev.x; mLastY = ev.y
                val child = findTopChildUnder(ev.x.toInt(), ev.y.toInt())
                if (child != null && child === capturedView && viewDragState == STATE_SETTLING) {
                    mScroller.abortAnimation()
                    tryCaptureViewForDrag(child, ev.getPointerId(0))
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (viewDragState == STATE_DRAGGING) {
                    val view = capturedView
                    if (view != null) {
                        val idx = (ev.x - mLastX).toInt()
                        val idy = (ev.y - mLastY).toInt()
                        dragTo(view, view.left + idx, view.top + idy, idx, idy)
                        // Only the part actually moved is taken from the last point.
                        mLastX += idx; mLastY += idy
                    }
                } else {
                    val child = findTopChildUnder(mInitialX.toInt(), mInitialY.toInt())
                    if (child != null && checkTouchSlop(child, ev.x, ev.y)) {
                        tryCaptureViewForDrag(child, ev.getPointerId(0))
                    }
                    mLastX = ev.x; mLastY = ev.y
                }
            }
            MotionEvent.ACTION_UP -> {
                if (viewDragState == STATE_DRAGGING) releaseViewForPointerUp()
                cancel()
            }
            MotionEvent.ACTION_CANCEL -> {
                if (viewDragState == STATE_DRAGGING) dispatchViewReleased(0f, 0f)
                cancel()
            }
        }
    }

    private fun releaseViewForPointerUp() {
        val tracker = mVelocityTracker
        var xvel = 0f
        var yvel = 0f
        if (tracker != null) {
            tracker.computeCurrentVelocity(1000, mMaxVelocity)
            xvel = tracker.xVelocity
            yvel = tracker.yVelocity
        }
        dispatchViewReleased(xvel, yvel)
    }

    private fun dispatchViewReleased(xvel: Float, yvel: Float) {
        val view = capturedView ?: return
        callback.onViewReleased(view, xvel, yvel)
        // A callback that started no settle leaves the view where it is.
        if (viewDragState == STATE_DRAGGING) setDragState(STATE_IDLE)
    }

    private fun dragTo(view: View, left: Int, top: Int, dx: Int, dy: Int) {
        val oldLeft = view.left
        val oldTop = view.top
        var clampedX = left
        var clampedY = top
        if (dx != 0) {
            clampedX = callback.clampViewPositionHorizontal(view, left, dx)
            view.offsetLeftAndRight(clampedX - oldLeft)
        }
        if (dy != 0) {
            clampedY = callback.clampViewPositionVertical(view, top, dy)
            view.offsetTopAndBottom(clampedY - oldTop)
        }
        if (dx != 0 || dy != 0) {
            callback.onViewPositionChanged(view, view.left, view.top, view.left - oldLeft, view.top - oldTop)
        }
    }
}
