/*
 * Draws a hand bitmap, loaded from the local cache path for its url, at the sprite point minus the
 * hand's anchor offset.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.creative.base.LhBitmapManager

class GestureRenderer(private val url: String, offsetX: Float, offsetY: Float) :
    BaseGestureRenderer(offsetX, offsetY) {

    override fun draw(canvas: Canvas, point: PointF, pointMatrix: Matrix) {
        val drawPoint = getDrawPoint(point, pointMatrix)
        val localPath = CacheMgr.getFileLocalFilePath(url)
        val bitmap = LhBitmapManager.getBitmap(localPath, true)
        // Draws nothing when no bitmap can be loaded for that path.
        bitmap?.let {
            canvas.drawBitmap(it, drawPoint.x, drawPoint.y, null)
        }
    }

}
