/*
 * Wraps the single maxPathSteps integer with data-class equality, copy and toString.
 */
package com.jalvetec.laihuabase.model.illustrate

data class IllustrateProperties(
    val maxPathSteps: Int
)
