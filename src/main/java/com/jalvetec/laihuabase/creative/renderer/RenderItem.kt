/*
 * Pairs a render phase with its progress and the drawable's playback progress.
 */
package com.jalvetec.laihuabase.creative.renderer

data class RenderItem(
    val renderType: RenderType,
    val progress: Float,
    val drawableProgress: Float = 0f

)
