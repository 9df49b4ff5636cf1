package com.jalvetec.laihuabase.model

import java.io.Serializable

/**
 * A music, record, picture or video material, from the server or the device. duration in
 * seconds; payType 0 = free.
 */
data class MediaMaterial(
    val id: String,
    val url: String,
    val thumbnailUrl: String? = null,
    val title: String = "",
    val duration: Float = 0f,
    val artist: String? = null,
    val author: String? = artist,
    val payType: Int = 0,
    val tag: String? = null,
    var mIsChoose: Boolean = false,
    var isSelected: Boolean = false
) : Serializable

/** A picture of the user's picture library. */
data class PictureMaterial(
    val id: String,
    val url: String,
    val thumbnailUrl: String? = null,
    val title: String? = null,
    val width: Int = 0,
    val height: Int = 0,
    var mIsChoose: Boolean = false
) : Serializable

/** A cloud material handed to the player screens. */
data class CloudMaterialBean(
    val id: String,
    val url: String,
    val thumbnailUrl: String?,
    val title: String?,
    val duration: Float
) : Serializable
