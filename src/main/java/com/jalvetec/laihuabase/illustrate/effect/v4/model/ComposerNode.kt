package com.jalvetec.laihuabase.illustrate.effect.v4.model

/**
 * A beauty feature of the effect engine: id (its group in the high bits), the node (resource
 * folder) it lives in, the key of the value, and the value 0..1.
 */
data class ComposerNode(
    val id: Int,
    val node: String,
    val key: String,
    var value: Float
)
