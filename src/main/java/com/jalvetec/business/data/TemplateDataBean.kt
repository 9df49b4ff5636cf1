package com.jalvetec.business.data

import java.io.Serializable
import kotlin.random.Random

/**
 * A template or shared work as the server lists it (template details, find list, illustrate
 * templates, wonderful cases). The flags the extension functions in TemplateData.kt read:
 * great (liked), f (favorite), tt (bought), payType (0 free, above 0 VIP).
 */
class TemplateData : Serializable {
    var id: String = ""
    var title: String = ""
    var thumbnailUrl: String = ""
    // Preview video of the template
    var videoUrl: String = ""
    // Shared work video
    var url: String = ""
    // Cover for card lists
    var screen: String = ""
    var direction: Int = 0
    // Length in seconds
    var duration: Int = 0
    var during: Int = 0
    var userId: Long = 0
    var userInfo: UserInfo? = null
    var templateStyle: TemplateStyle? = null
    var payType: Int = 0
    // Price as the server writes it, e.g. "0" for a free template
    var price: String = "0"
    // Most scenes a presentation template takes; -1 means no limit
    var maxPathSteps: Int = -1
    // Publish time in seconds, as the server sends it
    var createTime: Long = 0
    var fileType: Int = 0
    // 1: simple template (replace texts and pictures), otherwise a full copy for editing
    var templateType: Int = 0
    var tags: List<String>? = null
    var categories: List<String>? = null
    var great: GreatData? = null
    var f: Any? = null
    var tt: String? = null
    var favorites: Int? = null
    var timesOfGreat: Int = 0
    var timesOfFavorite: Int = 0
    var timesOfComment: Int = 0
    var timesOfBrowser: Int = 0

    val timeGreat: String
        get() = formatCount(timesOfGreat)

    val timeComment: String
        get() = formatCount(timesOfComment)

    fun getTimeFavorite(): String = formatCount(timesOfFavorite)

    fun getTimeBorwser(): String = formatCount(timesOfBrowser)

    fun isSimpleTemplate(): Boolean = templateType == 1

    /**
     * One tag picked at random, or an empty string when there is none.
     */
    fun getRandomTag(): String = pickRandom(tags)

    fun getRandomCategory(): String = pickRandom(categories)

    private fun pickRandom(list: List<String>?): String {
        if (list.isNullOrEmpty()) return ""
        return list[Random.nextInt(list.size)]
    }

    class TemplateStyle(var styleId: Int = 0) : Serializable

    companion object {
        /**
         * Counts from 10000 up are written in units of ten thousand, e.g. 12345 gives "1.2w".
         */
        fun formatCount(count: Int): String {
            if (count < 10000) return count.coerceAtLeast(0).toString()
            val tenths = count / 1000
            return if (tenths % 10 == 0) "${tenths / 10}w" else "${tenths / 10}.${tenths % 10}w"
        }
    }
}
