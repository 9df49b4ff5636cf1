/*
 * Holds one bitmap and draws it centre-cropped to a fixed width and height, with optional alpha.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint

import com.jalvetec.laihuabase.utils.isValidate

open class FullImageDrawable(val width: Int, val height: Int) {

    private var bitmap: Bitmap? = null
    private val matrix = Matrix()

    var alpha: Int = 255

    fun setImage(bm: Bitmap) {
        this.bitmap = bm
        matrix.reset()
        // Scale by the larger ratio so the image covers the target, then centre it; e.g. a
        // 1000x500 bitmap into 500x500 gives scale 1, dx = -250, dy = 0.
        val scale = Math.max(width * 1f / bitmap!!.width, height * 1f / bitmap!!.height)
        matrix.postScale(scale, scale)
        val dx = (width - bitmap!!.width * scale) / 2f
        val dy = (height - bitmap!!.height * scale) / 2f
        matrix.postTranslate(dx, dy)
    }

    fun renderImage(canvas: Canvas) {
        bitmap?.let { bm ->
            if (!bitmap!!.isRecycled) {
                var p: Paint? = null
                // A paint is used only when alpha is below 255; the shared lazy paint keeps the
                // last alpha set on it.
                if (alpha != 255) p = paint.apply { alpha = this@FullImageDrawable.alpha }
                canvas.save()
                canvas.drawBitmap(bm, matrix, p)
                canvas.restore()
            }
        }
    }

    protected val paint by lazy { Paint() }

    /**
     * True when no usable bitmap has been set.
     */
    fun isEmptyBitmap() = !bitmap.isValidate()

    fun getMatrix(): Matrix {
        return matrix
    }
}
