/*
 * Holds one subtitle line whose times are stored in seconds and read back in milliseconds.
 */
package com.jalvetec.laihuabase.model

import java.io.Serializable

data class SubtitleItemData(
        @get:JvmName("startTimeSeconds") val startTime: Float, @get:JvmName("endTimeSeconds") val endTime: Float, //单位为s[可能使用秒浮点表示法，如0.02]
        var text: String
) : Serializable {
    /**
     * toLong truncates toward zero, so 1.5 s gives 1500.
     */
    fun getStartTime() = (startTime * 1000L).toLong() //原数据单位为秒

    fun getEndTime() = (endTime * 1000L).toLong() //原数据单位为秒

    /**
     * A start time of -1 marks a VIP tip instead of a timed line.
     */
    fun isVipTips() = startTime == -1.0f
}
