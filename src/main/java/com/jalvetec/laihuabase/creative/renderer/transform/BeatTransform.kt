/*
 * Pulse animation that scales the sprite about the centre of its mapped viewbox. The scale grows
 * to 1.3 at mid-progress and returns to 1 by the end.
 */
package com.jalvetec.laihuabase.creative.renderer.transform

import android.graphics.RectF
import android.view.animation.CycleInterpolator
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.TransformEffect

class BeatTransform(sprite: Sprite, transformEffect: TransformEffect, renderType: RenderType, resolution: Resolution) : BaseTransform(sprite, transformEffect, renderType, resolution) {

	//变换基本尺寸，根据基本尺寸进行变换
	private val bounds = RectF()
	//缩放偏变量
	private val scaleOffset = 0.3F
	//循环差值器
	private val interpolator = CycleInterpolator(0.5f)

	init {
		// Maps the viewbox through the original matrix, so the scale pivot sits in the same
		// coordinates as tempMatrix's output.
		originalMatrix.mapRect(bounds, viewBox)
	}

	override fun calculateTransform(progress: Float) {
		// CycleInterpolator(0.5) yields sin(π·progress): progress 0.5 gives a scale of 1 + 0.3 × 1
		// = 1.3, while progress 0 and 1 give 1.
		val newScale = 1 + scaleOffset * interpolator.getInterpolation(progress)
		tempMatrix.postScale(newScale, newScale,
			bounds.left + bounds.width() / 2,
			bounds.top + bounds.height() / 2)
	}
}
