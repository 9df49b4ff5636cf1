/*
 * Holds an entry's id, title, URL, enabled flag and two icon IDs; only ic_normal is marked as a
 * drawable resource.
 */
package com.jalvetec.business.data

data class TofuBlockData(
    val id: Int,
    val title: String,
    val url: String,
    @androidx.annotation.DrawableRes val ic_normal: Int,
    val ic_pressed: Int,
    val enable: Boolean
)
