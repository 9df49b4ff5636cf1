/*
 * Converts between epoch milliseconds, pattern-formatted date strings and durations. Most methods
 * build a new SimpleDateFormat on each call with the default locale and time zone. getYMDNum
 * reuses one US-locale instance and parseTime uses the China locale. On failure, string parsing
 * returns -1 from formatTime or FkConstants.ZERO_NUM from parseTime, and the getSecDiff overloads
 * pass -1 on as their failure value.
 */
package com.jalvetec.framework.utils.time

import com.jalvetec.framework.utils.FkConstants
import com.jalvetec.framework.utils.LhStringUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 十大常用格式:
yyyyMMdd
yyyyMMddHHmm
yyyyMMddHHmmss
yyyyMMddHHmmssSSS

yyyy-MM-dd
yyyy-MM-dd HH:mm
yyyy-MM-dd HH:mm:ss
yyyy-MM-dd HH:mm:ss.SSS

yyyy-M-d H:m:s
yyyy-M-d H:m:s.SSS


格式代码含义：
y - 年[数量大于1，表示多位。不满显示0]
M - 月
d - 日
H - 小时 (0-23)
h - 小时 (1-12)
m - 分
s - 秒
S - 毫秒
E - 星期几
a - am/pm
Z - 时差
 */
object DateTools {
    const val FORMAT_YYMMDDHHMM = "yyyyMMddHHmm"
    const val FORMAT_YYYY_MM_DD_HH_MM = "yyyy-MM-dd HH:mm"
    const val FORMAT_YYYY_MM_DD_FULL_TIME = "yyyy-MM-dd HH:mm:ss"
    const val FORMAT_YYYY_MM_DD_LIMIT_TIME = "yyyy-MM-dd"
    const val FORMAT_YYYY = "yyyy"
    const val FORMAT_HH_MM = "HH:mm"
    private var FORMAT_HH_MM_SS = "HH:mm:ss"
    const val MM_DD = "MM-dd"
    private var FORMAT_MM_DD_HH_MM = "MM-dd HH:mm"
    private const val FORMAT_MM_SS = "mm:ss"

    fun formatTime(time: Long, param: String): String {
        val sdf = SimpleDateFormat(param)
        return sdf.format(Date(time))
    }

    fun formatTimeDefault(time: Long): String {
        val sdf = SimpleDateFormat(FORMAT_YYYY_MM_DD_FULL_TIME)
        return sdf.format(Date(time))
    }

    fun formatTimeLimit(time: Long, format: String = ""): String {
        // An empty format falls back to yyyy-MM-dd; isOneDay relies on this default.
        val sdf = SimpleDateFormat(if (format.isEmpty()) FORMAT_YYYY_MM_DD_LIMIT_TIME else format)
        return sdf.format(Date(time))
    }

    fun formatTimeHours(time: Long): String {
        val sdf = SimpleDateFormat(FORMAT_HH_MM_SS)
        return sdf.format(Date(time))
    }

    fun formatTimeDayHours(time: Long): String {
        val sdf = SimpleDateFormat(FORMAT_MM_DD_HH_MM)
        return sdf.format(Date(time))
    }

    /**
     * Whole hours are dropped. For 3,725,000 ms: 62 minutes minus 60 gives 2, and 3725 seconds
     * minus 3720 gives 5, so the result is 02:05.
     */
    fun formatMmSs(millis: Long): String {
        return String.format(
            "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(
                TimeUnit.MILLISECONDS.toHours(millis)
            ), TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(millis)
            )
        )
    }

    /**
     * Null, empty or unparseable input returns -1; a ParseException is printed, not thrown.
     */
    fun formatTime(time: String?, format: String): Long {
        var longTime = -1L
        if (time != null && time != "") {
            val sdf = SimpleDateFormat(format)
            try {
                longTime = sdf.parse(time).time
            } catch (e: ParseException) {
                e.printStackTrace()
            }

        }
        return longTime
    }

    /**
     * time1 must already be in yyyy-MM-dd form, since it is compared as text. A null time1 or a
     * time2 of 0 gives false.
     */
    fun isOneDay(time1: String?, time2: Long): Boolean {
        if (time1 == null || time2 == 0L) {
            return false
        }
        val time1Day = time1
        val time2Day = formatTimeLimit(time2)

        return time1Day == time2Day
    }

    /**
     * If the year and day-of-year match those of now, it returns "today" plus HH:mm; otherwise it
     * returns yyyy-MM-dd HH:mm.
     */
    fun getTheDayOrHMS(time: Long): String {
        val currentCalendar = Calendar.getInstance()
        currentCalendar.time = Date(System.currentTimeMillis())

        val otherCalendar = Calendar.getInstance()
        otherCalendar.time = Date(time)
        // 年份相同并且在同一天
        return if (currentCalendar.get(Calendar.YEAR) == otherCalendar.get(Calendar.YEAR) &&
            currentCalendar.get(Calendar.DAY_OF_YEAR) - otherCalendar.get(Calendar.DAY_OF_YEAR) == 0
        ) {
            "今天 " + formatTime(time, FORMAT_HH_MM)
        } else {
            formatTime(time, FORMAT_YYYY_MM_DD_HH_MM)
        }

    }

    // 计算时间差
    fun getSecDiff(time1: String, time2: String): Long {
        // Both strings use yyyy-MM-dd HH:mm:ss. If either fails to parse, the result is -1;
        // otherwise it is the absolute difference in seconds, truncated, so 1,500 ms apart gives
        // 1.
        val mTime1 = formatTime(time1, FORMAT_YYYY_MM_DD_FULL_TIME)
        val mTime2 = formatTime(time2, FORMAT_YYYY_MM_DD_FULL_TIME)
        if (mTime1 == -1L || mTime2 == -1L) {
            return -1L
        }
        return if (mTime1 > mTime2) {
            (mTime1 - mTime2) / 1000
        } else {
            (mTime2 - mTime1) / 1000
        }
    }

    // 计算时间差
    fun getSecDiff(lTime1: Long, time2: String): Long {
        val mTime2 = formatTime(time2, FORMAT_YYYY_MM_DD_FULL_TIME)
        if (lTime1 == -1L || mTime2 == -1L) {
            return -1L
        }

        return if (lTime1 > mTime2) {
            (lTime1 - mTime2) / 1000
        } else {
            (mTime2 - lTime1) / 1000
        }
    }

    // 计算时间差
    fun getSecDiff(lTime1: Long, lTime2: Long): Long {
        // A -1 on either side returns -1; otherwise the result is the absolute difference in whole
        // seconds.
        if (lTime1 == -1L || lTime2 == -1L) {
            return -1L
        }

        return if (lTime1 > lTime2) {
            (lTime1 - lTime2) / 1000
        } else {
            (lTime2 - lTime1) / 1000
        }
    }

    /**
     * The US locale keeps the output to ASCII digits so that toInt in getYMDNum can parse it.
     */
    private val YMD_NUM_FORMAT = SimpleDateFormat("yyyyMMdd", Locale.US)

    /**
     * Returns the local date as a yyyyMMdd number, so a later day is a larger number;
     * hasPastNatureDay relies on this ordering.
     */
    fun getYMDNum(time: Long): Int {
        val timeStr: String = YMD_NUM_FORMAT.format(Date(time))
        return timeStr.toInt()
    }

    /**
     * 将字符串转为时间戳
     */
    fun parseTime(timeStamp: String?): Long {
        // Null input, a parse exception and a null parse result all map to FkConstants.ZERO_NUM as
        // a Long.
        return timeStamp?.run {
            try {
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(this)?.time
                    ?: FkConstants.ZERO_NUM.toLong()
            } catch (e: Exception) {
                FkConstants.ZERO_NUM.toLong()
            }
        } ?: FkConstants.ZERO_NUM.toLong()
    }

    /**
     * 是否为过去的自然日
     * true :过去 false :同一天
     */
    fun hasPastNatureDay(oldTime: Long): Boolean {
        val mCurrTime = System.currentTimeMillis()
        // Any earlier local calendar day counts as past, even a time one minute before midnight.
        return getYMDNum(mCurrTime) > getYMDNum(oldTime)
    }

    /**
     * 当前时间是否在一个限定范围
     * @param startTime 格式 yyyy-MM-dd HH:mm:ss
     * @param endTime  格式 yyyy-MM-dd HH:mm:ss
     */
    fun isCurrTimeBelongRegion(startTime: String, endTime: String): Boolean {
        if (LhStringUtils.isBlank(startTime) || LhStringUtils.isBlank(endTime)) {
            return false
        }
        val mCurrTime = System.currentTimeMillis()
        val mStartTime = parseTime(startTime)
        val mEndTime = parseTime(endTime)
        // Both bounds are inclusive. An unparseable bound becomes FkConstants.ZERO_NUM before this
        // comparison.
        return mStartTime <= mCurrTime && mEndTime >= mCurrTime
    }

    /**
     * Zero or negative input gives 00:00:00, and 100 or more hours is capped at 99:59:59. For
     * 3725: minute is 62, then hour is 1, minute is 2 and second is 3725-3600-120=5, giving
     * 01:02:05.
     */
    fun secToTime(time: Int): String {
        var timeStr: String? = null
        var hour = 0
        var minute = 0
        var second = 0
        if (time <= 0) {
            return "00:00:00"
        } else {
            minute = time / 60
            if (minute < 60) {
                second = time % 60
                timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second)
            } else {
                hour = minute / 60
                if (hour > 99)
                    return "99:59:59"
                minute %= 60
                second = time - hour * 3600 - minute * 60
                timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second)
            }
        }
        return timeStr
    }

    /**
     * Only 0 to 9 get a leading zero; negative numbers are printed unchanged.
     */
    fun unitFormat(i: Int): String {
        var retStr: String? = null
        if (i in 0..9) {
            retStr = "0$i"
        } else {
            retStr = "" + i
        }
        return retStr
    }
}
