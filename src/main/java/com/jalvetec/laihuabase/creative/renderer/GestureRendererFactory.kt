/*
 * Builds the gesture renderers for a sprite's enter and exit effects as a pair, either of which
 * may be null.
 */
package com.jalvetec.laihuabase.creative.renderer

import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.model.Hand
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.model.TransformEffect

object GestureRendererFactory {

    fun createGestureRenderer(sprite: Sprite): Pair<IGestureRenderer?, IGestureRenderer?> {

        fun createRenderer(effect: TransformEffect?): IGestureRenderer? {
            return when {
                // A text sprite with a write effect gets a text renderer with fixed offsets; this
                // check comes before the hand case.
                sprite is TextSprite && effect?.type == ValueOf.ElementsAniType.write -> return TextGestureRender(
                    31f,
                    82f
                )
                // Any other effect that is not none uses a hand renderer offset by the hand's
                // anchor point, but only when the hand has a non-blank url.
                effect != null && effect.type != ValueOf.ElementsAniType.none -> {
                    val hand: Hand? = effect.hand
                    return if (hand != null && !hand.url.isNullOrBlank()) {
                        GestureRenderer(hand.url, hand.anchorPointX, hand.anchorPointY)
                    } else {
                        null
                    }
                }
                else -> null
            }
        }

        // The first element is for the enter effect and the second for the exit effect.
        return Pair(
            createRenderer(sprite.enterEffect),
            createRenderer(sprite.exitEffect)
        )
    }
}
