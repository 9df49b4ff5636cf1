/*
 * Turns byte arrays into uppercase hexadecimal text, two characters per byte, as an extension and
 * as a plain function.
 */
package com.jalvetec.laihuabase.utils

import java.util.Locale

fun ByteArray?.byteToHexString(): String {
    if (this == null || this.isEmpty()) {
        return ""
    }
    val sb = StringBuilder()
    for (i in this.indices) {
        // Masking with 0xFF makes negative bytes positive: -1 becomes 255, then "ff", then "FF";
        // 10 gives "a", padded to "0A".
        var hex = Integer.toHexString(this[i].toInt() and 0xFF)
        if (hex.length < 2) {
            hex = "0$hex"
        }
        hex = hex.uppercase(Locale.ROOT)
        sb.append(hex)
    }
    return sb.toString()
}

/** Function form of [byteToHexString]. */
@JvmName("byteToHexStringOf")
fun byteToHexString(bytes: ByteArray?): String = bytes.byteToHexString()
