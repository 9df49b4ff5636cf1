/*
 * Holds a coin balance as a string, not as a number.
 */
package com.jalvetec.laihuabase.pay.entity

data class CoinBalanceEntity(
        val coin: String
)
