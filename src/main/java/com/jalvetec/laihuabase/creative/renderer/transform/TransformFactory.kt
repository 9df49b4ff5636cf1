/*
 * Maps an animation type name to the BaseTransform subclass that animates it. Every branch
 * constructs its transform with the same four inputs, and names that match no branch fall through
 * to NormalTransform, so the caller always gets a transform back. Some names share a class: both
 * whirls go to TurnTransform and both flips to FlipTransform, and those classes distinguish the
 * variants from their own inputs.
 */
package com.jalvetec.laihuabase.creative.renderer.transform

import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.TransformEffect

class TransformFactory {
    companion object {
        /**
         * These are the eight slide-in and slide-out names that MatrixTransform measures against a
         * canvas edge.
         */
        val commonTransformType = arrayOf(ValueOf.ElementsAniType.leftIn,  ValueOf.ElementsAniType.upIn,  ValueOf.ElementsAniType.rightIn, ValueOf.ElementsAniType.bottomIn,
            ValueOf.ElementsAniType.leftOut, ValueOf.ElementsAniType.upOut, ValueOf.ElementsAniType.rightOut, ValueOf.ElementsAniType.bottomOut)

        /**
         * The parameter order here (name, effect, sprite, resolution, renderType) differs from the
         * constructors' order (sprite, effect, renderType, resolution). Every branch reorders the
         * arguments to match the constructors.
         */
        fun providerTransform(transformName: String?,effect: TransformEffect,sprite: Sprite,resolution:Resolution, renderType: RenderType) : BaseTransform{
            // Writes the requested name to standard output on every call.
            println("providerTransform transformName = $transformName")
            // Branches are tested in order and the first match wins.
            return when {
                commonTransformType.contains(transformName) -> MatrixTransform(
                    sprite,
                    effect,
                    renderType,
                    resolution
                )
                transformName == ValueOf.ElementsAniType.fadeIn || transformName == ValueOf.ElementsAniType.fadeOut -> AlphaTransform(
                    sprite,
                    effect,
                    renderType,
                    resolution
                )
                transformName == ValueOf.ElementsAniType.zoomIn || transformName == ValueOf.ElementsAniType.zoomOut -> ZoomTransform(
                    sprite,
                    effect,
                    renderType,
                    resolution
                )
                // ClipTransform reads effect.direction, so a smear with no recognised direction
                // leaves the clip unset.
                transformName == ValueOf.ElementsAniType.smear -> ClipTransform(sprite, effect, renderType, resolution)
                transformName == ValueOf.ElementsAniType.bounce -> BounceTransform(sprite, effect, renderType, resolution)
                transformName == ValueOf.ElementsAniType.sway -> SwingTransform(sprite, effect, renderType, resolution)
                transformName == ValueOf.ElementsAniType.whirl_CW -> TurnTransform(sprite, effect, renderType, resolution)
                // Both whirl names map to TurnTransform with identical arguments, so nothing here
                // separates clockwise from counter-clockwise.
                transformName == ValueOf.ElementsAniType.whirl_CCW-> TurnTransform(sprite, effect, renderType, resolution)
                transformName == ValueOf.ElementsAniType.beating -> BeatTransform(sprite, effect, renderType, resolution)
                transformName == ValueOf.ElementsAniType.swayTop -> SwayTopTransform(sprite, effect, renderType, resolution)
                transformName == ValueOf.ElementsAniType.horizontalFlip -> FlipTransform(sprite, effect, renderType, resolution)
                // FlipTransform chooses its axis from animType, not from the branch taken here.
                transformName == ValueOf.ElementsAniType.verticalFlip ->FlipTransform(sprite, effect, renderType, resolution)
                transformName == ValueOf.ElementsAniType.path -> PathTransform(sprite, effect, renderType, resolution)
                // Listed explicitly, but these names get the same NormalTransform as the else
                // branch.
                transformName == ValueOf.ElementsAniType.write || transformName == ValueOf.ElementsAniType.type || transformName == ValueOf.ElementsAniType.draw -> NormalTransform(sprite,effect,renderType,resolution)
                else -> {
                    NormalTransform(sprite, effect, renderType, resolution)
                }
            }
        }
    }
}
