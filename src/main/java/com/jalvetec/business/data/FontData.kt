package com.jalvetec.business.data

/**
 * A downloadable font material.
 */
class FontData(
    var id: String = "",
    var name: String = "",
    var url: String = "",
    var thumbnailUrl: String? = null
)
