/*
 * Immutable user record holding avatar URL, nickname and an integer sex code.
 */
package com.jalvetec.business.data.team

data class UserInfoX(
        val headImgUrl: String,
        val nickname: String,
        val sex: Int
)
