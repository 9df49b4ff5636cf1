// Stand-in for SmartRefreshLayout: a layout around one content view. Pulling the content down past
// its top starts a refresh, pushing it up past its bottom starts a load-more; each shows a spinner
// until finishRefresh/finishLoadMore. autoRefresh() starts a refresh from code.
package com.scwang.smart.refresh.layout

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.scwang.smart.refresh.layout.util.SmartUtil

open class SmartRefreshLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), RefreshLayout {

    private enum class State { NONE, PULLING, REFRESHING, LOADING }

    private var state = State.NONE
    private var enableRefresh = true
    private var enableLoadMore = false
    private var loadMoreSetByUser = false
    private var enableAutoLoadMore = true
    private var noMoreData = false
    private var refreshListener: OnRefreshListener? = null
    private var loadMoreListener: OnLoadMoreListener? = null

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val headerHeight = SmartUtil.dp2px(60f)
    private val header = ProgressBar(context).apply { visibility = View.GONE }
    private val footer = ProgressBar(context).apply { visibility = View.GONE }

    private var downY = 0f
    private var dragging = false

    init {
        val size = SmartUtil.dp2px(30f)
        addView(header, LayoutParams(size, size, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = (headerHeight - size) / 2
        })
        addView(footer, LayoutParams(size, size, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            bottomMargin = (headerHeight - size) / 2
        })
    }

    /** The wrapped content: the first child that is not the spinner. */
    private val content: View?
        get() {
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child !== header && child !== footer) return child
            }
            return null
        }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Spinners above the content.
        header.bringToFront()
        footer.bringToFront()
    }

    override fun setEnableRefresh(enabled: Boolean): RefreshLayout {
        enableRefresh = enabled
        return this
    }

    override fun setEnableLoadMore(enabled: Boolean): RefreshLayout {
        enableLoadMore = enabled
        loadMoreSetByUser = true
        return this
    }

    override fun setOnRefreshListener(listener: OnRefreshListener?): RefreshLayout {
        refreshListener = listener
        return this
    }

    /** Setting a load-more listener turns load-more on unless the app set it itself. */
    override fun setOnLoadMoreListener(listener: OnLoadMoreListener?): RefreshLayout {
        loadMoreListener = listener
        // Passing null turns load-more back off here unless the app set it. SmartRefreshLayout
        // itself only turns load-more on from this call.
        if (!loadMoreSetByUser) enableLoadMore = listener != null
        return this
    }

    override fun setOnRefreshLoadMoreListener(listener: OnRefreshLoadMoreListener?): RefreshLayout {
        refreshListener = listener
        return setOnLoadMoreListener(listener)
    }

    override fun autoRefresh(): Boolean {
        if (!enableRefresh || state != State.NONE) return false
        state = State.PULLING
        post {
            if (state == State.PULLING) startRefresh()
        }
        return true
    }

    private fun startRefresh() {
        state = State.REFRESHING
        noMoreData = false
        content?.translationY = headerHeight.toFloat()
        header.visibility = View.VISIBLE
        refreshListener?.onRefresh(this)
    }

    private fun startLoadMore() {
        state = State.LOADING
        footer.visibility = View.VISIBLE
        content?.translationY = -headerHeight.toFloat()
        loadMoreListener?.onLoadMore(this)
    }

    private fun reset() {
        state = State.NONE
        header.visibility = View.GONE
        footer.visibility = View.GONE
        content?.animate()?.translationY(0f)?.setDuration(200)?.start()
    }

    override fun finishRefresh(): RefreshLayout = finishRefresh(0)

    /**
     * The header hides after exactly the given delay. SmartRefreshLayout's finishRefresh() keeps
     * the header up for a short minimum time after the refresh opened.
     */
    override fun finishRefresh(delayed: Int): RefreshLayout {
        postDelayed({ if (state == State.REFRESHING) reset() }, delayed.toLong().coerceAtLeast(0))
        return this
    }

    override fun finishLoadMore(): RefreshLayout = finishLoadMore(0)

    /**
     * The success flag is ignored in this stub, while SmartRefreshLayout hands it to the footer to
     * show a finished or failed state.
     */
    override fun finishLoadMore(success: Boolean): RefreshLayout = finishLoadMore(0)

    override fun finishLoadMore(delayed: Int): RefreshLayout {
        postDelayed({ if (state == State.LOADING) reset() }, delayed.toLong().coerceAtLeast(0))
        return this
    }

    override fun finishLoadMore(delayed: Int, success: Boolean, noMoreData: Boolean): RefreshLayout {
        this.noMoreData = noMoreData
        return finishLoadMore(delayed)
    }

    override fun finishLoadMoreWithNoMoreData(): RefreshLayout = finishLoadMore(0, true, true)

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val view = content ?: return super.dispatchTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = ev.y - downY
                if (!dragging && state == State.NONE && enableRefresh && dy > touchSlop && !view.canScrollVertically(-1)) {
                    dragging = true
                    state = State.PULLING
                    // The content stops getting this gesture.
                    val cancel = MotionEvent.obtain(ev)
                    cancel.action = MotionEvent.ACTION_CANCEL
                    super.dispatchTouchEvent(cancel)
                    cancel.recycle()
                }
                if (dragging) {
                    view.translationY = ((dy - touchSlop) * 0.5f).coerceAtLeast(0f)
                    header.visibility = if (view.translationY > 0) View.VISIBLE else View.GONE
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    dragging = false
                    if (ev.actionMasked == MotionEvent.ACTION_UP && view.translationY >= headerHeight) {
                        startRefresh()
                    } else {
                        reset()
                    }
                    return true
                }
                val dy = ev.y - downY
                val handled = super.dispatchTouchEvent(ev)
                // A push up at the end of the content loads more.
                if (ev.actionMasked == MotionEvent.ACTION_UP && dy < -touchSlop && enableLoadMore && enableAutoLoadMore &&
                    !noMoreData && state == State.NONE && !view.canScrollVertically(1)
                ) {
                    startLoadMore()
                }
                return handled
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
