/*
 * One visual, identified by id and type, with optional asset or text.
 */
package com.jalvetec.laihuabase.model.illustrate

data class IllustrateVisual(
    val id: String,
    val type: String,
    val asset: String? = null,
    val text: String? = null
)
