/*
 * Payment outcome as status and platform codes; prepayid may be omitted when constructing.
 */
package com.jalvetec.laihuabase.pay.entity

data class PayResultData(val status: Int, val platform: Int, val prepayid: String = "")
