/*
 * Draws a download button whose fill shows progress and whose text follows a three-state enum.
 * Setting progress derives a whole-number percent, and a change in that percent moves the state to
 * DOWNLOADING, whose setter rewrites the label. onDraw paints a rounded background on an offscreen
 * layer, then, only while downloading, composites a left-aligned progress bar onto it before the
 * normal button text is drawn on top.
 */
package com.jalvetec.laihuabase.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatButton

import com.android.laihuabase.R
import com.jalvetec.framework.utils.function.dip2px

class ProgressButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatButton(context, attrs, defStyleAttr) {

    /**
     * Used as a fraction of the width, so 0.45 fills 45% of the button; the setter truncates, so
     * 0.456 yields percent 45 and label "45%".
     */
    var progress: Float = 0F
        set(value) {
            field = value
            percent = (value * 100).toInt()
        }

    var state: State = State.NOT_INIT
        set(value) {
            field = value
            val text: CharSequence = when (value) {
                State.NOT_INIT -> context.getText(R.string.add)
                // Reads percent, so the label matches the last whole-number value, not the raw
                // fraction.
                State.DOWNLOADING -> percent.toString() + "%"
                State.DOWNLOADED -> context.getText(R.string.use)
            }
            setText(text)
        }

    // Changing the whole-number percentage switches the button into the downloading state
    private var percent = -1
        set(value) {
            // Starting at -1 means the first progress, even 0, counts as a change; repeating the
            // same whole percent leaves state and text untouched.
            if (field != value) {
                field = value
                state = State.DOWNLOADING
            }
        }

    var mBackgroundProgressColor = Color.parseColor("#FFD9D9D9")
    /**
     * Lazy, so mBackgroundProgressColor is read once, on first draw or first setBtnBgColor call;
     * changing the field afterwards has no effect.
     */
    private val backgroundPaint by lazy {
        val paint = Paint()
        paint.apply {
            flags = Paint.ANTI_ALIAS_FLAG
            color = mBackgroundProgressColor
            style = Paint.Style.FILL
        }
    }
    var mProgressColor = Color.parseColor("#FFB5B5B5")
    /**
     * Same one-time read of mProgressColor as backgroundPaint.
     */
    private val processPaint by lazy {
        val paint = Paint()
        paint.apply {
            flags = Paint.ANTI_ALIAS_FLAG
            color = mProgressColor
            style = Paint.Style.FILL
        }
    }
    private val maskPaint by lazy {
        val paint = Paint()
        paint.apply {
            // SRC_ATOP keeps the progress layer only where the background already has pixels,
            // trimming the bar to the rounded corners.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
        }
    }
    var round = dip2px(4f).toFloat()

    enum class State {
        NOT_INIT, DOWNLOADING, DOWNLOADED
    }


    fun setBtnBgColor(backgroundPaintColor: Int) {
        backgroundPaint.color = backgroundPaintColor
    }

    fun setProgressColor(processPaintColor: Int) {
        processPaint.color = processPaintColor
    }

    override fun onDraw(canvas: Canvas) {
        val backgroundLayer =
            canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), round, round,backgroundPaint)
        if (state == State.DOWNLOADING) {
            val dstCompressLayer =
                canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), maskPaint)
            canvas.drawColor(Color.TRANSPARENT)
            canvas.drawRect(0f, 0f, width * progress, height.toFloat(), processPaint)
            // Restoring this layer merges the bar through maskPaint onto the background layer.
            canvas.restoreToCount(dstCompressLayer)
        }
        canvas.restoreToCount(backgroundLayer)
        // Called last so the label is drawn over the background and bar.
        super.onDraw(canvas)
    }
}
