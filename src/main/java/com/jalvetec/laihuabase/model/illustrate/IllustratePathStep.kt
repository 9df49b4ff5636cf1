/*
 * Pairs a step name with a mutable list of its variants.
 */
package com.jalvetec.laihuabase.model.illustrate

data class IllustratePathStep(
    val name: String,
    val variants: ArrayList<IllustrateVariant>
)
