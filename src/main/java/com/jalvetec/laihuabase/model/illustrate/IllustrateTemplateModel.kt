/*
 * Holds an illustration template with its objects, root and resource base URL.
 */
package com.jalvetec.laihuabase.model.illustrate

import com.google.gson.Gson

data class IllustrateTemplateModel(
    val doctype: String,
    val objects: ArrayList<IllustrateObject>,
    val root: String,
    val version: Float,
    val id: String,
    var templateId: String,
    var baseResUrl: String
) {
    fun deepCopy(): IllustrateTemplateModel {
        // A Gson JSON round trip builds new nested objects instead of sharing references.
        return Gson().fromJson(Gson().toJson(this), javaClass)
    }
}
