/*
 * Shows one subtitle from a fixed-resolution template inside this view and lets the user move it
 * vertically or resize it by touch. onSizeChanged builds a fit-and-center matrix from template
 * space to view pixels. onDraw applies that matrix, clips to the template rectangle and renders
 * the SubtitleDrawable under the text matrix, then draws a drag icon below the text's right edge.
 * Single-finger events go to a GestureDetector: its onDown decides whether the text band or the
 * icon was hit, and its onScroll then moves or resizes the text. Two-finger events go to a
 * ScaleGestureDetector. Resizing turns the requested box into a font size, which is written to
 * SubtitleStyleMgr and to the drawable.
 */
package com.jalvetec.video.subtitle.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.MatrixUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.base.LhBitmapManager
import com.jalvetec.laihuabase.creative.drawable.SubtitleDrawable
import com.jalvetec.laihuabase.creative.utils.getTextTotalHeight
import com.jalvetec.laihuabase.model.Font
import com.jalvetec.laihuabase.model.Subtitle
import com.jalvetec.laihuabase.utils.SubtitleStyleMgr
import com.jalvetec.video.R
import com.jalvetec.xlog.JalvetecLogger
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt

class SubtitleWidget(context: Context?, attrs: AttributeSet?) : View(context, attrs) {

    private var mSubtitleData: Subtitle? = null
    private lateinit var mOnTextTouchCallback: ((Boolean) -> Unit)
    private var mOnTextSizeChangeCallback: ((Float) -> Unit)? = null
    private var mIsTouchText = false
    private var mFont: Font? = null
    private var mSubtitleDrawable: SubtitleDrawable? = null
    /**
     * Text offset in template space, shared by drawing and hit testing and kept in step with the
     * subtitle's own matrix during drags.
     */
    private var mTextMatrix = Matrix()
    /**
     * Placement of the drag icon; onDraw rebuilds it from mTextMatrix whenever the icon is drawn,
     * so icon hit tests see the position from the last drawn frame.
     */
    private var mDragMatrix = Matrix()
    /**
     * Maps template coordinates to view pixels; it stays identity until the first onSizeChanged
     * with a non-empty size.
     */
    private var innerMatrix = Matrix()
    private val mDebugPaint = Paint()
    private val mGestureDetector: GestureDetector
    private val mScaleDetector: ScaleGestureDetector
    /**
     * Template-space rectangle from 0,0 to the template width and height once laid out; it serves
     * as the clip and as the height for scroll limits.
     */
    private var viewBounds: RectF
    private var mShowDragIcon = true
    private var mDragIconBitmap: Bitmap? = null
    private var mDragIconRectF = RectF()
    private var mIsTouchDrag = false
    /**
     * Finger-to-text-center distance at the first icon scroll of a gesture; 0 means not captured
     * yet, and ACTION_UP resets it.
     */
    private var mInitDistance = 0f
    private var mIsMultiFinger = false
    /**
     * Last scale factor accepted by onScale; because it starts at 0, the first delta equals the
     * factor itself.
     */
    private var mLastScale = 0f
    private var mLastTextSize = 0f
    //两次ACTION_DOWN是否有缩放文字操作
    private var mIsScaled = false

    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent?): Boolean {
            mIsTouchText = false
            e?.apply {
                // The hit tests run on every down, so each gesture decides anew between dragging
                // the text and resizing through the icon.
                mIsTouchText = isTouchInText(x, y)
                mIsTouchDrag = isTouchInDragIcon(x, y)
                mIsMultiFinger = pointerCount > 1
                JalvetecLogger.d("touchText $mIsTouchText touch drag $mIsTouchDrag isMulti $mIsMultiFinger")
                if(mIsTouchText && ::mOnTextTouchCallback.isInitialized) mOnTextTouchCallback(true)
            }
            return super.onDown(e)
        }

        override fun onScroll(startEvent: MotionEvent, touchEvent: MotionEvent,
                              distanceX: Float, distanceY: Float): Boolean {
            mSubtitleDrawable?.apply {
                if (mIsTouchText){
                    mSubtitleData?.apply {
                        // distanceY is the previous y minus the current y, so a value of zero or
                        // more means the finger moved up.
                        val isScrollUp = distanceY >= 0
                        val textBounds = textBounds
                        val textMatrix = Matrix(matrix)
                        val points = FloatArray(8)
                        // The move is tried on a copy first, so the limits are checked against the
                        // translated corners before anything is committed.
                        textMatrix.postTranslate(0f, -distanceY)
                        MatrixUtils.getVertexPoints(points, textMatrix, textBounds)
                        val top = points[5]
                        val bottom = points[7]//移动后字幕的顶部和底部y
                        val topLimit = viewBounds.height() + textBounds.height() - getSingleLineHeight()
                        val bottomLimit = getSingleLineHeight()
                        JalvetecLogger.d("scroll top $top bottom $bottom topLimit $bottomLimit bottomLimit $topLimit isScrollUp $isScrollUp")
                        //向上滑动
                        if (isScrollUp) {
                            if (bottom <= bottomLimit) return true
                        } else if (top >= topLimit) {
                            return false
                        }
                        JalvetecLogger.d("update subtitle Y ${outward.y}")
                        // The stored y, the subtitle matrix and both view matrices move by the
                        // same amount, so data, drawing and hit tests stay aligned.
                        outward.y = top
                        matrix.postTranslate(0f, -distanceY)
                        mTextMatrix.postTranslate(0f, -distanceY)
                        mDragMatrix.postTranslate(0f, -distanceY)
                        invalidate()
                    }
                }else if(mIsTouchDrag) {
                    mSubtitleDrawable?.textBounds?.let {
                        // The scale is the current distance divided by the first one: 200 at the
                        // start and 300 now requests 1.5 times the current text box.
                        val distance = distance(it.centerX(), it.centerY(), touchEvent.x, touchEvent.y)
                        if(mInitDistance == 0f) mInitDistance = distance
                        val scale = distance / mInitDistance
                        JalvetecLogger.d("缩放比例${scale} distance ${distance}")
                        scaleText(scale)
                    }
                }else{
                    return false
                }
            }
            return true
        }
    }

    inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        /**
         * 1.两次缩放事件间隔的时间差大于100ms
         * 2.当前缩放值和上次缩放值差大于0.02
         */
        override fun onScale(detector: ScaleGestureDetector?): Boolean {
            detector?.let {
                val scaleFactor = it.scaleFactor
                val delta = if (mLastScale > scaleFactor) {
                    abs(mLastScale - scaleFactor)
                } else {
                    abs(scaleFactor - mLastScale)
                }
                JalvetecLogger.d("scale $scaleFactor last $mLastScale $delta")
                // Returning false leaves ScaleGestureDetector measuring scaleFactor and timeDelta
                // from the last event it accepted, so small or rapid changes add up until they
                // pass 0.02 and 100 ms.
                if (delta < 0.02f || it.timeDelta <= 100) return false
                mLastScale = scaleFactor
                JalvetecLogger.d("onScale - $scaleFactor - delta ${it.timeDelta}")
                // The result negates scaleText's, so it is true only when scaleText returns false,
                // and only then does the detector take this event as its new baseline.
                return (!scaleText(scaleFactor)).apply {
                    JalvetecLogger.d("是否缩放文字 ${!this}")
                }
            }
            return super.onScale(detector)

        }
    }

    init {
        mGestureDetector = GestureDetector(context, GestureListener())
        mScaleDetector = ScaleGestureDetector(context, ScaleListener())
        initDragIcon()
        mDebugPaint.color = Color.RED
        viewBounds = RectF()
    }

    fun setSubtitleData(data: Subtitle, isUpdateOffset: Boolean = true){
        mSubtitleData = data
        // The matrices are composed, not reset, so each call with isUpdateOffset adds the
        // subtitle's matrix on top of any offset already applied.
        if(isUpdateOffset) data?.apply {
            mTextMatrix.postConcat(matrix)
            mDragMatrix.postConcat(matrix)
            invalidate()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w <= 0 || h <= 0) return
        val templateWidth = SceneEntitySetMgr.mTemplateModel.resolution.width
        val templateHeight = SceneEntitySetMgr.mTemplateModel.resolution.height
        val scaleX = w.toFloat() / templateWidth
        val scaleY = h.toFloat() / templateHeight
        // Uniform fit: a 1440x1920 view with a 720x1280 template gives scaleX 2 and scaleY 1.5.
        // That keeps 1.5, with tx = (1440 - 1080) / 2 = 180 and ty = 0.
        val scale = min(scaleX, scaleY)
        val tx = (w - templateWidth * scale) / 2
        val ty = (h - templateHeight * scale) / 2
        innerMatrix.reset()
        innerMatrix.postScale(scale, scale)
        innerMatrix.postTranslate(tx, ty)
        JalvetecLogger.d("onSizeChanged tx $tx ty $ty")
        // Dividing by each axis scale yields the template size, not the view size.
        viewBounds.set(0f, 0f, w.toFloat() / scaleX, h.toFloat() / scaleY)
    }

    fun setShowDragBtn(isShow: Boolean){
        mShowDragIcon = isShow
        invalidate()
    }

    private fun initDragIcon(){
        val iconSize = ViewUtils.dip2px(35f)
        mDragIconBitmap = LhBitmapManager.getBitmap(
                context, R.drawable.icon_subtitle_drag, iconSize, iconSize
        )
        // The icon rect starts at the origin and reaches the screen only through mDragMatrix.
        mDragIconRectF.set(0f, 0f, iconSize.toFloat(), iconSize.toFloat())
    }

    fun setOnTextTouchCallback(callback: (Boolean) -> Unit){
        mOnTextTouchCallback = callback
    }

    fun setOnTextSizeChangeCallback(callback: (Float) -> Unit){
        mOnTextSizeChangeCallback = callback
    }

    fun setSubtitleIndex(index: Int){
        if(mSubtitleDrawable == null){
            // The drawable is created once, with the viewBounds width at that moment; a call made
            // before the first onSizeChanged passes width 0.
            mSubtitleDrawable = SubtitleDrawable(context, viewBounds.width().toInt())
            mSubtitleDrawable?.setIsDrawText(false)
        }
        // A negative index skips both the data and the style and only redraws.
        if(index >= 0){
            if(mSubtitleData != null
                    && mSubtitleDrawable != null){
                val itemData = mSubtitleData!!.contents[index]
                mSubtitleDrawable?.setSubtitleData(itemData)
            }
            updateStyle()
        }
        invalidate()
    }

    fun setIsDrawSubtitle(isDraw: Boolean){
        mSubtitleDrawable?.apply {
            val isSetDraw = isDrawTextFlag()
            setIsDrawText(isDraw)
            // The view redraws only when the flag actually changes.
            if(isSetDraw != isDraw) invalidate()
        }
    }

    fun updateStyle(){
        mFont = SubtitleStyleMgr.getInstance().currStyle
        mFont?.apply {
            mSubtitleDrawable?.updateStyle(this)
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.apply drawCanvas@{
            save()
            // The order matters: first the template-to-view mapping, then the clip in template
            // units, then the text matrix, which applies only to the drawable.
            concat(innerMatrix)
            clipRect(viewBounds)
            mSubtitleDrawable?.apply {
                save()
                concat(mTextMatrix)
                mSubtitleDrawable?.render(this@drawCanvas)
                restore()
                //绘制拖拽的item
                if(mShowDragIcon && isDrawText()){
                    mDragIconBitmap?.apply {
                        if(!ImageUtils.isValidateBitmap(this)) return@apply
                        mDragMatrix.reset()
                        // The icon is right-aligned with the text box plus 3 and sits one text
                        // height down. Because postTranslate comes after mTextMatrix, this offset
                        // is in template units and is not scaled by the text matrix.
                        val left = textBounds.right - width + 3
                        val top = textBounds.height()
                        mDragMatrix.postConcat(mTextMatrix)
                        mDragMatrix.postTranslate(left, top)
                        drawBitmap(this, mDragMatrix, null)
                    }
                }
            }
            restore()
        }
    }

    private fun scaleText(scaleFactory: Float): Boolean {
        mSubtitleDrawable?.apply {
            val scaledBounds = RectF(textBounds)
            val scaleMatrix = Matrix()
            // Scaling around the box center only supplies the target width and height; the text
            // position is not changed here.
            scaleMatrix.postScale(scaleFactory, scaleFactory, textBounds.centerX(), textBounds.centerY())
            scaleMatrix.mapRect(scaledBounds, textBounds)
            val size = adjustSize(getText(), scaledBounds.width(), scaledBounds.height())
            mFont?.apply {
                // An unchanged size counts as success and leaves the style untouched.
                if(size == fontSize){
                    return true
                }else if(size > fontSize && size > 150f){
                    return false
                }else if(size < fontSize && size < 6f){
                    return false
                }
                // The new size goes to the shared style manager, the drawable and its font, and
                // mIsScaled then suppresses the tap callback on ACTION_UP.
                SubtitleStyleMgr.getInstance().setFontSize(size)
                setTextSize(size)
                mIsScaled = true
                updateStyle(this)
            }
            invalidate()
        }
        return true
    }

    private fun adjustSize(text: String, vW: Float, vH: Float): Float{
        val textPaint = TextPaint()
        // Scans sizes upward and returns the first whose layout, wrapped at width vW, is at least
        // vH tall. For a 300x80 box that is the first size whose layout at width 300 reaches 80;
        // if no size does, the result is 150.
        for(size in 6 until 150){
            textPaint.textSize = size.toFloat()
            val layout = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                StaticLayout.Builder.obtain(text, 0, text.length, textPaint, vW.toInt()).apply {
                    setLineSpacing(0f, 1f)
                    setIncludePad(true)
                    setAlignment(Layout.Alignment.ALIGN_NORMAL)
                }.build()
            }else{
                StaticLayout(text, textPaint, vW.toInt(), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true)
            }
            if(layout.getTextTotalHeight().toFloat() >= vH){
                return size.toFloat()
            }
        }
        return 150f
    }

    private fun distance(startX: Float, startY: Float, endX: Float, endY: Float): Float{
        val dx = endX - startX
        val dy = endY - startY
        return sqrt(dx * dx + dy * dy)
    }

    private fun isTouchInText(x: Float, y: Float): Boolean{
        mSubtitleDrawable?.apply {
            val concatMatrix = Matrix()
            val touchRectF = RectF(0f, textBounds.top, width.toFloat(), textBounds.bottom)
            // setConcat applies mTextMatrix first and innerMatrix second, which takes the band
            // from text space to the view pixels where the touch point lies.
            concatMatrix.setConcat(innerMatrix, mTextMatrix)
            return MatrixUtils.isInRectByMatrixOfPoint(concatMatrix, touchRectF, x, y)
        }
        return false
    }

    private fun isTouchInDragIcon(x: Float, y: Float): Boolean{
        val concatMatrix = Matrix()
        concatMatrix.setConcat(innerMatrix, mDragMatrix)
        // This test reads mDragMatrix as the last draw left it.
        return MatrixUtils.isInRectByMatrixOfPoint(concatMatrix, mDragIconRectF, x, y)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        //双指操作缩放的大小
        if(event.action == MotionEvent.ACTION_UP){
            mSubtitleDrawable?.apply {
                mLastTextSize = getCurrTextSize()
            }
            // Taps and drags report whether the text or the icon was hit; gestures that used a
            // second finger or resized the text report nothing here.
            if(!mIsMultiFinger && !mIsScaled
                    && ::mOnTextTouchCallback.isInitialized){
                mOnTextTouchCallback(mIsTouchText || mIsTouchDrag)
            }
            mIsScaled = false
            mIsMultiFinger = false
            mInitDistance = 0f
        }
        if(event.pointerCount > 1){
            mIsMultiFinger = true
            // Pinching is ignored while the drag icon is hidden.
            if(mShowDragIcon) mScaleDetector.onTouchEvent(event)
        }else{
            mGestureDetector.onTouchEvent(event)
        }
        // Returning true keeps the whole event stream coming to this view, including moves that
        // leave the text.
        return true
    }

    fun release(){
        mSubtitleDrawable?.release()
    }
}
