package com.jalvetec.laihuabase.model.illustrate

/** An offset in template pixels. */
data class Translate(
    var x: Float,
    var y: Float
) {
    /** Exact float equality of both coordinates. */
    fun isEqual(t: Translate): Boolean = t.x == x && t.y == y
}
