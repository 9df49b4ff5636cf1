/*
 * Draws one string scaled to fill the view, centred vertically. Each onDraw measures the text at a
 * base size, scales that size by the view-to-text ratio, lays the text out at the view's width and
 * shifts it down by half the spare height. The setters store text or colour and invalidate, so
 * changes appear on the next draw.
 */
package com.jalvetec.laihuabase.creative.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View

import com.jalvetec.xlog.JalvetecLogger

class AutoFullTextView @JvmOverloads constructor(
    mContext: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = -1
) : View(mContext, attrs, defStyle) {

    private var text: String? = null
    private var color: Int = 0
    private var rect = Rect()
    private var textPaint = TextPaint()

    init {
        init()
    }

    private fun init() {

    }

    fun setText(text: String) {
        this.text = text
        invalidate()
    }

    fun setTextColor(color: Int) {
        this.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (TextUtils.isEmpty(text)) return
        val width = width
        val height = height
        textPaint.color = color
        textPaint.textSize = DEFAULT_TEXT_SIZE.toFloat()
        // Bounds at the base size are what the view size is compared against.
        textPaint.getTextBounds(text, 0, text!!.length, rect)
        JalvetecLogger.d("width = ${rect.width()}")
        JalvetecLogger.d("height = ${rect.height()}")
        val widthFloat = width * 1.0f / rect.width()
        val heightFloat = height * 1.0f / rect.height()

        // The smaller ratio wins so the text fits both ways; e.g. a 300x100 view with 150x20
        // bounds gives ratios 2 and 5, so scale 2 and size 25 * 2 * 0.9 = 45.
        val scale = if (widthFloat >= 1f && heightFloat >= 1f) {
            Math.min(widthFloat, heightFloat)
        } else {
            Math.min(widthFloat, heightFloat)
        }
        textPaint.textSize = DEFAULT_TEXT_SIZE * scale * 0.9f
        // Layout width is the view width, so text still too wide wraps, with each line centred.
        val staticLayout =
            StaticLayout(
                text!!,
                textPaint,
                width,
                Layout.Alignment.ALIGN_CENTER,
                1f,
                0f,
                true
            )
        //文字的高度
        val fontHeight = staticLayout.height
        canvas.save()
        canvas.translate(
            0f,
            ((height - fontHeight) / 2).toFloat()
        )
        staticLayout.draw(canvas)
        canvas.restore()
    }

    /**
     * Color.parseColor throws on an unreadable string; that is caught, so the colour stays as it
     * was.
     */
    fun setFontColor(fontColor: String) {
        try {
            setTextColor(Color.parseColor(fontColor))
        } catch (e: Exception) {
        }

    }

    companion object {

        private var DEFAULT_TEXT_SIZE = 25
    }
}
