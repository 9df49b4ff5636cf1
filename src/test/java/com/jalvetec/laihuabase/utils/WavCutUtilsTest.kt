/*
 * Writes a 16-bit mono 8000 Hz WAV whose LIST chunk sits before the data chunk, then cuts
 * millisecond ranges from it with WavCutUtils. It checks the output bytes, header sizes and length
 * in seconds. The output always has a 44-byte header and no LIST chunk. The range end is clipped
 * to the file's length, and an empty range or one starting past the end is refused.
 */
package com.jalvetec.laihuabase.utils

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class WavCutUtilsTest {

    @get:Rule
    val folder = TemporaryFolder()

    /** 16-bit mono at 8000 Hz (16000 bytes a second), with a LIST chunk before the data. */
    private fun writeWav(file: File, samples: ByteArray) {
        val list = "INFOtest".toByteArray()
        // 12 for RIFF/size/WAVE, 24 for the fmt chunk (8 header + 16 body), then 8 + payload each
        // for LIST and data.
        val b = ByteBuffer.allocate(12 + 24 + 8 + list.size + 8 + samples.size).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size counts everything after its own 8 bytes.
        b.put("RIFF".toByteArray()).putInt(b.capacity() - 8).put("WAVE".toByteArray())
        // PCM format 1, 1 channel, 8000 Hz, 16000 bytes a second, 2-byte frames, 16 bits.
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        b.put("LIST".toByteArray()).putInt(list.size).put(list)
        b.put("data".toByteArray()).putInt(samples.size).put(samples)
        file.writeBytes(b.array())
    }

    @Test
    fun cutsTheRequestedRange() {
        // 32000 bytes at 16000 bytes a second is 2 seconds.
        val samples = ByteArray(32000) { (it * 7 % 251).toByte() } // 2 seconds
        val src = folder.newFile("src.wav")
        writeWav(src, samples)
        assertEquals(2f, WavCutUtils.getTimeLen(src), 0.001f)

        val dst = File(folder.root, "out/cut.wav")
        // 500 to 1500 ms is 16 bytes a millisecond times 500 and 1500, so bytes 8000 to 24000 of
        // the data.
        assertTrue(WavCutUtils.cut(src, dst, 500, 1500))

        val out = dst.readBytes()
        assertEquals(44 + 16000, out.size)
        val header = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is 36 header bytes after the size field, plus the data.
        assertEquals(36 + 16000, header.getInt(4))
        // Offset 40 holds the data size in a 44-byte header, so the LIST chunk was not copied.
        assertEquals(16000, header.getInt(40))
        assertArrayEquals(samples.copyOfRange(8000, 24000), out.copyOfRange(44, out.size))
        assertEquals(1f, WavCutUtils.getTimeLen(dst), 0.001f)
    }

    @Test
    fun endIsClippedAndEmptyRangesRefused() {
        val samples = ByteArray(16000) { it.toByte() } // 1 second
        val src = folder.newFile("one.wav")
        writeWav(src, samples)
        val dst = File(folder.root, "tail.wav")
        // 750 ms starts at byte 12000; the 5000 ms end is past the 1 s file, so it is clipped to
        // 16000, leaving 4000 bytes.
        assertTrue(WavCutUtils.cut(src, dst, 750, 5000))
        assertArrayEquals(samples.copyOfRange(12000, 16000), dst.readBytes().copyOfRange(44, 44 + 4000))
        assertEquals(44 + 4000, dst.length().toInt())
        // A zero-length range writes nothing and returns false.
        assertFalse(WavCutUtils.cut(src, File(folder.root, "none.wav"), 1000, 1000))
        // A start beyond the 1-second file is refused.
        assertFalse(WavCutUtils.cut(src, File(folder.root, "past.wav"), 2000, 3000))
    }
}
