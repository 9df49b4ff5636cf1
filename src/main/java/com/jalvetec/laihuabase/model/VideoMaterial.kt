package com.jalvetec.laihuabase.model

import java.io.Serializable

/**
 * 视频素材
 */
data class VideoMaterial(
    val id: String,
    val url: String,
    val thumbnailUrl : String?, //缩略图url
    val during: Float, //素材时长
    var mIsChoose: Boolean = false
) : Serializable
