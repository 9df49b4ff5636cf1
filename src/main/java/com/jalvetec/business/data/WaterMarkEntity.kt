package com.jalvetec.business.data

/**
 * Watermark switch from the common config (type 12): 1 adds the watermark on export.
 */
class WaterMarkEntity(
    var waterMark: Int = 0,
    var url: String? = null
)
