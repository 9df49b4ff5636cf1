/*
 * Keeps app-wide VIP state: per-level feature limits fetched from the pay API into a shared list,
 * plus membership checks read from the stored account. getFeatureAvailable applies per-level
 * limits and getMinVIPPrice reports a price only after requestVIPFeature has succeeded. Until then
 * the list is empty. A top-level helper records the membership type through StatisHelper.
 */
package com.jalvetec.business.data.dao

import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.isSuccess
import com.jalvetec.laihuabase.pay.entity.VIPFeatureEntity
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.statics.StatisHelper
import com.jalvetec.laihuabase.utils.callBack
import com.jalvetec.laihuabase.utils.schedule

class VIPMgr private constructor(){
    companion object {
        val instance = VIPMgr()
    }

    /**
     * Each key names the VIPFeatureEntity flag that getFeatureAvailable checks for it.
     */
    interface FEATURE {
        companion object {
            val FEATURE_MUSCI = "payForMusic"
            val FEATURE_FONT = "payForFont"
            val FEATURE_SHARE = "individuationShare"
            val FEATURE_TRANSFER_ANIM = "transferAnimation"
            val FEATURE_WATERMARK =  "nonWatermark"
            val FEATURE_TRAILER = "nonTrailer"
            val FEATURE_MATERIAL = "payForMaterial"
            val FEATURE_TEMPLATE = "payForTemplate"
        }
    }
    /**
     * Replaced as a whole on each successful fetch. Empty means the limits were never loaded or
     * the server sent none.
     */
    var mFeatureList = arrayListOf<VIPFeatureEntity>()

    /**
     * Runs asynchronously. On failure the error is printed and the previous list is kept.
     */
    fun requestVIPFeature(){
        RetrofitMgr.getCommonRetrofit()
            .create(JalveTecApi.PayApi::class.java)
                .getVipFratureLimit()
                .schedule()
                .callBack({
                    if(it.isSuccess()){
                        mFeatureList.clear()
                        mFeatureList.addAll(it.data)
                        // Sent only after the list has been refilled.
                        RxBus.getDefault().send(2053)
                    }

                },{
                    it.printStackTrace()
                })
    }

    /**
     * False unless a stored account exists and its id equals userId, so another user's stored
     * account never counts.
     */
    fun isVIP(userId:Long):Boolean{
        val accountInfo = AccountMgr.getAccountInfo()
        if(accountInfo == null || accountInfo.id != userId)return false
        return accountInfo.isVIP
    }

    fun isVideoVip(userId:Long):Boolean{
        val accountInfo = AccountMgr.getAccountInfo()
        if(accountInfo == null || accountInfo.id != userId)return false
        return accountInfo.isVideoVip
    }

    /**
     * 根据功能类型判断当前会员等级是否可用该功能
     */
    fun getFeatureAvailable(feature:String):Boolean{
        val accountInfo = AccountMgr.getAccountInfo() ?:return false
        if(!isVIP(accountInfo.id))return false
        // With no limits loaded, every VIP gets every feature, including unknown keys.
        if(mFeatureList.isEmpty())return true
        // Uses the first entry whose levelType matches the account's level. A missing match or an
        // unknown feature key gives false. For example, level 2 with nonWatermark 1 allows
        // FEATURE_WATERMARK.
        return mFeatureList.firstOrNull { it.levelType == accountInfo.levelType }?.let {
            return@let when(feature){
                FEATURE.FEATURE_FONT->it.payForFont == 1
                FEATURE.FEATURE_MATERIAL->it.payForMaterial == 1
                FEATURE.FEATURE_MUSCI->it.payForMusic == 1
                FEATURE.FEATURE_SHARE->it.individuationShare == 1
                FEATURE.FEATURE_TEMPLATE->it.payForTemplate == 1
                FEATURE.FEATURE_TRAILER->it.nonTrailer == 1
                FEATURE.FEATURE_TRANSFER_ANIM->it.transferAnimation == 1
                FEATURE.FEATURE_WATERMARK->it.nonWatermark == 1
                else->false
            }
        }?.let {
            return@let it
        }?:false
    }

    fun getVipExpireTime():Long{
        val accountInfo = AccountMgr.getAccountInfo()
        // Compares against the current session's user id rather than a parameter, and a mismatch
        // returns 0.
        if(accountInfo == null || accountInfo.id != AccountUtils.userId)return 0
        // For example, an appEndDay of 1700000000 returns 1700000000000.
        return accountInfo.appEndDay * 1000
    }

    fun getVideoVipExpireTime():Long{
        val accountInfo = AccountMgr.getAccountInfo()
        if(accountInfo == null || accountInfo.id != AccountUtils.userId)return 0
        return accountInfo.videoEndDay * 1000
    }

    fun getMinVIPPrice():String{
        if(mFeatureList.isEmpty())return "0"
        var minPrice = mFeatureList[0].price.toFloat()
        mFeatureList.forEach {
            // Starting from the first price and comparing with <= keeps the lowest value, so
            // prices 30, 18 and 25 give 18.0.
            if(it.price.toFloat() <= minPrice){
                minPrice = it.price.toFloat()
            }
        }
        // The float's text form, such as 18.0, is what gets formatted.
        return LhStringUtils.getDisplayPrice(minPrice.toString())
    }

}


fun registerVipEvent(levelType:Int){
    // Only level 0 is labelled an ordinary user, and every other level counts as an app member.
    if(levelType == 0){
        StatisHelper.registerSuperProperty("vip_type","普通用户")
    }else{
        StatisHelper.registerSuperProperty("vip_type","APP会员")
    }
}
