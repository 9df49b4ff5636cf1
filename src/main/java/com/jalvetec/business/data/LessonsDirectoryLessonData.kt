package com.jalvetec.business.data

/**
 * One lesson inside a chapter of a college course directory.
 */
data class LessonsDirectoryLessonData(
    val id: String,
    val name: String
)
