/*
 * Top-level helpers, exposed to Java as DateToolsKt, turn epoch milliseconds or UTC timestamp
 * strings into display text or milliseconds using DateTools.
 */
@file:JvmName("DateToolsKt")

package com.jalvetec.framework.utils.time

import java.text.SimpleDateFormat

fun Long.parsetLHTime():String{
    val current = System.currentTimeMillis()
    val before = (current-this)/1000
    // Checks run in order. A different year gives yyyy-MM-dd; otherwise the elapsed seconds pick
    // just-now, minutes, hours, days under three, or MM-dd. For example, 7,200 s gives 2 hours.
    return when{
        DateTools.formatTime(this, "yyyy") != DateTools.formatTime(
            current,"yyyy") -> {
            DateTools.formatTimeLimit(this)
        }
        before < 60 -> { "刚刚"}
        before < 3600 -> { "${(before / 60).toInt()}分钟前"}
        before < 3600 * 24 -> { "${(before / 3600).toInt()}小时前"}
        before < 3600 * 24 * 3 -> { "${(before / (3600 * 24)).toInt()}天前"}
        else -> { DateTools.formatTime(this, "MM-dd")}
    } }
// 输入形如 yyyy-MM-dd'T'HH:mm:ss.SSSZ 的 UTC 时间
fun getTimeFromUTC(str: String?): String {
    if(str != null ){
        var inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z")
        // Z becomes " UTC" so the space-separated Z pattern reads it as a zone; parse throws on
        // input that does not match.
        var date = inputFormat.parse(str.replace("Z", " UTC"))
        return DateTools.formatTimeLimit(date.time);
    }else{
        return ""
    }
}

fun getTimesmapFromUTC(str: String?): Long {
    if(str != null ){
        var inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z")
        var date = inputFormat.parse(str.replace("Z", " UTC"))
        return date.time
    }else{
        return 0;
    }
}
