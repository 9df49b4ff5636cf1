/*
 * Tracks per-user task rewards in SPUtils: each PrivilegeKey can be granted once, adding its
 * maxDay to a running total. computeTotalShareTime lowers that total by one per call, never below
 * zero. The market-score reward needs sIsClickScore set by the caller, setClickScoreTime recorded
 * at the click, and saveUserMarketScore called at least ten SECOND_1 units later.
 */
package com.jalvetec.video.share

import android.text.TextUtils
import android.util.Log
import com.jalvetec.framework.utils.FkConstants
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.xlog.JalvetecLogger

/**
 *  ****************************************************************
 *
 *  Description: 被评分 被分享后 特权的后台操作
 *
 *  ****************************************************************
 */
/**
 * 被评分 被分享后 特权
 */
const val PRIVILEGE_TAG = "privilege"
private const val kUserDoScoreTime = "user_do_score_time"  // 点击评分的时间点
private const val kUserTotalTime = "user_total_time"  // 总时间


/**
 * Set by callers; saveUserMarketScore reads this flag and clears it.
 */
var sIsClickScore = false // 点击评分按钮
var sIsClickShareWorks = false // 点击分享作品按钮


fun isDoTaskGiveScore(): Boolean = isDoTask(PrivilegeKey.MARKET_SCORE)


/**
 * 是否做过某项任务
 */
fun isDoTask(key: PrivilegeKey): Boolean {
    return SPUtils.getBoolean(getUserKey(key.name), false)
}

/**
 * 记录点击评分的时间点
 */
fun setClickScoreTime() {
    val currentTime = System.currentTimeMillis()
    SPUtils.putLong(getUserKey(kUserDoScoreTime), currentTime)
}

/**
 * 判断是否达到有效点击的间隔值
 * 返回值
 *  间隔达到10秒：true
 *  否则：false
 */
fun isScoreTimeEnough(): Boolean {
    val doScoreTime = SPUtils.getLong(getUserKey(kUserDoScoreTime), 0)
    val currentTime = System.currentTimeMillis()
    // If no click time was stored, the default of 0 makes the gap large, so this returns true.
    return (currentTime - doScoreTime) >= 10 * FkConstants.SECOND_1
}


/**
 * 增加特权时间
 */
fun saveUserMarketScore() {
    Log.d(PRIVILEGE_TAG, "trySaveMarketScore sIsClickScore : $sIsClickScore")
    Log.d(PRIVILEGE_TAG, "isDoTaskGiveScore : ${!isDoTaskGiveScore()}")
    Log.d(PRIVILEGE_TAG, "isScoreTimeEnough : ${isScoreTimeEnough()}")
    if (sIsClickScore && !isDoTaskGiveScore() && isScoreTimeEnough()) {
        JalvetecLogger.t(PRIVILEGE_TAG)
        JalvetecLogger.d("saveUserMarketScore : ")
        savePrivilegeKeyDate(PrivilegeKey.MARKET_SCORE)
    }
    // Cleared on every call, so one click allows a single attempt.
    sIsClickScore = false
}

/**
 * 保存相应权限日期
 */
fun savePrivilegeKeyDate(key: PrivilegeKey) {
    // A key that was already granted adds nothing, so repeated grants cannot inflate the total.
    if (isDoTask(key)) {
        return
    }
    SPUtils.putBoolean(getUserKey(key.name), true)
    var totalTime = getTotalShareTime()
    totalTime += key.maxDay
    SPUtils.putInt(getUserKey(kUserTotalTime), totalTime)
}

/**
 * 获取用户的特权时间
 */
fun getTotalShareTime(): Int {
    val totalTime = SPUtils.getInt(getUserKey(kUserTotalTime), 0)
    return if (totalTime >= 0) totalTime else 0
}

/**
 * 减少特权时间
 */
fun computeTotalShareTime() {
    var totalTime = getTotalShareTime()
    if (totalTime != 0) {
        totalTime--
        SPUtils.putInt(getUserKey(kUserTotalTime), totalTime)
    }
}

/**
 * 获得用户 user id  key
 */
private fun getUserKey(key: String): String {
    // Example: user id 42 with user_total_time gives 42user_total_time, so each account keeps
    // separate values.
    return TextUtils.concat(AccountUtils.getUserId().toString(), key).toString()
}
