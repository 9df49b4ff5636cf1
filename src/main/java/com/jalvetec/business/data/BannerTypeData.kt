package com.jalvetec.business.data

/**
 * What a banner or splash tap opens: type 1 is a web page at linkUrl; data carries the extra
 * value of other types.
 */
data class BannerTypeData(
    var type: Int = 0,
    var data: String? = null,
    var linkUrl: String? = null
)
