/*
 * Moves the sprite's centre in a straight line by the offset (tx, ty) taken from the first
 * animation graph's path. At the same time it interpolates the scale from fromBounds to toBounds,
 * and the rotation from the sprite's angle to toRotation. Each call resets tempMatrix and rebuilds
 * it in three steps: scale, then translate so the centre lands on the interpolated point, then
 * rotate about that point. If there is no animation graph, nothing is changed.
 */
package com.jalvetec.laihuabase.creative.renderer.transform

import android.graphics.PointF
import com.jalvetec.framework.utils.MatrixUtils
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.model.AnimationGraphs
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.TransformEffect

class PathTransform(sprite: Sprite, transformEffect: TransformEffect, renderType: RenderType, resolution:Resolution) :
    BaseTransform(sprite, transformEffect, renderType,resolution){

    private var point: PointF = PointF()
    private val animationGraphs: AnimationGraphs? by lazy {
        effect.animationGraphs?.get(0)
    }
    /**
     * Path entries 2 and 3 are read as the x and y offsets. The !! at 174 requires them to be
     * present whenever a graph exists.
     */
    private val ty: Float? by lazy { animationGraphs?.path?.get(3)?.toFloat() }
    private val tx: Float? by lazy { animationGraphs?.path?.get(2)?.toFloat() }

    override fun calculateTransform(progress: Float) {
        animationGraphs?.apply {
            val m = sprite.localData.matrix
            point = MatrixUtils.getPointByMatrix(
                m,
                viewBox.width() / 2,
                viewBox.height() / 2
            )

            // Example: centre x 100, tx 50 and progress 0.5 give currentTx 125.
            val currentTx = point.x + tx!! * progress
            val currentTy = point.y + ty!! * progress
            tempMatrix.reset()
            val oSx = this.fromBounds.width / viewBox.width()
            val tSx = this.toBounds.width / viewBox.width()
            val oSy = this.fromBounds.height / viewBox.height()
            val tSy = this.toBounds.height / viewBox.height()

            val sX = (tSx - oSx) * progress + oSx
            val sY = (tSy - oSy) * progress + oSy

            // Both angles are reduced modulo 360 before the interpolation, so 370 and 10 give the
            // same sweep. Kotlin's % keeps the sign, so -30 stays -30.
            val oRotation = sprite.localData.rotate % 360
            val tRotation = this.toRotation % 360

            rotate = oRotation + (tRotation - oRotation) * progress

            // Subtracting half the scaled width centres the scaled sprite on currentTx. Example:
            // width 200 with sX 1.5 gives an offset of 150.
            val dx = currentTx - viewBox.width() * sX / 2
            val dy = currentTy - viewBox.height() * sY / 2

            tempMatrix.postScale(sX, sY)
            tempMatrix.postTranslate(dx, dy)
            tempMatrix.postRotate(rotate, currentTx, currentTy)
        }

    }

}
