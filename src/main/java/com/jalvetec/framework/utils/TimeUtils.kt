/*
 * Turns durations and timestamps into display strings: zero-padded countdowns at several
 * granularities and a relative "time ago" label. The constants give minute, half hour, hour, day
 * and month in milliseconds, with the month kept in Long because it passes the Int range. They
 * bound the ranges in getHowManyDaysAgo. Every function takes milliseconds except getHMSFormat,
 * which works in seconds.
 */
package com.jalvetec.framework.utils

import com.jalvetec.framework.utils.time.DateTools

import java.text.DecimalFormat

/** 1分钟*/
const val ONE_MINUTE: Int = 60 * 1000

/** 30分钟*/
const val HALF_HOUR: Int = ONE_MINUTE * 30

/** 1小时*/
const val ONE_HOUR: Int = 60 * ONE_MINUTE

/** 1天*/
const val ONE_DAY: Int = 24 * ONE_HOUR

/** 1月*/
const val ONE_MONTH: Long = 30L * ONE_DAY

//毫秒转时间 分钟:秒
fun getMinuteWithSecondFormat(millisecond: Long): String {
    // Integer division drops the sub-second part: 125,900 ms gives total 125, minute 2, second 5,
    // so "02:05"; minutes are not capped, so 3,725,000 ms gives "62:05".
    val total = millisecond / 1000
    val minute = total / 60
    val second = total % 60
    val format = DecimalFormat("00")
    return "${format.format(minute)}:${format.format(second)}"
}

/**
 * 计算距离结束时间
 */
fun getDHMSSFormat(timeleft: Long): String {
    // Each field divides what is left after the larger units are removed: 90,061,234 ms gives day
    // 1, hour 1, minute 1, second 1 and millSecond 234.
    val day = timeleft / (1000 * 60 * 60 * 24)
    val hour = (timeleft - day * 1000 * 60 * 60 * 24) / (1000 * 60 * 60)
    val minute = (timeleft - day * 1000 * 60 * 60 * 24 - hour * 1000 * 60 * 60) / (1000 * 60)
    val s = (timeleft - day * 1000 * 60 * 60 * 24 - hour * 1000 * 60 * 60 - minute * 1000 * 60)
    val second = s / 1000
    val millSecond = s - second * 1000
    // The last field keeps only the final two characters of the millisecond count, so 234 shows as
    // 34, while 5 stays "5" with no padding; the example above prints "01:01:01:01:34".
    return "${if (day < 10) "0$day" else day.toString()}:" +
            "${if (hour < 10) "0$hour" else hour.toString()}:" +
            "${if (minute < 10) "0$minute" else minute.toString()}:" +
            "${if (second < 10) "0$second" else second.toString()}:" +
            "${if (millSecond.toString().length > 2) millSecond.toString().substring(millSecond.toString().length - 2, millSecond.toString().length) else millSecond.toString()}"
}

/**
 * 计算距离结束时间
 */
fun getDHMSFormat(timeleft: Long): String {
    // Same peeling without milliseconds: 90,061,234 ms prints "01:01:01:01". A count of 100 days
    // or more prints all its digits.
    val day = timeleft / (1000 * 60 * 60 * 24) //天
    val hour = (timeleft - day * 24 * 60 * 60 * 1000) / (60 * 60 * 1000)
    val minute = (timeleft - day * 24 * 60 * 60 * 1000 - hour * 60 * 60 * 1000) / (60 * 1000)
    val second = (timeleft - day * 24 * 60 * 60 * 1000 - hour * 60 * 60 * 1000 - minute * 60 * 1000) / 1000
    return "${if (day < 10) "0$day" else day.toString()}:" +
            "${if (hour < 10) "0$hour" else hour.toString()}:" +
            "${if (minute < 10) "0$minute" else minute.toString()}:" +
            "${if (second < 10) "0$second" else second.toString()}"
}

fun getHMSFormat(timeleft: Long): String {
    // Under 60 seconds the value is returned straight away, e.g. 7 gives "00:00:07".
    if (timeleft < 60) {
        if (timeleft < 10) return "00:00:0$timeleft"
        return "00:00:$timeleft"
    }
    var hour = timeleft / 3600
    var minute = timeleft / 60
    val second = timeleft % 60
    // minute holds total minutes here, so 3,725 s gives minute 62, which becomes hour 1 and minute
    // 2, printed as "01:02:05".
    if (minute >= 60) {
        hour = minute / 60
        minute %= 60
    }
    return "${if (hour < 10) "0$hour" else hour.toString()}:" +
            "${if (minute < 10) "0$minute" else minute.toString()}:" +
            "${if (second < 10) "0$second" else second.toString()}"
}


/**
 * time is an epoch timestamp in milliseconds, compared with the current clock.
 */
fun getHowManyDaysAgo(time: Long): String {
    val nowDate = System.currentTimeMillis()
    if (nowDate >= time) {
        val difNow = nowDate - time
        when {
            difNow < ONE_MINUTE -> return "刚刚"
            // Range ends overlap the branch order: exactly ONE_HOUR gives "60分钟前", and 90 minutes
            // falls into the hour branch as "1小时前".
            difNow in ONE_MINUTE..ONE_HOUR -> return "${difNow / 1000 / 60}分钟前"
            difNow in (ONE_HOUR + 1)..ONE_DAY -> return "${difNow / 1000 / 60 / 60}小时前"
            difNow in (ONE_DAY + 1)..ONE_MONTH -> return "${difNow / 1000 / 60 / 60 / 24}天前"
            difNow in (ONE_MONTH + 1)..(ONE_MONTH + ONE_MONTH) -> return "1月前"
            difNow in (ONE_MONTH + ONE_MONTH + 1)..(ONE_MONTH * 3) -> return "2月前"
            difNow in (ONE_MONTH * 3 + 1)..(ONE_MONTH * 4) -> return "3月前"
        }
        // Gaps of more than four months fall through to an absolute date.
        return DateTools.formatTime(time, "yyyy-MM-dd")
    }
    // A time in the future also reads as "刚刚".
    return "刚刚"
}
