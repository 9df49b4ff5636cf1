/*
 * Draws a vertically scrolling list of subtitle lines and keeps one of them, the current index,
 * aligned at a fixed y position (mStartOffsetY), with a highlight band and a play or edit icon
 * beside it. setDataset lays out each line once into a StaticLayout and stores its cumulative
 * bottom offset. setCurrIndex, setCurrTime and onLayout turn an index into a canvas translation
 * mTranslateY, which a ValueAnimator moves and onDraw applies. Drags change mTranslateY directly,
 * taps pick an item from the touch y, and each finished scroll recomputes the index from the
 * translation and reports index and start time to the registered callbacks. For non-VIP users an
 * extra tips entry is appended; entries flagged as VIP tips are drawn in red, never highlighted,
 * suppress index and time callbacks, and route taps to the VIP callback.
 */
package com.jalvetec.video.subtitle.widgets

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator

import com.jalvetec.business.data.dao.VIPMgr
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.base.LhBitmapManager
import com.jalvetec.laihuabase.creative.utils.getTextTotalHeight
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.model.SubtitleItemData
import com.jalvetec.laihuabase.model.SubtitleItemWrap
import com.jalvetec.video.R
import com.jalvetec.xlog.JalvetecLogger

/**
 * Button types passed to setDataset; reloadButton maps each one to its icon.
 */
const val BTN_TYPE_PLAY = 1
const val BTN_TYPE_EDIT = 2

/**
 * Only the two-argument XML constructor exists. The gesture detector and button bitmap are
 * prepared in init, so they are ready before any draw or setDataset call.
 */
class SubtitleScrollView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val TAG = javaClass.simpleName

    private val mTextPaint = TextPaint()
    private val mBgPaint = Paint()
    /**
     * Current item. setCurrTime and taps set it directly, while drags and the end of every scroll
     * animation recompute it from mTranslateY.
     */
    private var mCurrIndex = 0
    private var mCanvasMatrix = Matrix()
    private var mBtnMatrix = Matrix()
    private var mBtnRectF = RectF()
    /**
     * View y where the current entry's cumulative offsetY is placed; the translation for item i is
     * mStartOffsetY - offsetY(i).
     */
    private var mStartOffsetY = 0f
    /**
     * Once setStartOffsetY has been called, onLayout neither recomputes mStartOffsetY nor scrolls
     * back to item 0.
     */
    private var mIsFromOut = false
    /**
     * Only one scroll animation exists at a time. While it runs, drawSubtitle hides the highlight
     * and button, and setCurrTime does not start another.
     */
    private var mScrollAnimator: ValueAnimator? = null
    private var mTimeChangeCallback: ((Long, Boolean)->Unit)? = null
    private var mSubtitleIndexCallback: ((Int, Boolean)->Unit)? = null
    /**
     * mSubtitleClickCallback fires only for a tap on the item that is already current, while
     * mSubtitleClickCallbackFromEdit fires for every tap on a non-VIP item before any scroll. Both
     * receive the index and whether the tap fell in the button zone.
     */
    private var mSubtitleClickCallback: ((Int, Boolean)->Unit)? = null
    private var mSubtitleClickCallbackFromEdit: ((Int, Boolean)->Unit)? = null
    private var mVIPClickCallback: (()->Unit)? = null

    private var mIsDrawBtn = true
    private var misDrawHighLightBg = true

    private val BTN_PADDING = ViewUtils.dip2px(15f)

    private val HIGHTLINE_PADDING = ViewUtils.dip2px(4f)
    /**
     * Rebuilt during each draw from the current item's position in content coordinates, before
     * mTranslateY applies. It keeps its last value between frames.
     */
    private var mHighLineRectF = RectF()

    private val mDataSet = ArrayList<SubtitleItemWrap>()

    private val TEXT_SPACE_HEIGHT = ViewUtils.dip2px(12f)
    private val TEXT_FONT_SIZE = ViewUtils.dip2px(14f).toFloat()
    /**
     * Current and normal colours share one value, so the current line stands out only through the
     * highlight band and button.
     */
    private val TEXT_NORMAL_COLOR = Color.parseColor("#000000")
    private val TEXT_CURR_COLOR = Color.parseColor("#000000")
    private val TEXT_VIP_COLOR = Color.parseColor("#d20000")

    // 1: play button, 2: edit button
    private var mButtonType = BTN_TYPE_PLAY
    private val BTN_WIDTH = ViewUtils.dip2px(15f)
    private val BTN_HEIGHT = ViewUtils.dip2px(17f)

    private val mGestureDetector: GestureDetector

    init {
        mTextPaint.apply {
            textSize = TEXT_FONT_SIZE
            color = TEXT_CURR_COLOR
            isAntiAlias = true
        }
        mBgPaint.color = Color.parseColor("#FAEDFF")

        // Loads mRightBtnImg before anything can draw or measure with it.
        reloadButton()

        val gestureListener = GestureListener()
        mGestureDetector = GestureDetector(context, gestureListener)
    }

    //speed = (e-s)/duration
    private fun startScroll(start: Float, end: Float, duration: Long, isFromUser: Boolean) {
        JalvetecLogger.t(TAG).d("startScroll start $start  end $end")
        // Listeners are removed before cancel because Android calls onAnimationEnd on cancel.
        // Without this, the replaced animation would snap the index and notify callbacks midway.
        mScrollAnimator?.removeAllListeners()
        mScrollAnimator?.cancel()

        mScrollAnimator = ValueAnimator.ofFloat(start, end).apply {
            addUpdateListener {
                mTranslateY = it.animatedValue as Float
                invalidate()
            }
        }
        mScrollAnimator?.addListener(object : Animator.AnimatorListener {

            override fun onAnimationRepeat(animation: Animator) {
            }

            // The reported index comes from where the list actually stopped, not from the
            // requested index. A cancel from onDown also lands here, since this listener is still
            // attached.
            override fun onAnimationEnd(animation: Animator) {
                mCurrIndex = getIndexFromOffset(mTranslateY)
                notifyIndexChange(isFromUser)
                notifyTimeChange(isFromUser)
                invalidate()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
        mScrollAnimator?.duration = duration
        mScrollAnimator?.interpolator = LinearInterpolator()
        mScrollAnimator?.start()
    }

    /**
     * Both notify methods stay silent while the current item is a VIP tips entry. They assume
     * mDataSet is non-empty and mCurrIndex is in range.
     */
    private fun notifyIndexChange(isFromUser: Boolean) {
        if (!isVIPItem(mCurrIndex)) {
            mSubtitleIndexCallback?.invoke(mCurrIndex, isFromUser)
        }
    }

    private fun notifyTimeChange(isFromUser: Boolean) {
        if (!isVIPItem(mCurrIndex)) {
            // Reports the item's start time, so landing anywhere on an item seeks to its
            // beginning.
            var currTime = mDataSet[mCurrIndex].data.getStartTime()
            mTimeChangeCallback?.invoke(currTime, isFromUser)
        }
    }

    private fun isVIPItem(index: Int): Boolean {
        return mDataSet[index].data.isVipTips()
    }

    fun setTimeChangeCallback(callback: (Long, Boolean)->Unit) {
        mTimeChangeCallback = callback
    }

    fun setIndexChangeCallback(callback: (Int, Boolean)->Unit) {
        mSubtitleIndexCallback = callback
    }

    fun setSubtitleClickCallback(callback: (Int, Boolean)->Unit) {
        mSubtitleClickCallback = callback
    }

    fun setSubtitleClickCallbackFromEdit(callback: (Int, Boolean)->Unit) {
        mSubtitleClickCallbackFromEdit = callback
    }

    fun setVIPClickCallback(callback: ()->Unit) {
        mVIPClickCallback = callback
    }

    fun setIsDrawBtn(draw: Boolean) {
        mIsDrawBtn = draw
        invalidate()
    }

    fun setIsDrawHighlightBg(draw: Boolean) {
        misDrawHighLightBg = draw
        invalidate()
    }

    fun getCurrIndex(): Int {
        return mCurrIndex
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        JalvetecLogger.t(TAG).d("onSizeChange $width $height")
        // A zero-size layout gives no centre to align to, so it is skipped.
        if (width == 0 || height == 0) return
        if (mIsFromOut) return
        //设置字幕Y轴初始位置(中心轴)
        mStartOffsetY = height / 2f + TEXT_SPACE_HEIGHT
        JalvetecLogger.t(TAG).d("mStartOffsetY $mStartOffsetY")
        // Runs on every layout pass, so each relayout scrolls back to item 0 unless an offset was
        // supplied from outside.
        setCurrIndex(0)
    }

    /**
     * Takes effect over the centre default only if called before layout; it does not scroll by
     * itself.
     */
    fun setStartOffsetY(offsetY: Float) {
        mStartOffsetY = offsetY
        mIsFromOut = true
    }

    private var mTranslateY = 0f

    /**
     * Sets only the translation. It neither invalidates nor cancels a running scroll, whose next
     * frame would overwrite it.
     */
    fun reset() {
        mTranslateY = 0f
    }

    /**
     * Rebuilds every entry from a copy of datas. Layout widths come from the current view width,
     * and the method neither scrolls nor invalidates.
     */
    fun setDataset(datas: ArrayList<SubtitleItemData>, btnType: Int) {
        mDataSet.clear()
        mButtonType = btnType
        reloadButton()
        var mutableData = ArrayList<SubtitleItemData>()
        mutableData.addAll(datas)

        //如果不是vip，集合最后加上vip数据
        if (!VIPMgr.instance.isVideoVip(AccountUtils.getUserId())) {
            // The tips entry is recognised by startTime -1, so data that already contains one gets
            // no second copy.
            val find = mutableData.find { it.startTime == -1f }
            if (find == null) {
                mutableData.add(SubtitleItemData(-1f, -1f, getS(R.string.subtitle_vip_tips)))
            }
        }

        var offsetY = 0f
        mutableData.forEachIndexed { index, subtitleItemData ->
            var textWidth = width - (2 * BTN_PADDING + mRightBtnImg.width) - ValueOf.Subtitle.PADDING_WIDTH * 2
            // Ellipsizing cuts the text to fit one line of that width, so every StaticLayout holds
            // a single line.
            val newContent = TextUtils.ellipsize(subtitleItemData.text, mTextPaint, textWidth.toFloat(), TextUtils.TruncateAt.END).toString()
            var staticLayout = StaticLayout(newContent, mTextPaint,
                    textWidth, Layout.Alignment.ALIGN_CENTER, 1f, 1f, true)
            var textHeight = staticLayout.height
            // Each entry stores the cumulative end of its own text plus spacing. Example: heights
            // 50 and 60 with spacing 36 give 86 and 182.
            offsetY += textHeight + TEXT_SPACE_HEIGHT
            JalvetecLogger.t(TAG).d("index text $index offsetY $offsetY $textHeight")
            val item = SubtitleItemWrap(subtitleItemData, staticLayout, offsetY, staticLayout.getTextTotalHeight())
            mDataSet.add(item)
        }
        // Keeps the previous index while it is still valid; an empty list leaves it at 0.
        if (mCurrIndex >= mDataSet.size) mCurrIndex = maxOf(mDataSet.size - 1, 0)
    }

    fun getTextHeight(): Int {
        // Throws if no data has been set.
        return mDataSet[0].textHeight
    }

    private fun reloadButton() {
        val mRes = when (mButtonType) {
            BTN_TYPE_PLAY -> R.drawable.icon_subtitle_play
            BTN_TYPE_EDIT -> R.drawable.icon_subtitle_edit
            else -> 0
        }
        // The bitmap is requested at 15 by 17 dp; later padding and placement maths use its actual
        // width and height.
        mRightBtnImg = LhBitmapManager.getBitmap(this.context!!, mRes, BTN_WIDTH, BTN_HEIGHT)
        val left = (width - mRightBtnImg.width).toFloat() - ViewUtils.dip2px(10f)
        val top = 0f
        val right = width.toFloat()
        val bottom = mRightBtnImg.height.toFloat()
        mBtnRectF.set(left, top, right, bottom)
    }

    /**
     * Animates for 200 ms from the current translation so that item index reaches mStartOffsetY.
     * mCurrIndex itself changes only when the animation ends, and index must be within mDataSet.
     */
    fun setCurrIndex(index: Int, isFromUser: Boolean = false) {
        if (mDataSet.isEmpty()) return

        val scrollIndex = index
        val currOffset = -(mDataSet[scrollIndex].offsetY - mStartOffsetY)

        JalvetecLogger.t(TAG).d("scrollIndex ${scrollIndex}  curr $mCurrIndex transY $mTranslateY to $currOffset")
        //重新设置索引
        startScroll(mTranslateY, currOffset, 200, isFromUser)
    }

    //通过传入currTime设置index 和 startScroll索引
    fun setCurrTime(time: Long) {
        // Takes the first item whose inclusive start-to-end range holds time; if none matches,
        // mCurrIndex is kept.
        val size = mDataSet.size
        for (i in 0 until size) {
            val subDataSet = mDataSet[i]
            val startTime = subDataSet.data.getStartTime()
            val endTime = subDataSet.data.getEndTime()
            if (startTime <= time && endTime >= time) {
                mCurrIndex = i
                break
            }
        }
        if (mDataSet.isEmpty()) return
        val currOffset = -(mDataSet[mCurrIndex].offsetY - mStartOffsetY)
        JalvetecLogger.t(TAG).d("setCurrTime time $time curr $mCurrIndex ty = $mTranslateY offset $currOffset")
        // A running scroll, such as one started by a tap, is not interrupted. The index is still
        // updated, and a later call re-aligns once that scroll has ended.
        val isRunning = mScrollAnimator?.isRunning ?: false
        if (mTranslateY != currOffset && !isRunning) {
            startScroll(mTranslateY, currOffset, 300, false)
        }
    }

    /**
     * Running y in content coordinates while drawing; it is reset at the start of every draw.
     */
    private var offsetY = 0

    private fun drawSubtitle(canvas: Canvas?) {
        canvas?.let {
            val bgColor = Color.WHITE
            it.drawColor(bgColor)

            //canvas移动位置
            offsetY = 0;
            mCanvasMatrix.setTranslate(0f, mTranslateY)
            // Translating the canvas once lets every entry be drawn at its content position.
            it.concat(mCanvasMatrix)
            val xPadding = (mRightBtnImg.width + BTN_PADDING).toFloat()

            mDataSet.forEachIndexed { index, wrap ->
                var isCurr = false
                if (index == mCurrIndex) {
                    // The layouts draw with mTextPaint, so setting its colour here changes how the
                    // following staticLayout.draw renders.
                    mTextPaint.color = TEXT_CURR_COLOR
                    isCurr = true
                } else {
                    mTextPaint.color = TEXT_NORMAL_COLOR
                }
                // VIP tips entries override both colour and current state, so they are never
                // highlighted, even as mCurrIndex.
                if (wrap.data.isVipTips()) {
                    mTextPaint.color = TEXT_VIP_COLOR
                    isCurr = false
                }
                val staticLayout = wrap.staticLayout
                val textTotalHeight = staticLayout.getTextTotalHeight()
                if (isCurr) {
                    //背景高亮Rect
                    mHighLineRectF = RectF(0f, offsetY.toFloat() - HIGHTLINE_PADDING, width.toFloat(), offsetY.toFloat() + textTotalHeight + HIGHTLINE_PADDING)
                }

                // Highlight and button appear only once a scroll animation exists and has stopped,
                // so nothing is highlighted before the first scroll, and both vanish while
                // scrolling.
                mScrollAnimator?.let { animator ->
                    if (!animator.isRunning && isCurr) {
                        //绘制背景
                        if (misDrawHighLightBg) it.drawRect(mHighLineRectF, mBgPaint)
                        //绘制按钮
                        if (mIsDrawBtn) {
                            val left: Float = (width - mRightBtnImg.width).toFloat() - ViewUtils.dip2px(10f)
                            // Centres the icon vertically on the highlight band, 10 dp in from the
                            // right edge.
                            val top: Float = mHighLineRectF.top + (mHighLineRectF.height() - mRightBtnImg.height) / 2f
                            mBtnMatrix.setTranslate(left, top)
                            it.drawBitmap(mRightBtnImg, mBtnMatrix, null)
                        }
                    }
                }

                //绘制文字
                it.save()
                // xPadding shifts text right by the button width plus padding; save and restore
                // keep per-entry translations from accumulating.
                it.translate(xPadding, offsetY.toFloat())
                offsetY += textTotalHeight + TEXT_SPACE_HEIGHT
                staticLayout.draw(it)
                it.restore()
            }
        }
    }

    /**
     * Maps a translation back to an item. The distance equals offsetY(i) when item i is aligned,
     * and between two entries the nearer one by midpoint wins. Example: offsets 86 and 182 have
     * midpoint 134, so distance 120 gives 0 and 150 gives 1. Past the last entry it returns the
     * last index, and an empty list gives 0.
     */
    private fun getIndexFromOffset(offsetY: Float): Int {
        val distance = Math.abs(offsetY - mStartOffsetY)
        mDataSet.forEachIndexed { index, wrap ->
            if (distance <= wrap.offsetY) {
                return index
            }
            if (index + 1 >= mDataSet.size) {
                return mDataSet.size - 1
            } else {
                val wrapNext = mDataSet[index + 1]
                if (distance >= wrap.offsetY && distance < wrapNext.offsetY) {
                    val middleY = (wrap.offsetY + wrapNext.offsetY) / 2
                    JalvetecLogger.t(TAG).d("middleY $middleY")
                    return if (distance < middleY) index else index + 1
                }
            }
        }
        return 0
    }


    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (width == 0 || height == 0) {
            return
        }
        drawSubtitle(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // GestureDetector reports ACTION_UP as unconsumed unless a tap or fling handler returns
        // true, and this listener's never do, so each release re-aligns to mCurrIndex.
        val isConsume = mGestureDetector.onTouchEvent(event)
        if (!isConsume) {
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    //调整位置，居中
                    setCurrIndex(mCurrIndex)
                }
            }
        }
        // Always returns true so the view keeps receiving the whole gesture.
        return true
    }

    /**
     * Returns a copy in content coordinates, without the scroll translation applied.
     */
    fun getHightLineBounds(): RectF {
        return RectF(mHighLineRectF)
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onDown(e: MotionEvent?): Boolean {
            // Stops any scroll under the finger. The cancel still runs onAnimationEnd, which snaps
            // to the nearest item and reports it.
            mScrollAnimator?.cancel()
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (mDataSet.isEmpty()) {
                return false
            }
            e.let {
                // Converts touch y into content coordinates, the same space as each entry's
                // offsetY.
                val rangeY = (it.y - mTranslateY)
                var index = 0
                run {
                    mDataSet.forEachIndexed { i, wrap ->
                        if (rangeY <= wrap.offsetY) {
                            // Item 0 spans content y from 0 to its offsetY.
                            index = 0
                            return@run
                        }
                        if (i + 1 >= mDataSet.size) {
                            index = mDataSet.size - 1
                            return@run
                        } else {
                            val wrapNext = mDataSet[i + 1]
                            if (rangeY >= wrap.offsetY && rangeY < wrapNext.offsetY) {
                                // rangeY lies in item i + 1, drawn from wrap.offsetY to wrapNext.offsetY.
                                index = i + 1
                                return@run
                            }
                        }
                    }
                }

                JalvetecLogger.t(TAG).d("点击$index")
                if (!isVIPItem(index)) {
                    //判断点击按钮
                    val left: Float = (width - mRightBtnImg.width).toFloat() - ViewUtils.dip2px(30f)
                    //点击按钮从编辑器进入
                    val isClickBtn = it.x >= left
                    mSubtitleClickCallbackFromEdit?.invoke(index, isClickBtn)
                    //如果不是当前播放的index,先跳转
                    if (index != mCurrIndex) {
                        // Tapping another item scrolls to it with isFromUser true, without firing
                        // mSubtitleClickCallback.
                        mCurrIndex = index
                        setCurrIndex(mCurrIndex, true)
                    } else {
                        mSubtitleClickCallback?.invoke(index, isClickBtn)
                    }
                } else {
                    mVIPClickCallback?.invoke()
                }
            }

            // Returning false leaves ACTION_UP unconsumed, so onTouchEvent also calls
            // setCurrIndex(mCurrIndex). That replaces this tap's scroll with one toward the same
            // item, flagged as not from the user.
            return false
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            if (mDataSet.isEmpty()) {
                return super.onScroll(e1, e2, distanceX, distanceY)
            }
            // distanceY is the previous y minus the current y, so subtracting it moves content
            // with the finger.
            val translateY = (mTranslateY - distanceY)

            val lastWrap = mDataSet.last()
            // Translations are limited to the range from mStartOffsetY - last.offsetY, which
            // aligns the last entry, up to mStartOffsetY. A move past either end is dropped whole,
            // not clipped.
            if (translateY > mStartOffsetY) {
                return super.onScroll(e1, e2, distanceX, distanceY)
            }
            if (translateY < -(lastWrap.offsetY - mStartOffsetY)) {
                return super.onScroll(e1, e2, distanceX, distanceY)
            }

            mTranslateY = translateY
            // During a drag the index and time follow every move, reported as from the user, with
            // time notified before index.
            mCurrIndex = getIndexFromOffset(mTranslateY)
            JalvetecLogger.t(TAG).d("onScroll $mTranslateY")
            notifyTimeChange(true)
            notifyIndexChange(true)
            invalidate()
            return true
        }

    }

    /**
     * Assigned by reloadButton during init.
     */
    private lateinit var mRightBtnImg: Bitmap

    fun release() {
    }
}
