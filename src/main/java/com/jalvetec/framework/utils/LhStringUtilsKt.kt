/*
 * Helpers that turn colour text into Android colour ints, join transformed list items with commas,
 * derive disk cache keys and default nullable strings. Both parseColor forms run the text through
 * compatColorText before Color.parseColor and return a default on failure.
 */
package com.jalvetec.framework.utils

import android.graphics.Color
import com.jalvetec.framework.utils.function.isValid
import com.jalvetec.framework.utils.security.MD5Tools
import java.security.NoSuchAlgorithmException

fun parseColor(color: String): Int = parseColor(color, Color.BLACK)

fun parseColor(colorS: String, defColor: Int): Int {
    var result: Int
    try {
        // Normalising first lets "0xFF000000" and "323232" both parse; any exception from
        // Color.parseColor gives defColor.
        result = Color.parseColor(colorS.compatColorText())
    } catch (e: Exception) {
        result = defColor
    }
    return result
}

fun String.compatColorText(): String {
    var colorText = this
    //注意 参考{@link android.graphics.Color}
    if (colorText.toLowerCase().startsWith("0x")) {
        // "0xff323232" becomes "#ff323232"; bare text such as "323232" gets "#" prepended instead.
        colorText = colorText.replace("0x", "#", ignoreCase = true)
    } else if (!colorText.toLowerCase().startsWith("#")) {
        colorText = "#$colorText"
    }
    return colorText
}

/**
 * @param transform 将D转换成字符串
 */
fun <D> transformString(
    list: List<D>,
    transform: (data: D) -> String
): String {
    val stringBuilder = StringBuilder()
    list.forEachIndexed { index, data ->
        val value = transform(data)
        if (value.isValid()) {
            stringBuilder.append(value)
            // A comma follows each kept value except the one at the list's last index.
            if (index != list.lastIndex) {
                stringBuilder.append(",")
            }
        }
    }
    return stringBuilder.toString()
}

fun String.hashKeyForDisk(): String {
    var cacheKey: String
    try {
        cacheKey = MD5Tools.getStringMd5(this)
    } catch (e: NoSuchAlgorithmException) {
        // When MD5 is unavailable, the decimal hashCode string becomes the key.
        cacheKey = this.hashCode().toString()
    }
    return cacheKey
}

fun String?.getReal(def: String = ""): String {
    return LhStringUtils.getString(this, def)
}

/** Function form of [getReal]: str when it has text, else def. */
@JvmName("getRealOf")
fun getReal(str: String?, def: String = ""): String = str.getReal(def)

/**
 * "#323232".parseColor(): the colour, defColor (black) when the text is no colour.
 */
@JvmName("parseColorOf")
fun String.parseColor(defColor: Int = Color.BLACK): Int = parseColor(this, defColor)
