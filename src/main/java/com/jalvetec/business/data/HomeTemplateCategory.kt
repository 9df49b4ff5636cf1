/*
 * Groups a list of Category entries under one numeric id and display name.
 */
package com.jalvetec.business.data

import com.jalvetec.laihuabase.model.Category

data class HomeTemplateCategory(
    val id: Int,
    val name: String,
    val data: ArrayList<Category>
)
