/*
 * Holds one list of part entries per part kind; the eleven fields match the eleven
 * ModellingPartType constants by name, and data-class equality compares all lists.
 */
package com.jalvetec.laihuabase.render.gif.data

data class ModellingPartGroup(
    var body: List<ModellingPartData>,
    var eye: List<ModellingPartData>,
    var eyebrow: List<ModellingPartData>,
    var face: List<ModellingPartData>,
    var glasses: List<ModellingPartData>,
    var hair: List<ModellingPartData>,
    var clothes: List<ModellingPartData>,
    var mouth: List<ModellingPartData>,
    var nose: List<ModellingPartData>,
    var shoes: List<ModellingPartData>,
    var trousers: List<ModellingPartData>
)
