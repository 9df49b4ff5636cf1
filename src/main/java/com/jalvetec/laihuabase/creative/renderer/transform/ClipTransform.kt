/*
 * Reveals or hides the sprite by setting clipRect to a rectangle that grows during Enter or
 * shrinks during Exit along one axis, in step with progress. The direction string picks the edge:
 * for Enter the visible area grows toward the named side ("e" grows from the left edge rightward,
 * "n" from the bottom edge upward), and for Exit it shrinks toward the named side. Any other
 * renderType or direction leaves clipRect as it was.
 */
package com.jalvetec.laihuabase.creative.renderer.transform

import android.graphics.RectF
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.TransformEffect

class ClipTransform(sprite: Sprite, transformEffect: TransformEffect, renderType: RenderType, resolution:Resolution) :
    BaseTransform(sprite, transformEffect, renderType, resolution){
    override fun calculateTransform(progress: Float) {
        when {
            (renderType==RenderType.Enter && effect.direction == "e")-> {
                clipRect = RectF(0f, 0f, width * progress, height)
            }
            (renderType==RenderType.Enter && effect.direction == "w")-> {
                // Example: width 200 and progress 0.25 give left 150 and right 200, a 50-wide
                // strip at the right edge that widens leftward until it covers the full width at
                // progress 1.
                clipRect = RectF(width - width * progress, 0f, width, height)
            }
            (renderType==RenderType.Enter && effect.direction == "s")-> {
                clipRect = RectF(0f, 0f, width, height * progress)
            }
            (renderType==RenderType.Enter && effect.direction == "n")-> {
                clipRect = RectF(0f, height - height * progress, width, height)
            }
            ( renderType==RenderType.Exit && effect.direction == "w") ->{
                clipRect = RectF(0f, 0f, width - width * progress, height)
            }
            (renderType==RenderType.Exit && effect.direction == "e")->{
                clipRect = RectF(width * progress, 0f, width, height)
            }
            (renderType==RenderType.Exit && effect.direction == "n")->{
                clipRect = RectF(0f, 0f, width, height - height * progress)
            }
            (renderType==RenderType.Exit && effect.direction == "s") ->{
                clipRect = RectF(0f, height * progress, width, height)
            }
        }
    }
}
