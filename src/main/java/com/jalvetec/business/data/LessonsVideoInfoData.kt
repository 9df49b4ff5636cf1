package com.jalvetec.business.data

/**
 * Video of one college lesson.
 */
class LessonsVideoInfoData(
    var id: String = "",
    var title: String = "",
    var videoUrl: String = ""
)
