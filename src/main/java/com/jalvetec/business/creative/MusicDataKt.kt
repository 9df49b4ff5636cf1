/*
 * Formats a track's millisecond duration as a zero-padded minutes:seconds string.
 */
@file:JvmName("MusicDataKt")

package com.jalvetec.business.creative

fun MusicData.durationStr(): String {
    // Rounds to the nearest second, then splits it into minutes and seconds; for example 125,600
    // ms becomes 126 s, which is shown as "02:06".
    val second = Math.round(duration / 1000f)
    val minute = second / 60
    val secondNew = second - minute * 60
    return "${timeStr(minute)}:${timeStr(secondNew)}"
}

/**
 * Pads single digits only, so values of 100 or more keep all of their digits.
 */
private fun timeStr(timeStr: Int): String{
    return if (timeStr < 10){
        "0$timeStr"
    }else {
        "$timeStr"
    }
}
