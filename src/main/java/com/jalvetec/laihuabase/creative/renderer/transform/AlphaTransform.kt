/*
 * Drives a sprite's opacity from animation progress for the fadeIn and fadeOut types, writing an
 * integer in the range 0–255 into the inherited alpha. Any other type leaves alpha at the value
 * BaseTransform started from.
 */
package com.jalvetec.laihuabase.creative.renderer.transform

import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.TransformEffect

class AlphaTransform(sprite: Sprite, transformEffect: TransformEffect, renderType: RenderType, resolution: Resolution) : BaseTransform(sprite, transformEffect, renderType, resolution) {

	private val fadeInInterpolator = AccelerateInterpolator()
	private val fadeOutInterpolator = DecelerateInterpolator()

	override fun calculateTransform(progress: Float) {
		if(animType == ValueOf.ElementsAniType.fadeIn) {
			// The accelerating curve starts slow: progress 0.5 maps to 0.25, and 0.25 × 255
			// truncates to 63.
			alpha = (fadeInInterpolator.getInterpolation(progress) * 255).toInt()
		}else if(animType == ValueOf.ElementsAniType.fadeOut) {
			// The decelerating curve is inverted: progress 0.5 maps to 0.75, so alpha is 0.25 ×
			// 255, which truncates to 63, and it reaches 0 at progress 1.
			alpha = ((1 - fadeOutInterpolator.getInterpolation(progress)) * 255).toInt()
		}
	}
}
