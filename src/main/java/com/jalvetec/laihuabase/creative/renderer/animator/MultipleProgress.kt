package com.jalvetec.laihuabase.creative.renderer.animator

/** Progress of an element's phase and of its own content, both 0..1. */
data class MultipleProgress(val progress: Float, val drawableProgress: Float)
