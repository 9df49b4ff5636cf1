/*
 * Holds one item's title, links, id, sort key and changeable favorites value.
 */
package com.jalvetec.business.data

data class ActionData(
    val title: String,
    val url: String,
    val thumbnailUrl: String,
    val id: String,
    val sort: Int,
    var favorites: Any? = null
)
