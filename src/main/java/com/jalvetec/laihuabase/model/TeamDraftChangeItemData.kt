package com.jalvetec.laihuabase.model

/**
 * One change of a team draft against its last version: type is "pic", "video", "text" or
 * "imageFrame"; url the new material (or text), data the new fill of a photo frame.
 */
data class TeamDraftChangeItemData(
    val type: String,
    var url: String? = null,
    var data: String? = null,
    val sceneIndex: Int,
    val spriteIndex: Int,
    val duration: Float? = null,
    val offsetX: Float? = null,
    val offsetY: Float? = null,
    val width: Float? = null,
    val height: Float? = null,
    val rotation: Float? = null,
    val filetype: Int? = null,
    val resourceId: String? = null
)
