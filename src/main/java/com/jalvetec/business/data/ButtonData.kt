package com.jalvetec.business.data

/**
 * A button style material.
 */
class ButtonData(
    var id: String = "",
    var url: String = "",
    var thumbnailUrl: String? = null
)
