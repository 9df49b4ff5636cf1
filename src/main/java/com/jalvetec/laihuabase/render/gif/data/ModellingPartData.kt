/*
 * One part entry: sex code, part name, file name and a layer defaulting to 0.
 */
package com.jalvetec.laihuabase.render.gif.data

data class ModellingPartData(
    var sex: Int,
    var partName: String,
    var fileName: String,
    var layer: Int = 0
)
