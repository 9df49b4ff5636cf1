/*
 * Ties a ModellingPartType to two int ids, normal and selected.
 */
package com.jalvetec.laihuabase.render.gif.data

data class ModellingTypeData(
    val part:ModellingPartType,
    val normalId:Int,
    val selectedId:Int
)
