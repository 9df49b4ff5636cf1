/*
 * Draws a static image ornament. tryLoadContent decodes the file once, scales it into a buffer
 * bitmap the size of the content box and frees the decoded original. render then draws that buffer
 * onto the target canvas through the view box and ornament matrices. If decoding fails, no buffer
 * is created and render draws nothing.
 */
package com.jalvetec.laihuabase.illustrate.ornament

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.laihuabase.illustrate.base.BaseOrnamentRender
import com.jalvetec.laihuabase.model.illustrate.IllustrateStepVisuals
import io.reactivex.Completable

class ImageOrnamentRender(elements: IllustrateStepVisuals) : BaseOrnamentRender(elements) {
    private var mBufferCanvas: Canvas? = null
    @Volatile private var mBufferBitmap: Bitmap? = null

    private fun initBufferCanvas() {
        if (!ImageUtils.isValidateBitmap(mBufferBitmap)) {
            // An existing valid buffer is reused; the size comes from mContentViewBox with the
            // fractions dropped.
            mBufferBitmap = ImageUtils.getEmptyBitmap(mContentViewBox.width().toInt(), mContentViewBox.height().toInt())
            mBufferBitmap?.apply {
                eraseColor(Color.TRANSPARENT)
                mBufferCanvas = Canvas(this)
            }
        }
    }

    override fun render(canvas: Canvas) {
        render(canvas, null)
    }

    override fun render(canvas: Canvas, matrix: Matrix?) {
        super.render(canvas, matrix)
        //checkInViewBox
        matrix?.let {
            // When a matrix is given, mCheckRect becomes the content box mapped through it, the
            // view box matrix and mMatrix.
            mCheckRect.set(mContentViewBox)
            mCheckMatrix.set(matrix)
            mCheckMatrix.preConcat(mViewBoxMatrix)
            mCheckMatrix.preConcat(mMatrix)
            mCheckMatrix.mapRect(mCheckRect)
        }
        canvas.apply {
            save()
            concat(mViewBoxMatrix)
            mBufferBitmap?.let {
                if (!it.isRecycled) {
                    drawBitmap(it, mMatrix, null)
                }
            }
            restore()
        }
    }

    override fun release() {
        ImageUtils.recycle(mBufferBitmap)
        // After this, render finds no buffer and draws nothing.
        mBufferBitmap = null
    }

    override fun tryLoadContent(): Completable {
        return Completable.create {
            val bitmap = ImageUtils.getImageFromPath(elements.resourceUrl)
            if (bitmap != null) {
                initBufferCanvas()
                mBufferCanvas?.let { canvas ->
                    canvas.drawColor(Color.TRANSPARENT)
                    val matrix = Matrix()
                    // Stretches the image to fill the buffer; for example, 100x50 into 300x300
                    // scales by (3, 6).
                    matrix.postScale(canvas.width.toFloat() / bitmap.width, canvas.height.toFloat() / bitmap.height)
                    canvas.drawBitmap(bitmap, matrix, null)
                }
                ImageUtils.recycle(bitmap)
            }
            // Completes even when the image could not be decoded.
            it.onComplete()
        }
    }
}
