/*
 * Bundles a draft's assets, bodies, visuals, timestamps and platform, and can duplicate itself.
 */
package com.jalvetec.laihuabase.model.illustrate

import com.google.gson.Gson

import java.util.ArrayList

data class IllustrateDraftModel(
    val assets: ArrayList<Assets>,
    val bodys: ArrayList<IllustrateBody>,
    val visuals: ArrayList<IllustrateVisual>,
    val createTime: String,
    val updateTime: String,
    val productionPlatform: String,
    val version: Int = 1
) {
    /**
     * Round-trips through Gson JSON, so nested lists and items are rebuilt as new objects rather
     * than shared with the source.
     */
    fun deepCopy(): IllustrateDraftModel {
        val templateJson = Gson().toJson(this)
        return Gson().fromJson(templateJson, this.javaClass)
    }
}
