/*
 * Subtitle segment record with a millisecond-string to seconds converter.
 */
package com.jalvetec.business.data

data class SubtitleModel(
    val bg: String,
    val ed: String,
    val onebest: String,
    val speaker: String
) {
    fun toSecondByString(value: String): Float {
        // Unparsable text yields 0; "2500" gives 2.5 seconds.
        return (value.toIntOrNull() ?: 0) / 1000f
    }
}
