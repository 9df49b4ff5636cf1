/*
 * Wraps GlobalRenderer.commonLottieTransform as a seven-argument function value, passing progress,
 * the string, both scene renderers, the int, the canvas and the optional matrix through unchanged
 * and in the same order.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Canvas
import android.graphics.Matrix

internal class CommonLottieTransformAdapter(private val renderer: GlobalRenderer) :
    (Float, String, SceneRenderer, SceneRenderer, Int, Canvas, Matrix?) -> Unit {
    override fun invoke(p1: Float, p2: String, p3: SceneRenderer, p4: SceneRenderer, p5: Int, p6: Canvas, p7: Matrix?) {
        renderer.commonLottieTransform(p1, p2, p3, p4, p5, p6, p7)
    }
}
