package com.jalvetec.laihuabase.model

import java.io.Serializable

/** A category of materials or templates. */
data class Category(
    val id: Int,
    val name: String,
    val type: Int = 0
) : Serializable

/** A category of the college (courses) home. */
data class CollegeCategory(
    val id: Int,
    val name: String,
    val icon: String? = null
) : Serializable

/** A recommended search word. */
data class RecommendTag(
    val id: Int = 0,
    val name: String
) : Serializable
