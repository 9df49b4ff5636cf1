package com.jalvetec.framework.utils.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MD5ToolsTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun knownDigests() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Tools.getStringMd5(""))
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Tools.convert32("abc"))
        assertEquals("9e107d9d372bb6826bd81d3542a419d6",
            MD5Tools.convert32("The quick brown fox jumps over the lazy dog"))
        assertEquals("3cd24fb0d6963f7d", MD5Tools.convert16("abc"))
    }

    @Test
    fun fileDigestMatchesContentDigest() {
        val f = tmp.newFile("a.bin")
        f.writeText("The quick brown fox jumps over the lazy dog")
        assertEquals("9e107d9d372bb6826bd81d3542a419d6", MD5Tools.getFileMD5(f.absolutePath))
        assertNull(MD5Tools.getFileMD5(f.absolutePath + ".missing"))
    }
}
