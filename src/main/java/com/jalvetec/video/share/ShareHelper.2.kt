package com.jalvetec.video.share

import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.video.R
import com.umeng.socialize.bean.SHARE_MEDIA

fun eventCallback(event: String, result: String, platform: SHARE_MEDIA, page: String?) {
    val map = mutableMapOf<String, Any>()
    map["result"] = result
    map["channel"] = platform.getShareChannel()
    map["page_name"] = page ?: ""
}

fun shareTitle(title: String): String {
    return LhStringUtils.getString(title)
}

/**
 * Group shares to QQ or QZone default to person_works_share; every other case uses share_des.
 */
fun shareDescription(platfrom: SHARE_MEDIA, des: String?, isGroup: Boolean = false): String {
    val defaultDes =
        if (isGroup) {
            when (platfrom) {
                SHARE_MEDIA.QZONE, SHARE_MEDIA.QQ -> R.string.person_works_share.getS()
                else -> R.string.share_des.getS()
            }
        } else {
            R.string.share_des.getS()
        }
    // A null, empty or whitespace-only des is replaced by the default text.
    return if (des.isNullOrBlank()) defaultDes else des
}

fun ShareData?.getSource(): String {
    this?.isGroup()
    return ""
}
