/*
 * Scales a sprite about a fixed pivot as animation progress runs from 0 to 1. zoomIn grows it from
 * nothing, overshooting past full size before settling. zoomOut swells it slightly, then shrinks
 * it to nothing. Any other animation type leaves tempMatrix unscaled.
 */
package com.jalvetec.laihuabase.creative.renderer.transform

import android.graphics.PointF
import android.view.animation.AnticipateInterpolator
import android.view.animation.OvershootInterpolator
import com.jalvetec.framework.utils.MatrixUtils
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.TransformEffect

class ZoomTransform(
        sprite: Sprite,
        transformEffect: TransformEffect,
        renderType: RenderType,
        resolution: Resolution
) : BaseTransform(sprite, transformEffect, renderType, resolution) {
    private val zoomInInterpolator = OvershootInterpolator()
    private val zoomOutInterpolator = AnticipateInterpolator()
    /**
     * Computed only once, from tempMatrix and the view box centre at first use, so the pivot stays
     * put in later frames.
     */
    private val pointF: PointF by lazy {
        MatrixUtils.getPointByMatrix(tempMatrix, viewBox.width() / 2, viewBox.height() / 2)
    }

    override fun calculateTransform(progress: Float) {
        when (animType) {
            ValueOf.ElementsAniType.zoomIn -> {
                val interpolation = zoomInInterpolator.getInterpolation(progress)
                tempMatrix.postScale(interpolation, interpolation, pointF.x, pointF.y)
            }
            ValueOf.ElementsAniType.zoomOut -> {
                // Subtracting from 1 makes the scale run from 1 down to 0, and the anticipate dip
                // below 0 becomes a brief swell above 1.
                val interpolation = 1 - zoomOutInterpolator.getInterpolation(progress)
                tempMatrix.postScale(interpolation, interpolation, pointF.x, pointF.y)
            }
        }

    }
}
