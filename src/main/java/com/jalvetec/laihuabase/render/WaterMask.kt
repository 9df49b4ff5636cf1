/*
 * Draws a watermark bitmap onto each rendered frame at a fixed position, and recycles the bitmap
 * on release.
 */
package com.jalvetec.laihuabase.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.ViewUtils

class WaterMask(private val waterMark: Bitmap, private val canvasWidth: Int, private val canvasHeight: Int) {

    private val waterMatrix = Matrix()

    /**
     * For example, a 1280x720 canvas, a 200x60 mark and a dip2px(10f) of 20 px give an offset of
     * (1060, 660), so the mark sits flush with the bottom edge.
     */
    init {
        // place the mark in the bottom right corner
        waterMatrix.postTranslate(
                (canvasWidth - waterMark.width - ViewUtils.dip2px(10f)).toFloat(),
                (canvasHeight - waterMark.height).toFloat())
    }

    fun onDrawToCanvas(mRenderCanvas: Canvas) {
        mRenderCanvas.drawBitmap(waterMark, waterMatrix, null)
    }

    fun release() {
        ImageUtils.recycle(waterMark)
    }
}
