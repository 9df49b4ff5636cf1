/*
 * TypeEvaluator for MultipleProgress values that ignores the fraction and both endpoints and
 * returns a new MultipleProgress(0F, 0F) on every call.
 */
package com.jalvetec.laihuabase.creative.renderer.animator

import android.animation.TypeEvaluator

class MultipleProgressEvaluator: TypeEvaluator<MultipleProgress> {
	override fun evaluate(
		fraction: Float,
		startValue: MultipleProgress,
		endValue: MultipleProgress
	): MultipleProgress {
		return MultipleProgress(0F, 0F)
	}
}
