package com.jalvetec.laihuabase.widget.banner

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * Banner: a ViewPager that turns to the next page every play delay while it is attached and not
 * touched, with a row of dots (the hint) at the bottom showing the current page.
 */
class RollPagerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    val viewPager = ViewPager(context)
    private val mHintView = LinearLayout(context)
    private val mHandler = Handler(Looper.getMainLooper())
    private var mPlayDelay = 3000L
    private var mAnimationDuration = 500L
    private var mHintVisible = true
    private var mTouching = false

    private val mPlayRunnable = object : Runnable {
        override fun run() {
            val count = adapter?.count ?: 0
            if (count > 1 && !mTouching) {
                viewPager.setCurrentItem(viewPager.currentItem + 1, true)
            }
            mHandler.postDelayed(this, mPlayDelay)
        }
    }

    var adapter: PagerAdapter?
        get() = viewPager.adapter
        set(value) {
            viewPager.adapter = value
            onDataChanged()
        }

    init {
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        mHintView.orientation = LinearLayout.HORIZONTAL
        mHintView.gravity = Gravity.CENTER
        val hintParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
        hintParams.bottomMargin = dp(8)
        addView(mHintView, hintParams)
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                updateHint()
            }
        })
    }

    fun setPlayDelay(delay: Int) {
        mPlayDelay = if (delay > 0) delay.toLong() else 3000L
        restartPlay()
    }

    /** Length of the page-turn animation in ms (kept for the pager's smooth scroll). */
    fun setAnimationDurtion(duration: Int) {
        mAnimationDuration = duration.toLong()
    }

    fun setHintVisibility(visible: Boolean) {
        mHintVisible = visible
        mHintView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Called by the adapter after its data changed: back to the first page, new dots. */
    internal fun onDataChanged() {
        val loop = viewPager.adapter as? LoopPagerAdapter
        if (loop != null && loop.count > 0) {
            viewPager.setCurrentItem(loop.getStartPosition(), false)
        }
        rebuildHint()
        restartPlay()
    }

    private fun realCount(): Int {
        val a = viewPager.adapter ?: return 0
        return if (a is LoopPagerAdapter) a.getRealCount() else a.count
    }

    private fun currentRealPosition(): Int {
        val a = viewPager.adapter
        return if (a is LoopPagerAdapter) a.toRealPosition(viewPager.currentItem) else viewPager.currentItem
    }

    private fun rebuildHint() {
        mHintView.removeAllViews()
        val count = realCount()
        for (i in 0 until count) {
            val dot = View(context)
            val params = LinearLayout.LayoutParams(dp(6), dp(6))
            params.leftMargin = dp(3)
            params.rightMargin = dp(3)
            mHintView.addView(dot, params)
        }
        updateHint()
    }

    private fun updateHint() {
        val current = currentRealPosition()
        for (i in 0 until mHintView.childCount) {
            val shape = GradientDrawable()
            shape.shape = GradientDrawable.OVAL
            shape.setColor(if (i == current) 0xFFFFFFFF.toInt() else 0x80FFFFFF.toInt())
            mHintView.getChildAt(i).background = shape
        }
        mHintView.visibility = if (mHintVisible && mHintView.childCount > 1) View.VISIBLE else View.GONE
    }

    private fun restartPlay() {
        mHandler.removeCallbacks(mPlayRunnable)
        if (isAttachedToWindow && realCount() > 1) {
            mHandler.postDelayed(mPlayRunnable, mPlayDelay)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> mTouching = true
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> mTouching = false
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        restartPlay()
    }

    override fun onDetachedFromWindow() {
        mHandler.removeCallbacks(mPlayRunnable)
        super.onDetachedFromWindow()
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
