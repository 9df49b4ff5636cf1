package com.jalvetec.business.data

/**
 * One banner picture; linkUrl holds the JSON of a BannerTypeData that says what a tap opens.
 */
data class BannerData(
    var id: Int = 0,
    var title: String = "",
    var bannerUrl: String? = null,
    var linkUrl: String? = null
)
