/*
 * Holds one wallet transaction record and formats its creation time. createTime is in seconds, so
 * both formatters multiply it by 1000 before passing milliseconds to DateTools.
 */
package com.jalvetec.laihuabase.pay.entity

import com.jalvetec.framework.utils.time.DateTools

class WalletHistoryEntity(
        val goodsBody: String,
        val quantity: Int,
        val type: Int,
        val createTime: Long,
        val total: String,
        val status: Int,
        val payType: Int,
        val tradeNo: String
){
    fun getFullTime(): String? {
        return DateTools.formatTime(createTime * 1000, "yyyy-MM-dd HH:mm:ss")
    }

    fun getSimpleTime(): String? {
        return DateTools.formatTime(createTime * 1000, "yyyy-MM-dd HH:mm")
    }

}
