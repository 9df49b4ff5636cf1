package com.jalvetec.laihuabase.model

/**
 * Arguments are positional, so their order must match the primary constructor.
 */
fun Outward.deepCopy(): Outward {
    return copy(
            x,
            y,
            width,
            height,
            rotation,
            opacity,
            isFlipped
    )
}

/**
 * Where a sprite sits in the template: top-left x/y, size and rotation in template pixels,
 * opacity 0..1.
 */
data class Outward(
    var x: Float = 0f,
    var y: Float = 0f,
    var width: Float = 0f,
    var height: Float = 0f,
    var rotation: Float = 0f,
    var opacity: Float = 1f,
    var isFlipped: Boolean = false
) : java.io.Serializable
