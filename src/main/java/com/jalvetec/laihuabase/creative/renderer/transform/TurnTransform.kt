/*
 * Rotates a sprite through one full turn as progress runs from 0 to 1, pivoting on the view box
 * centre as placed by the original matrix, and stores the turned angle in rotate.
 */
package com.jalvetec.laihuabase.creative.renderer.transform

import android.graphics.RectF
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.TransformEffect

class TurnTransform(
        sprite: Sprite,
        transformEffect: TransformEffect,
        renderType: RenderType,
        resolution: Resolution
) : BaseTransform(sprite, transformEffect, renderType, resolution) {

    private val bounds = RectF()

    init {
        originalMatrix.mapRect(bounds, viewBox)
    }

    override fun calculateTransform(progress: Float) {
        rotate = sprite.localData.rotate
        // Only whirl_CW turns positive and any other type turns negative, so progress 0.25 gives
        // 90 or -90 degrees.
        var angle = progress * if (animType != ValueOf.ElementsAniType.whirl_CW) -360 else 360
        tempMatrix.postRotate(angle, bounds.left + bounds.width() / 2, bounds.top + bounds.height() / 2)
        rotate += angle

    }
}
