package com.jalvetec.business.data

/**
 * A video offered for import: file path, cover path, duration in seconds, whether the user has
 * picked it and whether it is a video file.
 */
class VideoImportEntity(
    var path: String,
    var coverPath: String,
    var duration: Long,
    var isSelect: Boolean,
    var isVideo: Boolean
)
