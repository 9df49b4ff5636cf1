package com.jalvetec.framework.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LhStringUtilsTest {

    @Test
    fun parseIntReadsWholeNumbersAndFallsBack() {
        assertEquals(123, LhStringUtils.parseInt(" 123 "))
        assertEquals(-7, LhStringUtils.parseInt("-7"))
        assertEquals(0, LhStringUtils.parseInt("12a"))
        assertEquals(0, LhStringUtils.parseInt(null))
        assertEquals(5, LhStringUtils.parseInt("1.5", 5))
    }

    @Test
    fun displayPriceKeepsTwoDecimalsWithoutTrailingZeros() {
        assertEquals("19.9", LhStringUtils.getDisplayPrice("19.90"))
        assertEquals("20", LhStringUtils.getDisplayPrice("20.00"))
        assertEquals("0.01", LhStringUtils.getDisplayPrice("0.005"))
        assertEquals("100", LhStringUtils.getDisplayPrice("1E+2"))
        assertEquals("0", LhStringUtils.getDisplayPrice(""))
        assertEquals("0", LhStringUtils.getDisplayPrice("0.00"))
        assertEquals("free", LhStringUtils.getDisplayPrice("free"))
    }

    @Test
    fun urlHelpers() {
        assertEquals("PNG", LhStringUtils.getUrlSuffix("https://a.b/c/d.PNG?x=1.jpg#top"))
        assertEquals("", LhStringUtils.getUrlSuffix("https://a.b/c.d/file"))
        assertEquals("http://a.b/c", LhStringUtils.remedyUrlHttp(" a.b/c "))
        assertEquals("https://a.b", LhStringUtils.remedyUrlHttp("https://a.b"))
        assertEquals(
            "https://h/information/1?main=2",
            LhStringUtils.replaceApplyUrl("https://h/main/1?main=2", "/", "main", "information")
        )
    }

    @Test
    fun blankAndEmpty() {
        assertTrue(LhStringUtils.isBlank(" \t"))
        assertFalse(LhStringUtils.isEmpty(" "))
        assertTrue(LhStringUtils.isEmpty(null))
        assertEquals("def", LhStringUtils.getString(null, "def"))
        assertTrue(LhStringUtils.equalsIgnoreCase("Temp", "tEMP"))
        assertFalse(LhStringUtils.equalsIgnoreCase(null, "temp"))
    }
}
