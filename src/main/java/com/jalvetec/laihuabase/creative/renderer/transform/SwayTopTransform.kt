/*
 * Rocks the sprite through one sine cycle of up to 45 degrees about the midpoint of vertex points
 * 0 and 1 of its mapped viewBox. The rotation is posted onto tempMatrix, and rotate records the
 * sprite angle plus the swing.
 */
package com.jalvetec.laihuabase.creative.renderer.transform

import android.view.animation.CycleInterpolator
import com.jalvetec.framework.utils.MatrixUtils
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.TransformEffect

class SwayTopTransform(sprite: Sprite, transformEffect: TransformEffect, renderType: RenderType, resolution:Resolution) :
    BaseTransform(sprite, transformEffect, renderType, resolution){
    private val rotatePivots = FloatArray(8)
    init {
        MatrixUtils.getVertexPoints(rotatePivots,originalMatrix,viewBox)
    }
    private val testVal = 45
    private val interpolator = CycleInterpolator(1f)
    override fun calculateTransform(progress: Float) {
        rotate = sprite.localData.rotate
        // CycleInterpolator(1f) yields sin(2π·progress): 0 at 0, 0.5 and 1, and +45 at 0.25.
        val rotate = interpolator.getInterpolation(progress) * testVal
        val pivotX : Float = (rotatePivots[0]+rotatePivots[2])/2
        val pivotY : Float = (rotatePivots[1]+rotatePivots[3])/2
        tempMatrix.postRotate(rotate,pivotX,pivotY)
        this.rotate += rotate
    }
}
