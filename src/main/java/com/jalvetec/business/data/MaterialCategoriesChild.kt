/*
 * Holds one category entry as a string id and a name.
 */
package com.jalvetec.business.data

data class MaterialCategoriesChild(
	val id: String,
	val name: String
)
