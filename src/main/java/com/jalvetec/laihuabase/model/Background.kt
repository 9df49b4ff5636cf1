package com.jalvetec.laihuabase.model

import java.io.Serializable

/**
 * A scene's background: a color, or an image / svg / video file (fileType from
 * ValueOf.ElementFileType) at url.
 */
data class Background(
    var id: String,
    var url: String?,
    var opacity: Float = 1f,
    var fileType: Int = 1,
    var color: String? = null,
    var width: Int = 0,
    var height: Int = 0
) : Serializable

/**
 * The special effect (filter) laid over a scene.
 */
data class SpecialEffects(
    var id: String? = null,
    var url: String? = null,
    var isHasFilter: Boolean = false
) : Serializable
