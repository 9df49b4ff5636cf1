/*
 * Holds a path string plus mutable lists of rules, step slots and step visuals.
 */
package com.jalvetec.laihuabase.model.illustrate

data class IllustrateOverView(
        val path: String,
        val rules: ArrayList<IllustrateRules>,
        val pathStepSlots: ArrayList<IllustrateSlots>,
        val pathStepVisuals: ArrayList<IllustrateStepVisuals>
)
