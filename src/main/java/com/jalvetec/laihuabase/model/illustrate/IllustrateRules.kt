/*
 * Holds an id and eight rule values, with a Gson-based deep copy.
 */
package com.jalvetec.laihuabase.model.illustrate

import com.google.gson.Gson

data class IllustrateRules(
    val id: String,
    val distance: IllustrateRulesData,
    val rotate: IllustrateRulesData,
    val scale: IllustrateRulesData,
    val x: IllustrateRulesData,
    val y: IllustrateRulesData,
    val width: IllustrateRulesData,
    val height: IllustrateRulesData,
    val zIndex: IllustrateRulesData
) {
    /**
     * Serializing then parsing builds new nested objects, unlike data-class copy(), which shares
     * them.
     */
    fun deepCopy(): IllustrateRules {
        val jsonStr = Gson().toJson(this)
        return Gson().fromJson(jsonStr, this.javaClass)
    }
}
