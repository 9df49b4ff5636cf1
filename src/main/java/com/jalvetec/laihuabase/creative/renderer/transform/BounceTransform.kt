/*
 * Hop animation that moves the sprite up and back along its own rotated vertical axis. The height
 * is based on its scaled viewbox, and the pivot is computed once from the original matrix.
 */
package com.jalvetec.laihuabase.creative.renderer.transform

import android.graphics.PointF
import android.view.animation.CycleInterpolator
import com.jalvetec.framework.utils.MatrixUtils
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.TransformEffect

class BounceTransform(sprite: Sprite, transformEffect: TransformEffect, renderType: RenderType, resolution: Resolution) : BaseTransform(sprite, transformEffect, renderType, resolution) {

	/**
	 * The jump height is 30% of the scaled viewbox height; for example, height 200 at scaleY 1
	 * gives 60.
	 */
	private var offset = viewBox.height() * sprite.localData.scaleY * 0.3F
	private var point = PointF()

	//循环差值器
	private val interpolator = CycleInterpolator(0.5f)

	init {
		// MatrixUtils derives the rotation pivot from the original matrix and the viewbox centre.
		point = MatrixUtils.getPointByMatrix(originalMatrix, viewBox.width() / 2, viewBox.height() / 2)
	}

	override fun calculateTransform(progress: Float) {
		// Un-rotating, translating and then re-rotating about the pivot makes the hop follow the
		// sprite's tilted up direction instead of the canvas y axis.
		tempMatrix.postRotate(-rotate, point.x, point.y)
		// A negative y value moves the sprite upward: at progress 0.5 it is displaced by the full
		// offset, and at progress 0 and 1 it is not displaced.
		val offsetY = -interpolator.getInterpolation(progress) * offset
		tempMatrix.postTranslate(0F, offsetY)
		tempMatrix.postRotate(rotate, point.x, point.y)
	}
}
