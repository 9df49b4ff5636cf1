/*
 * Encodes frames into an animated GIF stream in three phases. The constructor writes the header,
 * logical screen and looping extension. Each addImage call quantizes one frame, writes its delay,
 * descriptor and local colour table, then its LZW-compressed indices in sub-blocks. finishEncoding
 * writes the trailer once, and the finished flag then blocks further frames.
 */
package com.jalvetec.laihuabase.render.gif.gifencoder

import java.io.IOException
import java.io.OutputStream

/**
 * Writes an animated GIF89a to out: screen width x height, looping loopCount times (0 = for
 * ever). Each frame (ARGB pixels) gets its own palette of up to 256 colours, chosen from its
 * most used colours at 5 bits per channel, and is LZW compressed.
 */
class GifEncoder(
    private val out: OutputStream,
    private val screenWidth: Int,
    private val screenHeight: Int,
    loopCount: Int
) {
    private var finished = false

    init {
        // Sizes are written as two little-endian bytes, so they must fit 1..65535.
        require(screenWidth in 1..0xFFFF && screenHeight in 1..0xFFFF) { "bad gif size" }
        out.write("GIF89a".toByteArray(Charsets.US_ASCII))
        writeShort(screenWidth)
        writeShort(screenHeight)
        out.write(0) // no global colour table
        out.write(0) // background colour index
        out.write(0) // pixel aspect ratio
        // NETSCAPE2.0 application extension: loop count.
        out.write(0x21)
        out.write(0xFF)
        out.write(11)
        out.write("NETSCAPE2.0".toByteArray(Charsets.US_ASCII))
        // A 3-byte sub-block: id 1, then the 16-bit loop count, closed by the 0 below.
        out.write(3)
        out.write(1)
        writeShort(loopCount)
        out.write(0)
    }

    /** Adds a frame of width x (rgb.size / width) pixels. */
    @Throws(IOException::class)
    fun addImage(rgb: IntArray, width: Int, options: ImageOptions): GifEncoder {
        check(!finished) { "encoder finished" }
        // For example, 12 pixels at width 4 give 3 rows, while 10 pixels at width 4 are rejected.
        require(width > 0 && rgb.size % width == 0) { "pixels don't fill rows of $width" }
        val height = rgb.size / width
        val (palette, indices) = quantize(rgb)
        // Five colours give 3 bits, so the table below has 8 entries, with the unused ones padded
        // as black (0).
        val bits = paletteBits(palette.size)
        // Graphic control extension: delay, no transparency.
        out.write(0x21)
        out.write(0xF9)
        out.write(4)
        // Packed byte 0: no disposal method and no transparency flag; the later 0s are the unused
        // transparent index and the block terminator.
        out.write(0)
        writeShort(options.delayCentiseconds)
        out.write(0)
        out.write(0)
        // Image descriptor with a local colour table.
        out.write(0x2C)
        writeShort(options.left)
        writeShort(options.top)
        writeShort(width)
        writeShort(height)
        // 0x80 sets the local table flag, and the low three bits hold bits-1; a palette of at most
        // 256 colours keeps bits in 1..8.
        out.write(0x80 or (bits - 1))
        val tableSize = 1 shl bits
        for (i in 0 until tableSize) {
            val c = if (i < palette.size) palette[i] else 0
            out.write((c shr 16) and 0xFF)
            out.write((c shr 8) and 0xFF)
            out.write(c and 0xFF)
        }
        // GIF needs a minimum code size of at least 2, so palettes of 1 or 2 colours still use 2.
        val minCodeSize = maxOf(2, bits)
        out.write(minCodeSize)
        writeSubBlocks(lzw(indices, minCodeSize))
        return this
    }

    /** Writes the trailer; the stream stays open. */
    @Throws(IOException::class)
    fun finishEncoding() {
        if (finished) return
        finished = true
        out.write(0x3B)
        out.flush()
    }

    /**
     * Little-endian, low byte first; only the low 16 bits are written.
     */
    private fun writeShort(value: Int) {
        out.write(value and 0xFF)
        out.write((value shr 8) and 0xFF)
    }

    private fun writeSubBlocks(data: ByteArray) {
        var pos = 0
        while (pos < data.size) {
            // Data goes in length-prefixed blocks of at most 255 bytes, ended by a zero-length
            // block; 600 bytes become 255, 255 and 90, then 0.
            val n = minOf(255, data.size - pos)
            out.write(n)
            out.write(data, pos, n)
            pos += n
        }
        out.write(0)
    }

    companion object {
        /**
         * The smallest bits with 2^bits >= size, at least 1: a size of 0, 1 or 2 gives 1, 3 gives
         * 2, and 256 gives 8.
         */
        private fun paletteBits(size: Int): Int {
            var bits = 1
            while ((1 shl bits) < size) bits++
            return bits
        }

        /** Up to 256 colours (RGB) and each pixel's index into them. */
        internal fun quantize(rgb: IntArray): Pair<IntArray, ByteArray> {
            // Counts pixels per reduced 15-bit colour; alpha is ignored.
            val counts = HashMap<Int, Int>()
            for (p in rgb) {
                val key = reduce(p)
                counts[key] = (counts[key] ?: 0) + 1
            }
            val palette = counts.entries.sortedByDescending { it.value }.take(256).map { expand(it.key) }.toIntArray()
            val lookup = HashMap<Int, Int>()
            val indices = ByteArray(rgb.size)
            for (i in rgb.indices) {
                val key = reduce(rgb[i])
                // Caches the nearest palette index per reduced colour, so each distinct colour is
                // searched once. The byte holds indices 0..255 as signed, and lzw masks them back
                // with 0xFF.
                val index = lookup.getOrPut(key) { nearest(palette, expand(key)) }
                indices[i] = index.toByte()
            }
            return Pair(palette, indices)
        }

        /**
         * Keeps the top 5 bits of each channel: 0xFFFF8000 gives r 31, g 16, b 0.
         */
        private fun reduce(argb: Int): Int =
            (((argb shr 19) and 0x1F) shl 10) or (((argb shr 11) and 0x1F) shl 5) or ((argb shr 3) and 0x1F)

        private fun expand(key: Int): Int {
            val r = ((key shr 10) and 0x1F) shl 3
            val g = ((key shr 5) and 0x1F) shl 3
            val b = (key and 0x1F) shl 3
            // Copies the top 3 bits into the low 3 so the full range is restored: 31 gives 248|7 =
            // 255, and 16 gives 128|4 = 132.
            return (r or (r shr 5)) shl 16 or ((g or (g shr 5)) shl 8) or (b or (b shr 5))
        }

        private fun nearest(palette: IntArray, c: Int): Int {
            var best = 0
            var bestDist = Int.MAX_VALUE
            for (i in palette.indices) {
                val p = palette[i]
                val dr = ((p shr 16) and 0xFF) - ((c shr 16) and 0xFF)
                val dg = ((p shr 8) and 0xFF) - ((c shr 8) and 0xFF)
                val db = (p and 0xFF) - (c and 0xFF)
                val d = dr * dr + dg * dg + db * db
                if (d < bestDist) {
                    bestDist = d
                    best = i
                    // An exact match can't be beaten, so the search stops.
                    if (d == 0) break
                }
            }
            return best
        }

        /** GIF variable-length LZW of the indices. */
        internal fun lzw(indices: ByteArray, minCodeSize: Int): ByteArray {
            // For minCodeSize 2, clear is 4 and end is 5, new codes start at 6, and codes start 3
            // bits wide.
            val clear = 1 shl minCodeSize
            val end = clear + 1
            val output = java.io.ByteArrayOutputStream()
            var bitBuffer = 0
            var bitCount = 0
            var codeSize = minCodeSize + 1
            fun emit(code: Int) {
                // Packs codes least significant bit first, writing each full byte as it fills.
                bitBuffer = bitBuffer or (code shl bitCount)
                bitCount += codeSize
                while (bitCount >= 8) {
                    output.write(bitBuffer and 0xFF)
                    bitBuffer = bitBuffer ushr 8
                    bitCount -= 8
                }
            }
            val table = HashMap<Long, Int>()
            var next = end + 1
            emit(clear)
            // An empty frame is just clear followed by end.
            if (indices.isEmpty()) {
                emit(end)
            } else {
                var prefix = indices[0].toInt() and 0xFF
                for (i in 1 until indices.size) {
                    val k = indices[i].toInt() and 0xFF
                    // The prefix code (below 4096) and the next byte form a unique long key.
                    val key = (prefix.toLong() shl 8) or k.toLong()
                    val code = table[key]
                    if (code != null) {
                        prefix = code
                        continue
                    }
                    emit(prefix)
                    // 4096 codes is the 12-bit limit; once it is reached, a clear code restarts
                    // the table and the code width.
                    if (next < 4096) {
                        table[key] = next++
                        if (next > (1 shl codeSize) && codeSize < 12) codeSize++
                    } else {
                        emit(clear)
                        table.clear()
                        next = end + 1
                        codeSize = minCodeSize + 1
                    }
                    // The pixel that broke the match starts the next string.
                    prefix = k
                }
                // Emits the pending string, then the end code.
                emit(prefix)
                emit(end)
            }
            // Leftover bits are padded with zeros into a final byte.
            if (bitCount > 0) output.write(bitBuffer and 0xFF)
            return output.toByteArray()
        }
    }
}
