/*
 * Top level of a lessons directory: an id, a name and its list of chapters.
 */
package com.jalvetec.business.data

data class LessonsDirectoryData(
    val id: String,
    val name: String,
    var lessonDirectory: List<LessonsDirectoryChapterData>
)
