package com.jalvetec.business.sensors

/**
 * What a push message opens: type and linkUrl as a banner (BannerTypeData), id of the push
 * segment.
 */
data class Customized(
    val id: String?,
    val type: Int,
    val linkUrl: String?
)
