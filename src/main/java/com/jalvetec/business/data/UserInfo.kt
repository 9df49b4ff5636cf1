package com.jalvetec.business.data

import java.io.Serializable

/**
 * The author shown on a video or template card: avatar and nickname.
 */
class UserInfo(
    var headImgUrl: String? = null,
    var nickname: String? = null
) : Serializable
