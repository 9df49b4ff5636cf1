package com.jalvetec.video.share

/**
 * @Description: 新模板分享
 */
class ShareNewTemplateData(
    var duration: Long = 0,
    var purpose: String? = "",
    var templateType: String = "",
    var templateStyle: String = "",
    var publishTime: Int = 0,
    var priceType : String= "",
    var price:String =""
) : ShareVideoData()
