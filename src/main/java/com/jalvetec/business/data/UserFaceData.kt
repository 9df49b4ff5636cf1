package com.jalvetec.business.data

/**
 * The user's face picture used by the modelling (character) feature.
 */
class UserFaceData(
    var id: String = "",
    var url: String? = null
)
