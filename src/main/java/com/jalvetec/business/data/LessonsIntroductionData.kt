package com.jalvetec.business.data

/**
 * Introduction text of a college lesson.
 */
class LessonsIntroductionData(
    var id: String = "",
    var title: String = "",
    var introduction: String = ""
)
