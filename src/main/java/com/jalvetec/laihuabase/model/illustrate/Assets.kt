/*
 * Holds an asset's id, its resource id and a URL that can be reassigned.
 */
package com.jalvetec.laihuabase.model.illustrate

data class Assets(
    val id: String,
    val resourceId:String,
    var url: String
) {
}
