/*
 * Describes one visual of a step, with its asset, placement and layer order, resolves its asset
 * URL through IllustrateModelMgr and compares visuals by content.
 */
package com.jalvetec.laihuabase.model.illustrate

import android.graphics.Matrix
import com.google.gson.Gson
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr

data class IllustrateStepVisuals(
    val rule: String,
    val bounds: Bounds,
    val transform: Transform,
    val assetUrl: String,
    val assetType: String,
    val zIndex: Int,
    var matrix: Matrix //图片相连矩阵

) {
    val resourceUrl: String
        get() {
        // Computed on every read, so it follows whatever the manager returns at that moment.
        return IllustrateModelMgr.getResourceUrl(this.assetUrl)
    }

    fun deepCopy(): IllustrateStepVisuals {
        return Gson().fromJson(Gson().toJson(this), this::class.java)
    }

    fun isEqual(v1:IllustrateStepVisuals):Boolean{
        // Rule and matrix are left out, so two visuals that differ only in those still count as
        // equal.
        return bounds.isEqual(v1.bounds) && transform.isEqual(v1.transform) && assetUrl == v1.assetUrl
                && assetType == v1.assetType && zIndex == v1.zIndex
    }
}
