/*
 * Draws one subtitle: the text is laid out centered in a StaticLayout that is the given width
 * minus side padding, with an optional outline layout drawn underneath, an optional background
 * rect fitted to the widest line, and an optional edit-tip bitmap drawn above it. updateStyle
 * copies a Font's size, colors and typeface into the paints, then rebuilds the layouts from the
 * current text. setSubtitleData and setTextSize also rebuild them. The outline layout is only
 * built while the current style has a "#" stroke color, so updateStyle should run before the text
 * is laid out for the outline to appear. render draws the background, the outline, the text and
 * then the tip, in that order.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import com.android.laihuabase.R
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.utils.getMaxLineWidthIndex
import com.jalvetec.laihuabase.model.Font
import com.jalvetec.laihuabase.model.SubtitleItemData
import com.jalvetec.laihuabase.utils.SubtitleStyleMgr
import com.jalvetec.laihuabase.utils.getFontCachePath
import com.jalvetec.laihuabase.utils.getTypeFace
import com.jalvetec.xlog.JalvetecLogger

/**
 * width is the full available width; the text layout is narrower by ValueOf.Subtitle.PADDING_WIDTH
 * on each side.
 */
class SubtitleDrawable(val context: Context?, var width: Int) {

    private val TAG = javaClass.simpleName
    private var mStaticLayout: StaticLayout? = null
    //描边layout
    private var mStrokeStaticLayout: StaticLayout? = null
    private var mTextPaint = TextPaint()
    private val mTextBounds = RectF()

    /** Where the subtitle text (with its background) is drawn. */
    fun getTextBounds(): RectF = mTextBounds
    //字幕文字背景尺寸
    private val mTextBgBounds = RectF()
    private var mTextBgPaint = Paint()
    private var mStrokePaint = TextPaint()
    private val mDebugPaint = Paint()
    /**
     * Stays null until updateStyle is called; while it is null, both the stroke check and the
     * background check return false.
     */
    private var mCurrStyle:Font? = null

    private var mTipsText = ""
    private var mTipsTextPaint = Paint()
    private var mTipsTextBounds = Rect()
    private var mTipsOffsetX = 0f
    private var mTipsOffsetY = 0f
    private var mTipsBgBitmap: Bitmap? = null

    private var mIsDrawTextFlag = true //是否绘制文字

    var mShowEditTips = false   //是否显示编辑的tips

    /**
     * Only stored here; no method in this class reads startTime or endTime.
     */
    var startTime = 0
    var endTime = 0

    /**
     * The tip resources are loaded before the paints are set up; mIsDrawTextFlag is already true
     * from its initializer.
     */
    init {
        initTips()
        initPaint()
        mDebugPaint.color = Color.GREEN
        mIsDrawTextFlag = true
    }

    /**
     * When context is null, nothing here runs: the tip text stays empty, the bitmap stays null,
     * and render skips the tip.
     */
    private fun initTips() {
        context?.apply {
            mTipsText = getS(R.string.subtitle_edit_tips)
            mTipsTextPaint = Paint()
            mTipsTextPaint.textSize = ViewUtils.dip2px(12f).toFloat()
            mTipsTextPaint.color = Color.WHITE
            mTipsTextPaint.getTextBounds(mTipsText, 0, mTipsText.length, mTipsTextBounds)
            val compressW = ValueOf.Subtitle.TIPS_BG_WIDTH
            val compressH = ValueOf.Subtitle.TIPS_BG_HEIGHT
            mTipsBgBitmap = BitmapFactory.decodeResource(resources, R.drawable.bg_subtitle_edit_tip_top).let {
                ImageUtils.compress(it, compressW, compressH)
            }
            // drawText takes a baseline y, so the tip text is pushed down by its own bounds height
            // plus the vertical tip padding.
            mTipsOffsetY = (ValueOf.Subtitle.PADDING_TIPS_H + mTipsTextBounds.height()).toFloat()
            mTipsOffsetX = ValueOf.Subtitle.PADDING_TIPS_W.toFloat()
        }
    }

    private fun initPaint() {
        mTextPaint.isAntiAlias = true
        mStrokePaint.isAntiAlias = true
        mStrokePaint.style = Paint.Style.STROKE
        mStrokePaint.strokeWidth = ViewUtils.dip2px(3f).toFloat()
    }

    /**
     * A color counts only when its string starts with "#"; a null style, a null color or a value
     * such as "none" all give false.
     */
    private fun isContainStroke(): Boolean {
        return mCurrStyle?.textStrokeColor?.startsWith("#") ?: false
    }

    private fun isContainTextBg(): Boolean {
        return mCurrStyle?.bgColor?.startsWith("#")?: false
    }

    /**
     * 更新字体/颜色/描边/灵动
     */
    fun updateStyle(font: Font) {
        // font is a non-null parameter, so the let block below always runs; the text color is only
        // replaced when it starts with "#", otherwise the paint keeps its previous color.
        mCurrStyle = font
        //1更新大小
        font?.let {
            val fontSize = it.fontSize
            //2更新描边
            if (isContainStroke()) {
                mStrokePaint.textSize = fontSize
                mStrokePaint.color = Color.parseColor(it.textStrokeColor)
            } else {
                mStrokeStaticLayout = null
            }
            //3更新文字颜色
            mTextPaint.textSize = fontSize
            if (it.color.startsWith("#")) {
                mTextPaint.color = Color.parseColor(it.color)
            }
            //4更新字体背景
            if (isContainTextBg()) it.bgColor?.apply { mTextBgPaint.color = Color.parseColor(this) }
            //5更新字体style
            getTypeFace(getFontCachePath(it.fontFamilyUrl))?.apply {
                mTextPaint.typeface = this
                mStrokePaint.typeface = this
            }
        }
        // The layouts are rebuilt with the existing text so the new size and typeface take effect;
        // before any text has been set, nothing is laid out.
        mStaticLayout?.let {
            updateTextBounds(it.text.toString())
        }
        // This runs after the bounds update because the shader is given mTextBounds, which has to
        // match the rebuilt layout.
        SubtitleStyleMgr.instance.setPaintShader(mCurrStyle, mTextPaint,mTextBounds)
    }

    val textHeight: Float
        get() = mTextBounds.height()

    // JVM name differs from getTextBounds() (the text rect), which has the same JVM signature.
    @get:JvmName("getTextBgBounds")
    val textBounds:RectF
        get() = mTextBgBounds

    /**
     * Returns 0 when no text has been laid out yet.
     */
    fun getSingleLineHeight():Int{
        //用第一行作为直线高度
        return mStaticLayout?.run { getLineBottom(0)-getLineTop(0) }?:0
    }

    /**
     * @param w 传0代表使用当前的
     */
    fun setSubtitleData(data: SubtitleItemData, w: Int = 0) {
        // A w of 0 keeps the current width, so the layout width only changes when a new nonzero
        // width is passed.
        val text = data.text
        if(w != 0) width = w
        updateTextBounds(text)
    }

    fun getText():String {
        return mStaticLayout?.text?.toString() ?: ""
    }

    /**
     * Rebuilds the text layout and the outline layout with the same width, alignment and spacing,
     * so the outline lines sit exactly under the filled lines.
     */
    fun updateTextBounds(text: String) {
        val layoutWidth = width - ValueOf.Subtitle.PADDING_WIDTH * 2
        mStaticLayout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(text, 0, text.length, mTextPaint, layoutWidth).apply {
                setLineSpacing(0f, 1f)
                setIncludePad(true)
                setAlignment(Layout.Alignment.ALIGN_CENTER)
            }.build()
        } else
            StaticLayout(text, mTextPaint, layoutWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, true)
        mStaticLayout?.let {
            // The text rect spans the full layout width, and its height is the layout height plus
            // ValueOf.Subtitle.PADDING_HEIGHT.
            mTextBounds.set(0f, 0f, it.width.toFloat(), it.height + ValueOf.Subtitle.PADDING_HEIGHT.toFloat())
            //实际使用最大宽度来收集背景
            val index = it.getMaxLineWidthIndex()
            // Because every line is centered, the widest line's left and right bound every other
            // line; the background extends PADDING_TEXT_BG_W beyond them on each side and keeps
            // the text rect's vertical span.
            mTextBgBounds.set(it.getLineLeft(index) - ValueOf.Subtitle.PADDING_TEXT_BG_W, mTextBounds.top - 0, it.getLineRight(index) + ValueOf.Subtitle.PADDING_TEXT_BG_W, mTextBounds.bottom)
        }
        // With no stroke color the outline layout is dropped, so render draws only the filled
        // text.
        mStrokeStaticLayout = if (isContainStroke()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StaticLayout.Builder.obtain(text, 0, text.length, mStrokePaint, layoutWidth).apply {
                    setLineSpacing(0f, 1f)
                    setIncludePad(true)
                    setAlignment(Layout.Alignment.ALIGN_CENTER)
                }.build()
            } else
                StaticLayout(text, mStrokePaint, layoutWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, true)
        } else null
    }

    /**
     * Both conditions must hold: the flag is on and some text has already been laid out.
     */
    fun isDrawText() = mIsDrawTextFlag && mStaticLayout != null

    fun setIsDrawText(isDraw:Boolean){
        mIsDrawTextFlag = isDraw
    }
    fun isDrawTextFlag():Boolean{
        return mIsDrawTextFlag
    }

    fun render(canvas: Canvas) {
        // The outline is drawn before the text, so the filled glyphs cover the inner half of the
        // 3dp stroke.
        if(!mIsDrawTextFlag) return
        mCurrStyle?.apply {
            if(isContainTextBg()){
                canvas.drawRect(mTextBgBounds, mTextBgPaint)
            }
        }

        mStrokeStaticLayout?.draw(canvas)
        mStaticLayout?.apply {
            JalvetecLogger.t(TAG)
            JalvetecLogger.d("draw subtitle! text $text")
            draw(canvas)
            if (mShowEditTips) {
                mTipsBgBitmap?.let {
                    if (ImageUtils.isValidateBitmap(it)) {
                        // Moves the tip up by the bitmap height, plus PADDING_HEIGHT when a
                        // background is drawn, and aligns it with the background's left edge; save
                        // and restore keep this translation from affecting later drawing.
                        val ty = -(if (isContainTextBg()) (it.height + ValueOf.Subtitle.PADDING_HEIGHT) else it.height).toFloat()
                        canvas.save()
                        canvas.translate(mTextBgBounds.left, ty)
                        canvas.drawBitmap(it, 0f, 0f, null)
                        canvas.drawText(mTipsText, mTipsOffsetX, mTipsOffsetY, mTipsTextPaint)
                        canvas.restore()
                    }
                }
            }
        }
    }

    /**
     * After this call, render skips the tip whenever ImageUtils.isValidateBitmap rejects the
     * recycled bitmap.
     */
    fun release() {
        ImageUtils.recycle(mTipsBgBitmap)
    }

    fun getCurrTextSize() = mTextPaint.textSize

    /**
     * The stroke size changes only if an outline layout exists, and the text size changes only if
     * a text layout exists; when nothing has been laid out, the size is ignored. The rebuild also
     * remakes the outline layout from mStrokePaint.
     */
    fun setTextSize(size: Float) {
        mStrokeStaticLayout?.let {
            mStrokePaint.textSize = size
        }
        mStaticLayout?.let { item ->
            mTextPaint.textSize = size
            updateTextBounds(item.text.toString())
        }
    }
}
