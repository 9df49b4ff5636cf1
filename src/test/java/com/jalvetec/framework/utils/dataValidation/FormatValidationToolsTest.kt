package com.jalvetec.framework.utils.dataValidation

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormatValidationToolsTest {

    @Test
    fun emptyMeansNullOrNoCharacters() {
        assertTrue(FormatValidationTools.isEmpty(null))
        assertTrue(FormatValidationTools.isEmpty(""))
        assertFalse(FormatValidationTools.isEmpty(" "))
        assertFalse(FormatValidationTools.isEmpty("13800138000"))
    }

    @Test
    fun nicknamesWithEmojiAreFound() {
        assertFalse(FormatValidationTools.containsEmoji("小明_Tom-2024 (ok)!"))
        assertFalse(FormatValidationTools.containsEmoji(null))
        assertTrue(FormatValidationTools.containsEmoji("Tom\uD83D\uDE00"))      // 😀
        assertTrue(FormatValidationTools.containsEmoji("\u2764\uFE0F love"))    // ❤️
        assertTrue(FormatValidationTools.containsEmoji("\uD83C\uDDE8\uD83C\uDDF3")) // flag
        assertTrue(FormatValidationTools.containsEmoji("a\u2B50b"))             // ⭐
    }
}
