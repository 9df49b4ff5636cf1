/*
 * Formats integer durations as mm:ss text and integers as fractions and percentages.
 */
@file:JvmName("IntExtKt")

package com.jalvetec.laihuabase.utils

import java.text.DecimalFormat

val decimalFormat = DecimalFormat("0.00")//格式化小数
val decimalFormat2 = DecimalFormat("0%")//格式化百分比

/**
 * 转换时间格式
 */
fun Int.getTimeFormat(): String {
    // Input is seconds: 125 gives "02:05", and since minutes are not capped, 6000 gives "100:00".
    val m: Int = this / 60
    val s: Int = this % 60
    return "${if (m < 10) "0$m" else m}:${if (s < 10) "0$s" else s}"
}

fun Int.getTimeFormatMilli():String{
    // Milliseconds are truncated to whole seconds first, so 65432 gives "01:05".
    val secondTmp = this / 1000
    val m: Int = secondTmp / 60
    val s: Int = secondTmp % 60
    return "${if (m < 10) "0$m" else m}:${if (s < 10) "0$s" else s}"
}

fun Int?.getMilliFormatSecond() = this?.div(1000) ?: 0

fun Int?.getPercentage():Float{
    return this?.run {
        // Rounds to two places by formatting then parsing: 1234 gives 12.34.
        decimalFormat.parse(decimalFormat.format(this.toFloat() / 100))?.toFloat() ?: 0f
    }?:0f
}

fun Int?.getPCT(dividend: Int = 100):String{
    return this?.run {
        decimalFormat2.format(this.toFloat() / dividend)
    }?:"0%"
}
