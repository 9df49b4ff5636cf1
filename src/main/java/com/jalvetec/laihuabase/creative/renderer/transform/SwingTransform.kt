/*
 * Swings the sprite through one sine cycle of up to 30 degrees about the midpoint of vertex points
 * 0 and 3 of its mapped viewBox. The swing is posted onto tempMatrix and added to rotate on top of
 * the sprite's own angle.
 */
package com.jalvetec.laihuabase.creative.renderer.transform

import android.view.animation.CycleInterpolator
import com.jalvetec.framework.utils.MatrixUtils
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.TransformEffect

class SwingTransform(sprite: Sprite, transformEffect: TransformEffect, renderType: RenderType,resolution:Resolution) :
    BaseTransform(sprite, transformEffect, renderType, resolution){
    private val rotatePivots = FloatArray(8)
    init {
        MatrixUtils.getVertexPoints(rotatePivots,originalMatrix,viewBox)
    }
    private val maxSwingDegree = 30
    private val interpolator = CycleInterpolator(1f)
    override fun calculateTransform(progress: Float) {
        // The field is reset each frame so the swing never accumulates. The local val shadows it,
        // hence this.rotate below.
        rotate = sprite.localData.rotate
        // Example: progress 0.25 gives sin(π/2) = 1, so 30 degrees; progress 0.75 gives -30.
        val rotate = interpolator.getInterpolation(progress) * maxSwingDegree
        val pivotX : Float = (rotatePivots[0]+rotatePivots[6])/2
        val pivotY : Float = (rotatePivots[1]+rotatePivots[7])/2
        tempMatrix.postRotate(rotate,pivotX,pivotY)
        this.rotate += rotate
    }
}
