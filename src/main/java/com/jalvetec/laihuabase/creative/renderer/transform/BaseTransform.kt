/*
 * Base class for per-frame sprite transforms. Construction copies the sprite's local matrix into
 * originalMatrix. Each transform() call resets tempMatrix to a source matrix and then lets the
 * subclass post its changes onto tempMatrix or update alpha. Size, type and canvas values are
 * computed lazily, once per instance.
 */
package com.jalvetec.laihuabase.creative.renderer.transform

import android.graphics.Matrix
import android.graphics.RectF
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.TransformEffect
import com.jalvetec.laihuabase.model.getAttachAnim

abstract class BaseTransform(val sprite: Sprite, val effect: TransformEffect,
							 val renderType: RenderType, val resolution: Resolution) {

	/**
	 * Resolved on first access: Enter and Exit use effect.type. Stay uses the attached animation's
	 * type, but switches to the first graph type of the sprite's stayEffect when the effect has
	 * animation graphs. Any other render type yields an empty string.
	 */
	val animType: String by lazy {
		var type = ""
		when(renderType) {
			RenderType.Enter -> {
				type = effect.type
			}
			RenderType.Exit -> {
				type = effect.type
			}
			RenderType.Stay -> {
				type = getAttachAnim(effect)?.type ?: ""
				val animationGraphs = effect.animationGraphs
				if(!animationGraphs.isNullOrEmpty()) {
					type = sprite.stayEffect.animationGraphs!![0].type
				}
			}
			else -> {}
		}
		type
	}

	val viewBox: RectF by lazy {
		sprite.localData.viewbox
	}

	val canvasWidth: Int by lazy {
		resolution.width.toInt()
	}

	val canvasHeight: Int by lazy {
		resolution.height.toInt()
	}

	val width: Float by lazy {
		sprite.localData.viewbox.width()
	}

	val height: Float by lazy {
		sprite.localData.viewbox.height()
	}

	var originalMatrix = Matrix()

	var tempMatrix: Matrix = Matrix()

	/**
	 * Starts from the sprite's opacity scaled to 0–255; for example, an opacity of 0.5 gives 127.
	 */
	var alpha: Int = (sprite.outward.opacity * 255).toInt()

	var clipRect = RectF()

	var rotate = sprite.localData.rotate

	init{
		originalMatrix.reset()
		originalMatrix.set(sprite.localData.matrix)
	}
	
	/**
	 * Call this each frame before reading tempMatrix. By default it starts from the sprite's
	 * original matrix, so a subclass's post-operations never accumulate across frames.
	 */
	fun transform(progress: Float, matrix: Matrix = originalMatrix) {
		tempMatrix.reset()
		tempMatrix.set(matrix)
		calculateTransform(progress)
	}

	abstract fun calculateTransform(progress: Float)

}
