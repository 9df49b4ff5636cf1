/*
 * Sex enum with int values; Gson writes each constant as its quoted number.
 */
package com.jalvetec.laihuabase.render.gif.data

import com.google.gson.annotations.SerializedName

enum class SexType(val value:Int) {
    @SerializedName("-1") NONE(-1),
    @SerializedName("0") MALE(0),
    @SerializedName("1") FEMALE(1)
}
