/*
 * Keeps the signed-in account as JSON under a single preferences key and rebuilds it on demand.
 * Every read parses the stored JSON again, so callers always see the latest save. The profile view
 * and the phone-binding check both come from that parsed account.
 */
package com.jalvetec.business.data.dao

import com.google.gson.Gson
import com.jalvetec.business.data.UserEntity
import com.jalvetec.business.data.UserInfo
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.dataValidation.FormatValidationTools

class AccountMgr {

    companion object {
        private var ACCOUNT_KEY = "AccountMgr"
        private val mGson = Gson()

        fun getAccountInfo(): UserEntity? {
            var result: UserEntity? = null
            try {
                result = mGson.fromJson(SPUtils.getString(ACCOUNT_KEY), UserEntity::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return result
        }


        fun saveAccountInfo(entity: UserEntity) {
            SPUtils.putString(ACCOUNT_KEY, mGson.toJson(entity))
        }


        val userInfo: UserInfo
            get() {
                // Without a stored account, the returned UserInfo keeps its defaults.
                val result = UserInfo()
                val entity = getAccountInfo()
                if (entity != null) {
                    result.headImgUrl = entity.headImgUrl
                    result.nickname = entity.nickname
                }
                return result
            }

        /**
         * The property getter already compiles to getUserInfo, so this function needs a different
         * JVM name to avoid a signature clash.
         */
        @JvmName("userInfoOf")
        fun getUserInfo(): UserInfo = userInfo

        fun isBindPhone(): Boolean {
            val entity = getAccountInfo()
            // Counts as bound only when the phone is non-empty and exactly 11 characters long.
            return entity != null && !FormatValidationTools.isEmpty(entity.phone) && entity.phone?.length == 11
        }
    }


}
