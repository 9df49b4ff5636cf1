/*
 * Pairs an id and a type string with one field value.
 */
package com.jalvetec.laihuabase.model.illustrate

data class IllustrateObject(
    val id: String,
    val type: String,
    val fields: IllustrateField
)
