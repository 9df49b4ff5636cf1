/*
 * Carries the fields of a third-party login result and maps them to a UserEntity.
 */
package com.jalvetec.business.data

/**
 * Parameters without defaults must be supplied by the caller. levelType, nonWatermarkRemain,
 * isEdu, videoLevel and the two video days default to zero, isFirstLogin defaults to false, and
 * soomVideoRecording defaults to 300.
 */
class ThirdLoginData(
    val id: Long,
    val acc: String,
    val phone: String,
    val type: Int,
    val level: Int,
    val startDay: Int,
    val endDay: Int,
    val transformRemain: Int,
    val userClass: Int,
    val mailAddr: String,
    val nickname: String,
    val sex: Int,
    val headImgUrl: String,
    val money: String,
    val age: Int,
    val birth: String,
    val userType: Int,
    val sign: String,
    val qqId: String,
    val weiboId: String,
    val wechatId: Int,
    val qqUserInfo: Any,
    val weiboUserInfo: Any,
    val wechatUserInfo: String,
    val pro: Any,
    val transformRemains: Int,
    val loginType: String,
    val levelType: Int = 0,
    val appStartDay: Int,
    val appEndDay: Long,
    val nonWatermarkRemain: Int = 0,
    val isFirstLogin: Boolean = false,//是否是第一次登录
    val lifetimeVip: Int,
    val soomVideoRecording: Int = 300,
    val isEdu: Int = 0,
    val videoLevel: Int = 0,
    val videoStartDay: Long = 0L,
    val videoEndDay: Long = 0L
) {
    /**
     * The first nineteen arguments are positional, so their order must match UserEntity's
     * constructor. Fields such as level, startDay, endDay, mailAddr and money are not passed;
     * their slots get literal zeros instead. The trailing values are passed by name.
     */
    fun getUserEntity(): UserEntity {
        return UserEntity(
            id,
            acc,
            0,
            0,
            0,
            phone,
            type,
            0,
            0,
            nickname,
            headImgUrl,
            sex,
            levelType,
            appStartDay,
            appEndDay,
            nonWatermarkRemain,
            0,
            0,
            0L,
            isFirstLogin = isFirstLogin,
            loginType = loginType,
            lifetimeVip = lifetimeVip,
            soomVideoRecording = soomVideoRecording,
            isEdu = isEdu,
            videoLevel = videoLevel,
            videoStartDay = videoStartDay,
            videoEndDay = videoEndDay
        )
    }
}
