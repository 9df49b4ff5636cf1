/*
 * Immutable record of a gesture material: id, title and optional url_1, thumbnailUrl_1 and
 * nibCoord_1 strings.
 */
package com.jalvetec.laihuabase.model

data class GestureMaterial(
    val id: String,
    val url_1: String?,
    val thumbnailUrl_1: String?,
    val title: String,
    val nibCoord_1: String?
)
