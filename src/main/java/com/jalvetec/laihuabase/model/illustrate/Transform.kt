/*
 * Holds rotation, scale and translation; isEqual compares rotate and scale exactly and delegates
 * translate to Translate.isEqual.
 */
package com.jalvetec.laihuabase.model.illustrate

data class Transform(
    var rotate: Float,
    var scale: Float,
    val translate: Translate
) {
    fun isEqual(t1: Transform): Boolean {
        return t1.rotate == rotate && t1.scale == scale && t1.translate.isEqual(translate)
    }
}
