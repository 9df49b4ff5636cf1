/*
 * One VIP level: its type, its name, a text price and an integer per feature, such as music, fonts
 * or watermark.
 */
package com.jalvetec.laihuabase.pay.entity

class VIPFeatureEntity(
        val levelType: Int,
        val payForMusic: Int,
        val payForFont: Int,
        val individuationShare: Int,
        val transferAnimation: Int,
        val nonWatermark: Int,
        val nonTrailer: Int,
        val payForMaterial: Int,
        val payForTemplate: Int,
        val price: String,
        val levelName: String
)
