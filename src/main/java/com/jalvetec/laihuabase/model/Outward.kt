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
