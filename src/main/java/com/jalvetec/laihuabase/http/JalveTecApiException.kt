/*
 * Exception pairing a numeric API code with its message text.
 */
package com.jalvetec.laihuabase.http

data class JalveTecApiException(val code:Int, val errorMsg:String) : Exception(errorMsg)
