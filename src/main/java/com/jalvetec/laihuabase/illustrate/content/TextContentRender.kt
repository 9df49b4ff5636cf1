/*
 * Turns the element's text into an off-screen bitmap and draws it into the scene's content box.
 * tryLoadContent shrinks the font until the layout fits the box, draws it to a new bitmap and sets
 * mSlotMatrix for alignment. The bitmap is swapped under this object's lock, which render and
 * release also take, so the bitmap being drawn is never recycled during the draw. Taps hit-test
 * against mBoundBox.
 */
package com.jalvetec.laihuabase.illustrate.content

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.jalvetec.laihuabase.illustrate.base.BaseContentRender
import com.jalvetec.laihuabase.model.illustrate.IllustrateElements
import com.jalvetec.laihuabase.model.illustrate.IllustrateScene
import io.reactivex.Completable

/**
 * Draws a text slot of a presentation scene: the element's text (its url field holds the text)
 * laid out to the content box's width, sized to fill it, and aligned like the other contents.
 */
class TextContentRender(scene: IllustrateScene, elements: IllustrateElements) : BaseContentRender(scene, elements) {

    /**
     * Written by the loading thread, then read and recycled by render and release.
     */
    @Volatile
    private var mBufferBitmap: Bitmap? = null
    private val mBoundBox = RectF()
    private val textPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }

    init {
        mViewBoxPaint.color = Color.parseColor("#67a8f7")
    }

    override fun isSingleTap(x: Float, y: Float): Boolean = isUnderView(x, y, mBoundBox)

    override fun isDoubleTap(x: Float, y: Float): Boolean = false

    override fun tryLoadContent(): Completable {
        return Completable.fromAction {
            val text = elements.url
            val boxW = mContentViewBox.width().toInt()
            val boxH = mContentViewBox.height().toInt()
            // With empty text or a box without area, no bitmap is made and render draws nothing.
            if (text.isEmpty() || boxW <= 0 || boxH <= 0) return@fromAction
            // Largest size (down to 8px) whose layout fits the box height.
            var size = boxH.toFloat()
            var layout = makeLayout(text, boxW, size)
            // Example: a box 100 high starts at size 100, then tries 90, 81, 72.9 and so on until
            // the layout fits; below 8 it stops, even if the text still overflows.
            while (layout.height > boxH && size > 8f) {
                size *= 0.9f
                layout = makeLayout(text, boxW, size)
            }
            // Overflowing text is cut at the box height; the value stays at least 1 because
            // createBitmap rejects a zero height.
            val dstH = layout.height.coerceAtMost(boxH).coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(boxW, dstH, Bitmap.Config.ARGB_8888)
            layout.draw(Canvas(bitmap))
            mSlotMatrix.reset()
            mSlotMatrix.preTranslate(getAlignmentX(boxW, boxW.toFloat()), getAlignmentY(boxH, dstH.toFloat()))
            mBoundBox.set(mContentViewBox)
            // The old bitmap is recycled under the lock that render holds.
            synchronized(this@TextContentRender) {
                mBufferBitmap?.recycle()
                mBufferBitmap = bitmap
            }
        }
    }

    /**
     * Sets textSize on the shared textPaint, so layouts must not be built concurrently.
     */
    private fun makeLayout(text: String, width: Int, size: Float): StaticLayout {
        textPaint.textSize = size
        @Suppress("DEPRECATION")
        return StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false)
    }

    override fun render(canvas: Canvas) {
        render(canvas, null)
    }

    override fun render(canvas: Canvas, matrix: Matrix?) {
        super.render(canvas, matrix)
        synchronized(this) {
            // Nothing is drawn until a bitmap is loaded, or after release.
            val bitmap = mBufferBitmap?.takeIf { !it.isRecycled } ?: return
            canvas.save()
            canvas.concat(mSlotMatrix)
            canvas.drawBitmap(bitmap, mMatrix, mDrawPaint)
            canvas.restore()
        }
    }

    override fun release() {
        synchronized(this) {
            mBufferBitmap?.recycle()
            mBufferBitmap = null
        }
    }
}
