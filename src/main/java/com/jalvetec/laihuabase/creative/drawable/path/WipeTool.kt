/*
 * Reveals the sprite's image along WipePath's strokes. The image is drawn into one layer and the
 * strokes for the current progress into a second layer composited with DST_IN, so only image
 * pixels under painted strokes remain.
 */
package com.jalvetec.laihuabase.creative.drawable.path

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Xfermode

import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderer
import com.jalvetec.laihuabase.model.Sprite

class WipeTool(val model: Sprite) : SpriteRenderer.HandDraw {

    private val pathPlanner = WipePath(model)

    private var mMaskXfermode: Xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)

    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isFilterBitmap = false
    }
    private val viewBox = model.localData.viewbox

    fun drawWipeEffect(canvas: Canvas, drawImage: ((Canvas) -> Unit)?) {
        val checkpoint = canvas.saveLayer(0F, 0F, viewBox.width(), viewBox.height(), null)
        drawImage?.invoke(canvas)
        // The mode is set only while the mask layer is restored, then cleared so maskPaint keeps
        // no mode.
        maskPaint.xfermode = mMaskXfermode
        //第二层
        var maskCheckpoint = canvas.saveLayer(0F, 0F, viewBox.width(), viewBox.height(), maskPaint)
        pathPlanner.drawPath(canvas, progress)
        canvas.restoreToCount(maskCheckpoint)
        maskPaint.xfermode = null
        canvas.restoreToCount(checkpoint)
    }

    /**
     * The default of 1 reveals every line; callers set this before drawWipeEffect.
     */
    var progress = 1F
    override fun updatePoint(point: PointF) {
        pathPlanner.updatePoint(point)
    }

    /**
     * True only while a write-type enter effect is running, since a progress of exactly 1 counts
     * as finished.
     */
    fun isWriteEnterAnim(progress: Float, renderType: RenderType): Boolean {
        return progress != 1F && renderType == RenderType.Enter &&
                model.enterEffect != null && model.enterEffect!!.type == ValueOf.ElementsAniType.write
    }

}
