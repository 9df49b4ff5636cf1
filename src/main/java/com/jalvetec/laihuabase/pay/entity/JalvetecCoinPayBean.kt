/*
 * Immutable coin purchase record with float coin and price, plus trade number and uid.
 */
package com.jalvetec.laihuabase.pay.entity

data class JalvetecCoinPayBean(
        val coin: Float,
        val price: Float,
        val payType: Int,
        val originalPrice: String,
        val tradeNo: String,
        val uid: String,
        val title: String
)
