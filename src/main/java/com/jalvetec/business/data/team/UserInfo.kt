/*
 * Immutable pair of an avatar image URL and a display nickname.
 */
package com.jalvetec.business.data.team

data class UserInfo(
        val headImgUrl: String,
        val nickname: String
)
