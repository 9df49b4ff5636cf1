/*
 * Pairs an animation direction with a transform type as one value.
 */
package com.jalvetec.laihuabase.creative.renderer

internal data class EffectType(val direction: Direction, val type: TransformType)
