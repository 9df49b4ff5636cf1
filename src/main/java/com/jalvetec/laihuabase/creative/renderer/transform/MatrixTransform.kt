/*
 * Handles the eight slide types. It measures how far the sprite's mapped bounds sit from one
 * canvas edge and passes that distance, with progress and animType, to transformMatrix, which
 * writes into tempMatrix. Left and up use the distance to the canvas origin. Right and bottom use
 * the distance to the far canvas edge.
 */
package com.jalvetec.laihuabase.creative.renderer.transform

import android.graphics.RectF
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.creative.renderer.transformMatrix
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.TransformEffect
import kotlin.math.roundToInt

class MatrixTransform(sprite: Sprite, transformEffect: TransformEffect, renderType: RenderType, resolution:Resolution) :
    BaseTransform(sprite, transformEffect, renderType, resolution){
    /**
     * Lazy, so the bounds come from tempMatrix as it stands on the first calculateTransform call
     * and stay fixed after that, even while tempMatrix changes.
     */
    private val bounds: RectF by lazy {
        val bounds = RectF()
        tempMatrix.mapRect(bounds, viewBox)
        bounds
    }
    override fun calculateTransform(progress: Float) {
        val dx: Int
        val dy: Int
        when {
            animType == ValueOf.ElementsAniType.leftOut || animType == ValueOf.ElementsAniType.leftIn -> {
                // The right edge's x is the distance that carries the whole sprite past the
                // canvas's left side.
                dx = bounds.right.roundToInt()
                dy = 0
            }
            animType == ValueOf.ElementsAniType.upIn || animType == ValueOf.ElementsAniType.upOut -> {
                dx = 0
                dy = bounds.bottom.roundToInt()
            }
            animType == ValueOf.ElementsAniType.rightIn || animType == ValueOf.ElementsAniType.rightOut -> {
                // Example: canvasWidth 1080 and bounds.left 900 give dx 180, enough for the left
                // edge to reach the right side of the canvas.
                dx = (canvasWidth - bounds.left).roundToInt()
                dy = 0
            }
            animType == ValueOf.ElementsAniType.bottomIn || animType == ValueOf.ElementsAniType.bottomOut -> {
                dx = 0
                dy = (canvasHeight - bounds.top).roundToInt()
            }
            else -> {
                // Types not listed above get zero offsets.
                dx = 0
                dy = 0
            }
        }
        transformMatrix(progress,dx,dy, animType, tempMatrix)
    }

}
