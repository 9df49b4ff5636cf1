/*
 * Serializable hand image reference: its url plus the anchor point coordinates.
 */
package com.jalvetec.laihuabase.model

import java.io.Serializable

data class Hand(
    val anchorPointX: Float,
    val anchorPointY: Float,
    val url: String
) : Serializable
