/*
 * Bundles aspect ratio, background image name, overview, path steps, properties and text style
 * into one value.
 */
package com.jalvetec.laihuabase.model.illustrate

data class IllustrateFile(
    val aspectRatio: String,
    val backgroundImageName: String,
    val overview: IllustrateOverView,
    val pathSteps: ArrayList<IllustratePathStep>,
    val properties: IllustrateProperties,
    val textStyle: TextStyle
)
