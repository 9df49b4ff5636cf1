/*
 * Renders a text sprite as a wrapped, aligned StaticLayout and, for the write and type enter
 * effects, reveals it through a mask drawn by a TextTool. checkTextDimension keeps the paint,
 * typeface and layout in step with the sprite's font and scaled viewbox, and draw calls it on
 * every frame. updateInfo builds the tool from the enter effect. draw and updatePoint then give
 * that tool the current progress and scale and read back its pen position.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Typeface
import android.graphics.Xfermode
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import com.jalvetec.framework.utils.parseColor
import com.jalvetec.framework.utils.function.isValid
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderStatus
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderer
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.utils.FontMgr
import com.jalvetec.laihuabase.utils.getFontCachePath
import com.jalvetec.laihuabase.utils.getTypeFace
import com.jalvetec.laihuabase.utils.matchAlign
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.Completable

import kotlin.math.roundToInt

class TextDrawable(tSprite: TextSprite) : BaseDrawable(tSprite), SpriteRenderer.HandDraw {
    /**
     * Built on first use from the font's color and size; checkTextDimension keeps both in sync
     * after that.
     */
    private val textPaint: TextPaint by lazy {
        TextPaint().apply {
            color = textSprite.font.color.parseColor()
            flags = Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG
            textSize = textSprite.font.fontSize
        }
    }
    /**
     * DST_IN keeps the pixels underneath only where the layer being composited has alpha, so
     * restoring a layer saved with maskPaint leaves text only where the tool has drawn.
     */
    private val mMaskXfermode: Xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    private val maskPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = mMaskXfermode }
    private var staticLayout: StaticLayout? = null
    /**
     * Name of the typeface applied to textPaint, compared with the font's name to decide on a
     * reload; set to null once the font's name is found invalid.
     */
    private var curTypeFace: String? = ""
    private var textWidth = 0f
    private var textHeight = 0f
    private var textTool: TextTool? = null
    private var typeFace: Typeface? = null
    private val textSprite: TextSprite
        get() = sprite as TextSprite

    private var lastMaxLineWidth: Float = 0f

    /**
     * Re-syncs paint size and color, then sets the wrap box to viewbox size times scale. For
     * example, a 200 wide viewbox at scaleX 1.5 gives a 300 px layout width. The typeface is
     * reloaded only when forced or when the font name changed.
     */
    private fun checkTextDimension(isForceUpdate: Boolean = false) {
        val sx = textSprite.localData.scaleX
        val sy = textSprite.localData.scaleY
        if (textPaint.textSize != textSprite.font.fontSize) {
            textPaint.textSize = textSprite.font.fontSize
        }
        if (textPaint.color != textSprite.font.color.parseColor()) {
            textPaint.color = textSprite.font.color.parseColor()
        }
        // Carriage returns become newlines so StaticLayout breaks lines on them.
        if (textSprite.text?.isNotEmpty() == true) {
            textSprite.text = textSprite.text.replace("\r","\n")
        }
        val newTextWidth = textSprite.localData.viewbox.width() * sx
        val newTextHeight = textSprite.localData.viewbox.height() * sy

        if (textWidth != newTextWidth || textHeight != newTextHeight) {
            textWidth = newTextWidth
            textHeight = newTextHeight
            if (textSprite.text?.isNotEmpty() == true) {
                textSprite.text = textSprite.text.replace("\r","\n")
            }
        }

        if (isForceUpdate || curTypeFace != textSprite.font.fontTypeFace) {
            if (textSprite.font.fontTypeFace.isValid()) {
                val faceFilePath = getFontCachePath(textSprite.font.fontTypeFace)
                // If no typeface comes back, the paint keeps its previous one while curTypeFace
                // still records the new name, so there is no retry until the name changes or an
                // update is forced.
                typeFace =  getTypeFace(faceFilePath)
                typeFace?.let {
                    textPaint.typeface = it
                }
                curTypeFace = textSprite.font.fontTypeFace
            } else {
                // An invalid font name clears both the held typeface and the paint's, leaving the
                // paint default.
                typeFace = null
                textPaint.typeface = null
                curTypeFace = null
            }
        }

        // The layout is rebuilt on every call
        staticLayout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val builder: StaticLayout.Builder = StaticLayout.Builder.obtain(
                textSprite.text,
                0,
                textSprite.text.length,
                textPaint,
                newTextWidth.roundToInt()
            )
            builder.setLineSpacing(0f, 1f)
                .setIncludePad(true)
                .setAlignment(textSprite.font.textAlign.matchAlign())
            builder.build()
        } else {
            StaticLayout(
                textSprite.text,
                textPaint,
                newTextWidth.roundToInt(),
                textSprite.font.textAlign.matchAlign(),
                1f,
                0f,
                true
            )
        }
        JalvetecLogger.d(
            "文本宽度${newTextWidth.roundToInt()}, ${staticLayout?.width}"
        )
    }

    /**
     * Lays the text out left-aligned at the given width and reports whether its widest line
     * differs from the previous call, storing the new value. For example, a first call with a
     * widest line of 120 returns true, and a repeat at the same width returns false.
     */
    private fun isLineFeed(width : Int) : Boolean {
        val layout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val builder: StaticLayout.Builder = StaticLayout.Builder.obtain(
                textSprite.text,
                0,
                textSprite.text.length,
                textPaint,
                width
            )
            builder.setLineSpacing(0f, 1f)
                .setIncludePad(true)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            builder.build()
        } else {
            StaticLayout(
                textSprite.text,
                textPaint,
                width,
                Layout.Alignment.ALIGN_NORMAL,
                1f,
                0f,
                true
            )
        }

        var maxWidth = 0f
        for (i in 0 until layout.lineCount) {
            maxWidth = maxOf(layout.getLineMax(i) , maxWidth)
        }
        if (maxWidth != lastMaxLineWidth) {
            lastMaxLineWidth = maxWidth
            return true
        }
        return false
    }

    /**
     * Asks FontMgr for the font at fontFamilyUrl and reports ready only when there is no URL or it
     * is already cached. In that case the layout and tool are built at once with a forced update;
     * otherwise nothing is built and false is returned.
     */
    override fun createContent(): Boolean {
        sprite.createContent()
        val fontFamilyUrl = textSprite.font.fontFamilyUrl
        fontFamilyUrl?.let {
            FontMgr.instance.blockCacheFont(it,"")
        }
        return if (fontFamilyUrl.isNullOrBlank() || FontMgr.instance.hasCache(
                fontFamilyUrl
            )
        ) {
            updateInfo(true)
            true
        } else {
            false
        }
    }

    /**
     * Acts only while drawing or when forced. With a layout present, the enter effect's type picks
     * the tool: type gives TextPrintTool, write gives TextPathTool, and any other type clears it.
     * With no enter effect the previous tool stays.
     */
    fun updateInfo(isForceUpdate: Boolean = false) {
        if (renderStatus == SpriteRenderStatus.Drawing || isForceUpdate) {
            checkTextDimension(isForceUpdate)
            staticLayout?.let { staticLayout ->
                textSprite.enterEffect?.let {
                    textTool = when (it.type) {
                        ValueOf.ElementsAniType.type -> {
                            TextPrintTool(staticLayout, textSprite.font, textSprite.text)
                        }
                        ValueOf.ElementsAniType.write -> {
                            TextPathTool(staticLayout)
                        }
                        else -> {
                            null
                        }
                    }
                }
            }
        }
    }

    /**
     * Animation length from the tool, or 0 when no tool is set.
     */
    fun getDuration(): Int {
        return textTool?.totalTime?:0
    }

    /**
     * For write and type enter animations, the text goes into one layer and the tool's strokes
     * into a second layer composited with DST_IN. Restoring the inner layer first cuts the text
     * down to the stroked area before the outer layer reaches the canvas.
     */
    override fun draw(renderType: RenderType,canvas: Canvas) {
        checkTextDimension()
        val basicWidth = sprite.localData.viewbox.width()
        val basicHeight = sprite.localData.viewbox.height()
        staticLayout?.let { staticLayout ->
            val sx = textSprite.localData.scaleX
            val sy = textSprite.localData.scaleY
            if (isWriteOrPrintEnterAnim(renderType)) {
                val textLayer = canvas.saveLayer(0f,0f,basicWidth,basicHeight, null)
                drawText(canvas,staticLayout)
                val maskLayer = canvas.saveLayer(0f, 0f,basicWidth,basicHeight, maskPaint)
                canvas.drawColor(Color.TRANSPARENT)
                // 绘制蒙层图片和画笔路径
                textTool?.let {
                    // Progress and scale are set before each draw so the tool works from this
                    // frame's values.
                    it.progress = progress
                    it.scaleX = sx
                    it.scaleY = sy
                    it.draw(canvas)
                }
                canvas.restoreToCount(maskLayer)
                canvas.restoreToCount(textLayer)
            } else {
                drawText(canvas,staticLayout)
            }
        }
    }

    override fun onSourceChange() {
    }

    private fun isWriteOrPrintEnterAnim(renderType: RenderType) : Boolean {
        return renderType == RenderType.Enter && textSprite.enterEffect != null && (textSprite.enterEffect?.type == ValueOf.ElementsAniType.write || textSprite.enterEffect?.type == ValueOf.ElementsAniType.type)
    }

    /**
     * Nothing is loaded ahead of time, so it completes at once.
     */
    override fun preLoad(progress: Float, isFromSeek: Boolean): Completable {
        return Completable.complete()
    }
    
    /**
     * The layout was built at viewbox size times scale, so scaling the canvas by the inverse maps
     * it back. For example, a 300 px layout at scaleX 1.5 covers 200 units. The drawable's alpha
     * goes onto the paint before each draw.
     */
    private fun drawText(canvas: Canvas, staticLayout: StaticLayout) {
        val sx = textSprite.localData.scaleX
        val sy = textSprite.localData.scaleY
        canvas.save()
        canvas.scale(1f/sx, 1f/sy)
        textPaint.alpha = alpha
        staticLayout.draw(canvas)
        canvas.restore()
    }
    
    /**
     * Reloads the typeface only when the name changed, but reapplies the held typeface on every
     * call.
     */
    private fun checkTypeFace() {
        if (textSprite.font.fontTypeFace.isValid()) {
            if (curTypeFace != textSprite.font.fontTypeFace) {
                typeFace = getTypeFace(getFontCachePath(textSprite.font.fontTypeFace))
                curTypeFace = textSprite.font.fontTypeFace
            }
            typeFace?.let {
                textPaint.typeface = it
            }
        } else {
            textPaint.typeface = null
        }
    }

    /**
     * During an unfinished write animation the point follows the TextPathTool's last stroke end,
     * and during an unfinished type animation it is left untouched. Once progress reaches 1, or
     * with no such effect, it is the viewbox center, e.g. (150, 50) for a 300 by 100 viewbox.
     */
    override fun updatePoint(point: PointF) {
        if (sprite.enterEffect?.type == ValueOf.ElementsAniType.write || sprite.enterEffect?.type == ValueOf.ElementsAniType.type) {
            if (progress != 1f) {
                if (textTool is TextPathTool) {
                    val textPathTool = textTool as TextPathTool
                    textPathTool.updatePoint(point)
                }
            } else {
                point.x = sprite.localData.viewbox.width() / 2
                point.y = sprite.localData.viewbox.height() / 2
            }
        } else {
            point.x = sprite.localData.viewbox.width() / 2
            point.y = sprite.localData.viewbox.height() / 2
        }
    }
}
