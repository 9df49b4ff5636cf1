/*
 * Leaves calculateTransform empty, so the sprite is drawn with the base transform state unchanged.
 * The factory uses it for write, type and draw, and for any unmatched name.
 */
package com.jalvetec.laihuabase.creative.renderer.transform

import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.TransformEffect

class NormalTransform(sprite: Sprite, transformEffect: TransformEffect, renderType: RenderType,resolution:Resolution) :
    BaseTransform(sprite, transformEffect, renderType, resolution){
    override fun calculateTransform(progress: Float) {
    }
}
