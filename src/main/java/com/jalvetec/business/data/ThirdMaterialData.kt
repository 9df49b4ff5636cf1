/*
 * Holds one URL string as a value type with data-class equality.
 */
package com.jalvetec.business.data

data class ThirdMaterialData(
    val url: String
)
