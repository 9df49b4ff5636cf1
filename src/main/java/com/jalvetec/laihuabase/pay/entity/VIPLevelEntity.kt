/*
 * Describes one membership package and turns its raw integer flags into yes/no checks, such as
 * continuous, lifetime or non-VIP, for callers deciding what to show and charge.
 */
package com.jalvetec.laihuabase.pay.entity

import com.jalvetec.framework.utils.LhStringUtils

data class VIPLevelEntity(
        val id: String,
        val price: String,
        val month: Int,
        val originalPrice:String,
        val levelName: String,
        val levelName1: String,
        var isSelected:Boolean = false,
        val continuous: Int,
        var url: String?,
        val attached: Int,
        val newUserTime: Int,
        val newUserPrice: String,
        val description: String?,
        val lifetimeVip: Int,
        val type: Int,//1:vip,2:非vip
        val orderGoods: Any?,//已经购买过，订单信息
        val message: String?,//优惠描述
        val isEdu: Int,//1:edu专属价格
        var isCountDown: Boolean = false //是否显示倒计时
){
    fun isContinuous(): Boolean {
        return continuous == 1
    }

    fun isShowPromotion(): Boolean {
        return url?.let { return !LhStringUtils.isEmpty(it) } ?: false
    }

    fun getTipsText(): String? {
       return description
    }

    fun getRealPrice(): String {
        // Charges the new-user price whenever the new-user checks below pass, and the regular
        // price otherwise.
        return if(isNewUserPackage()) newUserPrice!! else price
    }

    fun isNewUserPackage(): Boolean {
        // Needs a nonzero numeric new-user price and a nonzero duration, so a price of "0" or
        // "0.00" falls back to the regular price.
        return newUserPrice != null && newUserPrice.toFloat() != 0f && newUserTime != 0
    }

    fun getNewUserEndTime(startTime: Long):Long{
        // Treats newUserTime as hours, so a value of 24 adds 24 × 3,600,000 = 86,400,000 ms to
        // startTime.
        return startTime + newUserTime * 60L * 60 * 1000
    }

    fun isLifeTimePackage(): Boolean {
        return lifetimeVip == 1
    }

    fun isNonVIPEntity(): Boolean {
        return type == 2
    }

    fun getSpreadText(): String? {
        return message
    }

    fun isBuyed() = orderGoods != null
}
