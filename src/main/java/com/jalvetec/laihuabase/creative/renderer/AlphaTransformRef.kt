/*
 * Wraps one GlobalRenderer as a seven-argument function value, so its alphaTransform can be passed
 * around and called like a lambda. invoke hands every argument over unchanged, while getOwner,
 * name and getSignature describe the target method for Kotlin reflection.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Canvas
import android.graphics.Matrix
import kotlin.jvm.functions.Function7
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/* Bound reference to GlobalRenderer.alphaTransform */
internal class AlphaTransformRef(renderer: GlobalRenderer) : FunctionReference(7, renderer),
	Function7<Float, String, SceneRenderer, SceneRenderer, Int, Canvas, Matrix?, Any?> {

	/**
	 * The receiver is the GlobalRenderer given to the constructor, so this cast matches it, and
	 * the call returns Unit.
	 */
	override fun invoke(
		p1: Float, p2: String, p3: SceneRenderer, p4: SceneRenderer,
		p5: Int, p6: Canvas, p7: Matrix?,
	) {

		(receiver as GlobalRenderer).alphaTransform(p1, p2, p3, p4, p5, p6, p7)
	}

	override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(GlobalRenderer::class.java)


	override val name: String
		get() = "alphaTransform"

	/**
	 * JVM descriptor of the target: float, String, two SceneRenderer, int, Canvas and Matrix
	 * parameters, with a void return.
	 */
	override fun getSignature() =
		"alphaTransform(FLjava/lang/String;Lcom/jalvetec/laihuabase/creative/renderer/SceneRenderer;Lcom/jalvetec/laihuabase/creative/renderer/SceneRenderer;ILandroid/graphics/Canvas;Landroid/graphics/Matrix;)V"


}
