/*
 * Immutable Alipay order record pairing a numeric price with a text original price.
 */
package com.jalvetec.laihuabase.pay.entity

data class AlipayBean(
        val info: String,
        val price: Float,
        val originalPrice: String,
        val payType: Int,
        val tradeNo: String)
