/*
 * Names a step, lists its children as strings and gives its background.
 */
package com.jalvetec.laihuabase.model.illustrate

data class IllustrateStep(
    val name: String,
    val children: ArrayList<String>,
    val background: String
)
