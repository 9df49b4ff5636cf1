/*
 * Holds a list of templates and an optional, nullable list of banners.
 */
package com.jalvetec.business.data

class TemplatePageWrapperData {
    var templateDatas: List<TemplateData> = listOf()
    var bannerData: List<BannerData>? = null
}
