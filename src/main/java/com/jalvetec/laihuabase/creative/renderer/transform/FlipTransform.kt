/*
 * Flips the sprite about its centre by scaling one axis from 1 to -1 and back to 1 over the
 * animation. The scaling is done between an unrotate and a rotate by the sprite's own angle, so
 * the flip follows the sprite's axes and not the canvas axes.
 */
package com.jalvetec.laihuabase.creative.renderer.transform

import android.graphics.PointF
import com.jalvetec.framework.utils.MatrixUtils
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.TransformEffect

class FlipTransform(sprite: Sprite, transformEffect: TransformEffect, renderType: RenderType, resolution:Resolution) :
    BaseTransform(sprite, transformEffect, renderType,resolution){
    private var point: PointF = PointF()
    /**
     * The pivot is the viewBox centre mapped through originalMatrix, computed once here and reused
     * on every frame.
     */
    init {
        point = MatrixUtils.getPointByMatrix(
            originalMatrix,
            viewBox.width() / 2,
            viewBox.height() / 2
        )
    }
    override fun calculateTransform(progress: Float) {
        // This rotation is undone after the scale, so only the flip remains in the sprite's frame.
        tempMatrix.postRotate(-sprite.localData.rotate, point.x, point.y)
        // scale runs 1 -> -1 over the first half and -1 -> 1 over the second
        val radian : Float = when (progress) {
            in 0f..0.5f -> {
                // Progress 0.25 gives 0, so the sprite is edge-on. Progress 0.5 gives -1, so it is
                // fully mirrored, and both ranges agree on that value.
                1-4*progress
            }
            in 0.5f..1f -> {
                4*progress-3
            }
            else -> 0f
        }

       if(animType == ValueOf.ElementsAniType.horizontalFlip) {
            tempMatrix.postScale(radian,1f,point.x,point.y)
        } else {
            tempMatrix.postScale(1f,radian,point.x,point.y)
        }
        tempMatrix.postRotate(sprite.localData.rotate, point.x, point.y)
    }
}
