/*
 * Hosts a bottom drawer whose second child is a comment panel. The panel slides vertically between
 * two positions: closed, where it sits just below the layout, and open, where it is flush with the
 * bottom edge. It moves either through toggleState or by dragging through ViewDragHelper, which
 * captures only the panel and clamps it to that range. The vertical drag range is zero unless the
 * comment list inside is scrolled to its top and dy is downward. computeScroll advances the slide
 * animation frame by frame. onLayout places the panel from state, so a relayout does not undo its
 * position.
 */
package com.jalvetec.video.find.comment

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.laihuabase.drag.ViewDragHelper
import com.jalvetec.video.R
import com.jalvetec.xlog.JalvetecLogger

import kotlin.math.max
import kotlin.math.min

class DrawerCommentLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    companion object {
        private const val TAG = "EditDrawerLayout"
    }

    /**
     * Taken as the child at index 1, so the inflated XML must supply at least two children.
     */
    lateinit var commentView:View
    /**
     * Invoked from the drag callback when the panel is found resting with its top equal to height.
     */
    var dismissListener:(()->Unit)? = null

    private val viewDragHelperCallBack = ViewDragHelperCallBack()
    /**
     * Lazy, so the helper is only created on the first touch or slide.
     */
    private val viewDragHelper: ViewDragHelper by lazy {
        ViewDragHelper.create(this, 1.0f, viewDragHelperCallBack)
    }
    val thresholdDistance = dip2px(50f)
    /**
     * Holds the target position: openDrawer and closeDrawer set it as soon as a slide starts, and
     * onLayout reads it.
     */
    var state = State.CLOSE

    enum class State {
        OPEN,CLOSE
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        JalvetecLogger.d("onFinishInflate")
        commentView = getChildAt(1)
    }

    fun toggleState() {
        if (state == State.CLOSE) {
            openDrawer()
        } else {
            closeDrawer()
        }
    }

    private fun openDrawer() {
        // Open target example: with height 1000 and a panel 600 tall, the panel's top slides to
        // 400.
        viewDragHelper.smoothSlideViewTo(commentView, 0, height - commentView.measuredHeight)
        state = State.OPEN
        // The redraw triggers computeScroll, which keeps the slide moving.
        invalidate()
    }

    private fun closeDrawer() {
        viewDragHelper.smoothSlideViewTo(commentView, 0, height)
        state = State.CLOSE
        invalidate()
    }

    override fun computeScroll() {
        super.computeScroll()
        // Keeps redrawing while the helper reports that the slide is still in progress.
        if (viewDragHelper.continueSettling(true)) {
            invalidate()
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val onInterceptTouchEvent = viewDragHelper.shouldInterceptTouchEvent(ev)
        JalvetecLogger.d("onInterceptTouchEvent drawer Intercept = $onInterceptTouchEvent")
        return onInterceptTouchEvent
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        JalvetecLogger.d("onTouchEvent drawer")
        viewDragHelper.processTouchEvent(event)
        // Returning true keeps the rest of the gesture coming to this view.
        return true
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, left, top, right, bottom)
        JalvetecLogger.d("onFinishInflate onLayout")
        JalvetecLogger.t(TAG)
        // onFinishInflate only runs for XML inflation, so commentView may still be unset here.
        if (this::commentView.isInitialized) {
            JalvetecLogger.d("height = $height menuHeight = ${commentView.measuredHeight}")
            if (state == State.OPEN) {
                val commentTop = measuredHeight - commentView.measuredHeight
                commentView.layout(0, commentTop, commentView.measuredWidth, measuredHeight)
            } else {
                // Closed example: with measuredHeight 1000 and a panel 600 tall, the panel spans
                // 1000 to 1600, fully out of view.
                commentView.layout(0, measuredHeight, commentView.measuredWidth, measuredHeight + commentView.measuredHeight)
            }
        }
    }

    fun setOnDismissListener(listener: (() -> Unit)?) {
        dismissListener = listener
    }

    private inner class ViewDragHelperCallBack : ViewDragHelper.Callback() {

        override fun tryCaptureView(child: View, pointerId: Int): Boolean {
            //拖拽child
            return child == commentView
        }

        override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
            //竖直处理
            JalvetecLogger.t(TAG)
            JalvetecLogger.d("clampViewPositionVertical top = $top dy = $dy")
            // Clamp example: with height 1000 and a panel 600 tall, top 300 becomes 400 and top
            // 1200 becomes 1000.
            return min(max(height - commentView.measuredHeight, top), height)
        }

        /**
         * Returning 0 keeps the panel pinned to the left edge.
         */
        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
            //水平处理
            return 0
        }

        override fun onViewDragStateChanged(mState: Int) {
            super.onViewDragStateChanged(mState)
            JalvetecLogger.t(TAG)
            JalvetecLogger.d("onViewDragStateChanged state = $mState")
            when(mState) {
                // drag has come to rest
                0 -> {
                    // Snap example: with height 1000 and a panel 600 tall, 600*2/3 is 400, so the
                    // line is 600. A top of 650 closes and a top of 550 opens.
                    if (commentView.top > height - commentView.measuredHeight * 2/3) {
                        closeDrawer()
                    } else {
                        openDrawer()
                    }
                    // This reads the panel's current top, not the snap target just requested, so
                    // state and dismiss change only when the panel already rests at an end.
                    if (commentView.top == height) {
                        this@DrawerCommentLayout.state = State.CLOSE
                        dismissListener?.invoke()
                    } else if (commentView.top == height - commentView.measuredHeight){
                        this@DrawerCommentLayout.state = State.OPEN
                    }
                }
            }
        }

        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            super.onViewPositionChanged(changedView, left, top, dx, dy)
            JalvetecLogger.t(TAG)
            JalvetecLogger.d("onViewPositionChanged top = $top")
        }

        override fun getViewVerticalDragRange(child: View): Int {
            // The range is the panel's current top, which is nonzero whenever the panel is below
            // the layout's top edge.
            return child.top
        }
        override fun getViewVerticalDragRange(child: View, y: Int, dy: Int): Int {
            // Reports no vertical range unless the comment list is at its first item, idle, and
            // the move is downward.
            return if (checkRecyclerIsTop(dy)) child.top else 0
        }

        /**
         * Gives false for other layout managers or when rv_comment_list is absent.
         */
        fun checkRecyclerIsTop(dy: Int): Boolean {
            val rv = tryFindRecyclerView(commentView)
            rv?.apply {
                // GridLayoutManager extends LinearLayoutManager, so grid lists also pass this
                // check.
                val lm = layoutManager
                if (lm is LinearLayoutManager) {
                    //LinearLayoutManager
                    val first = lm.findFirstVisibleItemPosition()
                    //第一个可见条目是 0
                    //并且滑动状态是静止状态
                    //并且向下滑动
                    if (first == 0 &&
                            scrollState == RecyclerView.SCROLL_STATE_IDLE && dy > 0) {
                        return true
                    }
                }
            }

            return false
        }

        fun tryFindRecyclerView(parent: View): RecyclerView? {
            // findViewById also matches commentView itself if it carries this id.
            return parent.findViewById(R.id.rv_comment_list)
        }

    }
}
