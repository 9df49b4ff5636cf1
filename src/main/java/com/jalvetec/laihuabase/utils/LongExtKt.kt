@file:JvmName("LongExtKt")

package com.jalvetec.laihuabase.utils

/**
 * Seconds as mm:ss, e.g. 125 gives "02:05"; minutes are not capped.
 */
fun Long.getTimeFormatSecond(): String {
    val m = this / 60
    val s = this % 60
    return "${if (m < 10) "0$m" else m}:${if (s < 10) "0$s" else s}"
}
