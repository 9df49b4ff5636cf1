/*
 * Coin package option whose mutable isSelect starts false; equality compares identity, not fields.
 */
package com.jalvetec.laihuabase.pay.entity

class CoinEntity(val id: Int, val price: String, val title: String, val number: Int, val originalPrice: String, var isSelect: Boolean = false) {
}
