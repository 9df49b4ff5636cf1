package com.jalvetec.framework.utils

import java.math.BigDecimal
import java.math.RoundingMode

object LhStringUtils {

    /**
     * True for null, "" and text of only whitespace.
     */
    @JvmStatic
    fun isBlank(str: CharSequence?): Boolean = str == null || str.isBlank()

    /**
     * True for null and "" (whitespace counts as content).
     */
    @JvmStatic
    fun isEmpty(str: CharSequence?): Boolean = str == null || str.isEmpty()

    /**
     * The text, or def when it is null.
     */
    @JvmStatic
    @JvmOverloads
    fun getString(str: String?, def: String = ""): String = str ?: def

    @JvmStatic
    fun equalsIgnoreCase(a: String?, b: String?): Boolean {
        if (a == null || b == null) return a == b
        return a.equals(b, ignoreCase = true)
    }

    /**
     * Whole number in the text (surrounding blanks allowed), def when it is not one.
     */
    @JvmStatic
    @JvmOverloads
    fun parseInt(str: String?, def: Int = 0): Int = str?.trim()?.toIntOrNull() ?: def

    /**
     * A price for display: at most two decimals, trailing zeros dropped ("19.90" -> "19.9",
     * "20.00" -> "20"); null or blank is "0", text that is no number is shown unchanged.
     */
    @JvmStatic
    fun getDisplayPrice(price: String?): String {
        if (isBlank(price)) return "0"
        val value = try {
            BigDecimal(price!!.trim())
        } catch (e: NumberFormatException) {
            return price!!
        }
        val scaled = value.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros()
        return if (scaled.signum() == 0) "0" else scaled.toPlainString()
    }

    /**
     * The file extension of a url or path without the dot ("a/b.PNG?x=1" -> "PNG"); "" when
     * the last segment has none.
     */
    @JvmStatic
    fun getUrlSuffix(url: String?): String {
        if (url.isNullOrEmpty()) return ""
        val path = url.substringBefore('#').substringBefore('?')
        val name = path.substringAfterLast('/')
        val dot = name.lastIndexOf('.')
        return if (dot < 0 || dot == name.lastIndex) "" else name.substring(dot + 1)
    }

    /**
     * A url the web view can load: one with no scheme gets "http://" in front.
     */
    @JvmStatic
    fun remedyUrlHttp(url: String?): String {
        val u = url?.trim() ?: return ""
        if (u.isEmpty()) return u
        return if (u.contains("://") || u.startsWith("javascript:", true) || u.startsWith("about:", true)
            || u.startsWith("file:", true) || u.startsWith("data:", true)) {
            u
        } else {
            "http://" + u.removePrefix("//")
        }
    }

    /**
     * Splits the url at separator and replaces every part equal to from by to, e.g.
     * ("https://h/main/1", "/", "main", "information") -> "https://h/information/1".
     */
    @JvmStatic
    fun replaceApplyUrl(url: String, separator: String, from: String, to: String): String {
        if (separator.isEmpty()) return url
        return url.split(separator).joinToString(separator) { if (it == from) to else it }
    }
}
