/*
 * Pairs a sex code with a replaceable list of part entries.
 */
package com.jalvetec.laihuabase.render.gif.data

class ModellingModule(
    val sex: Int,
    var parts: ArrayList<ModellingPartData>
)
