package com.jalvetec.laihuabase.render.util

import java.io.Serializable

/**
 * A cut of the edited video as fractions 0..1 of its length. area 1 keeps the part between
 * start and end (centre cut); any other area removes it and keeps both sides.
 */
data class CutInfoModel(
    val start: Float,
    val end: Float,
    val area: Int
) : Serializable {

    /** True when the cut keeps [start, end]; false when it removes it. */
    val isCenterCute: Boolean
        get() = area == 1

    /** True unless it keeps the whole video. */
    val isClip: Boolean
        get() = !(isCenterCute && start <= 0f && end >= 1f)

    /**
     * The kept ranges in microseconds of a video durationUs long; the video's time runs through
     * them in order.
     */
    fun keptRangesUs(durationUs: Long): List<LongRange> {
        val s = (start.coerceIn(0f, 1f) * durationUs).toLong()
        val e = (end.coerceIn(0f, 1f) * durationUs).toLong()
        return if (isCenterCute) {
            listOf(s until e)
        } else {
            listOf(0L until s, e until durationUs).filter { !it.isEmpty() }
        }
    }
}
