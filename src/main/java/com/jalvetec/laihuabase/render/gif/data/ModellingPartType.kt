/*
 * Lists the part kinds, each with the lowercase name held in partName and a separate Gson
 * serialized name.
 */
package com.jalvetec.laihuabase.render.gif.data

import com.google.gson.annotations.SerializedName

enum class ModellingPartType(val partName: String) {
    /**
     * BODY is declared first but serializes as 10, so ordinal and JSON value differ for every
     * constant.
     */
    @SerializedName("10")
    BODY("body"),

    @SerializedName("0")
    EYE("eye"),

    @SerializedName("1")
    EYEBROW("eyebrow"),

    @SerializedName("2")
    FACE("face"),

    @SerializedName("3")
    GLASSES("glasses"),

    @SerializedName("4")
    HAIR("hair"),

    @SerializedName("5")
    CLOTHES("clothes"),

    @SerializedName("6")
    MOUTH("mouth"),

    @SerializedName("7")
    NOSE("nose"),

    @SerializedName("8")
    SHOES("shoes"),

    @SerializedName("9")
    TROUSERS("trousers")
}
