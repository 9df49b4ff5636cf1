/*
 * Applies the stored matrix, then clips the canvas to a left-anchored strip whose width grows with
 * progress.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Canvas
import android.graphics.Matrix

internal class SwipeTransformLambda2(val matrix: Matrix, val progress: Float, val canvas: Canvas) :
    (Matrix, Canvas) -> Unit {
    /**
     * Width comes from the constructor canvas, not c: progress 0.75 on width 1000 gives
     * (0.25/0.5)*1000 = 500.
     */
    override fun invoke(m: Matrix, c: Canvas) {
        c.concat(matrix)
        // 后半段进度中，裁剪区域从左侧逐渐展开到整个画布宽度
        c.clipRect(0f, 0f, (progress - 0.5f) / 0.5f * canvas.width, canvas.height.toFloat())
    }
}
