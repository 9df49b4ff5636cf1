/*
 * Turns a named slide animation type and a progress value into a translation on a Matrix, and
 * reads the scale factors back out of a Matrix. The String overloads map each known type name to a
 * Direction and an In or Out type. The exit variant first converts the name with inToOutType. All
 * of them end in the Direction overload, which adds the offset to the caller's matrix.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Matrix
import com.jalvetec.laihuabase.constants.ValueOf.ElementsAniType
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.inToOutType
import kotlin.math.sqrt

/**
 * Scratch buffer reused by extractMatrixScale to avoid allocating; its contents are only valid
 * until the next call.
 */
private val tempValues = FloatArray(9)

/**
 * Offset is direction.bound scaled by the size and progress. For In the progress is inverted, so
 * the element starts fully displaced and reaches zero offset at progress 1. Example: bound (1, 0),
 * width 200, In at progress 0.25 gives dx = 1*200*0.75 = 150.
 */
fun transformMatrix(
	progress: Float,
	width: Int,
	height: Int,
	direction: Direction,
	type: TransformType,
	matrix: Matrix,
) {
	var adjustProgress = progress
	if (type == TransformType.In) {
		adjustProgress = 1 - adjustProgress
	}
	val dx = direction.bound.first * width * adjustProgress
	val dy = direction.bound.second * height * adjustProgress

	// postTranslate applies after the matrix's existing transforms, so the offset is in output
	// pixels.
	matrix.postTranslate(dx, dy)
}

fun transformEnterMatrix(
	progress: Float,
	width: Int,
	height: Int,
	transformType: String,
	matrix: Matrix,
) {
	transformMatrix(progress, width, height, transformType, matrix)
}

fun transformExitMatrix(
	progress: Float,
	width: Int,
	height: Int,
	transformType: String,
	matrix: Matrix,
) {
	transformMatrix(progress, width, height, inToOutType(transformType), matrix)
}

fun transformMatrix(
	progress: Float,
	width: Int,
	height: Int,
	transformType: String,
	matrix: Matrix,
) {

	val effect = if (transformType == ElementsAniType.leftIn) {
		EffectType(Direction.Left, TransformType.In)
	} else if (transformType == ElementsAniType.leftOut) {
		EffectType(Direction.Left, TransformType.Out)
	} else if (transformType == ElementsAniType.upIn) {
		EffectType(Direction.Top, TransformType.In)
	} else if (transformType == ElementsAniType.upOut) {
		EffectType(Direction.Top, TransformType.Out)
	} else if (transformType == ElementsAniType.rightIn) {
		EffectType(Direction.Right, TransformType.In)
	} else if (transformType == ElementsAniType.rightOut) {
		EffectType(Direction.Right, TransformType.Out)
	} else if (transformType == ElementsAniType.bottomIn) {
		EffectType(Direction.Bottom, TransformType.In)
	} else if (transformType == ElementsAniType.bottomOut) {
		EffectType(Direction.Bottom, TransformType.Out)
	} else {
		// Any name outside the eight known types throws, and the message includes the current
		// template title.
		throw IllegalArgumentException(
			"Unknown transform transformType $transformType, " +
					"title = ${SceneEntitySetMgr.mTemplateModel.title}",
		)
	}
	val (direction, type) = effect
	transformMatrix(
		progress, width, height, direction, type, matrix,
	)
}


fun Matrix.extractMatrixScale(): Pair<Float, Float> {
	getValues(tempValues)
	val m00 = tempValues[Matrix.MSCALE_X]
	val m10 = tempValues[Matrix.MSKEW_Y]
	val m01 = tempValues[Matrix.MSKEW_X]
	val m11 = tempValues[Matrix.MSCALE_Y]
	// Each scale is the length of a basis column, so rotation does not change it. For example, a
	// 90° rotation with scale 2 has m00=0 and m10=2, giving xscale 2. A mirrored axis still comes
	// out positive.
	val xscale = sqrt(m00 * m00 + m10 * m10)
	val yscale = sqrt(m11 * m11 + m01 * m01)
	return xscale to yscale
}
