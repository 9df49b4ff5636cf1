/*
 * Holds one chapter of a lessons directory: two names plus its lesson entries.
 */
package com.jalvetec.business.data

data class LessonsDirectoryChapterData(
    val name: String,
    val sortName: String,
    var lesson: List<LessonsDirectoryLessonData>
)
