/*
 * Groups a list of MaterialCategoriesChild entries under a type given both as a string and as an
 * integer.
 */
package com.jalvetec.business.data

data class MaterialCategoriesData(
	val type: String,
	val typeValue: Int,
	val categories: ArrayList<MaterialCategoriesChild>
)
