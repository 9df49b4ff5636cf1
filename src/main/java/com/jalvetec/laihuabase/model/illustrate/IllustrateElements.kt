/*
 * Describes one placed element with its type, URL, size, transform, alignments and stacking order.
 */
package com.jalvetec.laihuabase.model.illustrate

import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr

data class IllustrateElements(
    var type: String,
    var url: String = "",
    val bounds: Bounds,
    val transform: Transform,
    val hAlignment: String?,
    val vAlignment: String?,
    val zIndex: Int
) {

    /**
     * Recomputed on every read by passing url and 0 to IllustrateModelMgr.getResourceUrl.
     */
    val resourceUrl: String
        get() {
        return IllustrateModelMgr.getResourceUrl(url, 0)
    }

}
