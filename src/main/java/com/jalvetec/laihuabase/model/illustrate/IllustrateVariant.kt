/*
 * Groups an optional text slot, visual slots and step visuals; all are nullable.
 */
package com.jalvetec.laihuabase.model.illustrate

data class IllustrateVariant(val textSlot: IllustrateSlots?, val visualSlots: ArrayList<IllustrateSlots>?, val visuals: ArrayList<IllustrateStepVisuals>?)
