/*
 * Describes where a slot sits (bounds, transform, layer order, optional alignments and asset) and
 * copies it by writing it to JSON with Gson and reading it back.
 */
package com.jalvetec.laihuabase.model.illustrate

import com.google.gson.Gson

data class IllustrateSlots(
    val rule: String,
    val distance: Float=0f,
    val bounds: Bounds,
    val transform: Transform,
    var zIndex: Int,
    var hAlignment:String?=null,
    var vAlignment:String?=null,
    val assetUrl:String?=null,
    val assetType: String?=null,
) {
    fun deepCopy(): IllustrateSlots {
        return Gson().fromJson(Gson().toJson(this), this::class.java)
    }
}
