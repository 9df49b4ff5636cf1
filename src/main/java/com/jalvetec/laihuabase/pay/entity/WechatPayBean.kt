/*
 * Holds the WeChat Pay order parameters (app, partner and prepay ids, timestamp, nonce and
 * signature) together with the order's price and trade number.
 */
package com.jalvetec.laihuabase.pay.entity

data class WechatPayBean(
        val appid: String,
        val partnerid: String,
        val prepayid: String,
        val timestamp: Long,
        val price: Float,
        val originalPrice: String,
        val tradeNo: String,
        val noncestr: String,
        val sign: String
)
