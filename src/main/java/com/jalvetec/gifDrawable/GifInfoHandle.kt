/*
 * Reads the whole GIF into memory and parses it once in the constructor. Each image descriptor is
 * stored with the graphic control values read before it, and its pixels stay LZW-compressed.
 * Frames are rendered on demand by replaying them in order onto one shared ARGB canvas.
 * seekToFrame only steps forward from the last composed frame, disposing each frame before drawing
 * the next. For an earlier index it starts again from a cleared canvas. Seeks and recycle are
 * synchronized on the handle.
 */
package com.jalvetec.gifDrawable

import android.graphics.Bitmap
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * A GIF file opened for random access to its frames. The frames' compressed data is kept; a frame
 * is decoded (LZW) and composed over the frames before it (disposal methods, transparency) when it
 * is asked for, into the ARGB bitmap given. Times are in milliseconds.
 */
class GifInfoHandle private constructor(data: ByteArray) {

    /**
     * The whole file is read into memory; a read failure propagates as an IOException.
     */
    constructor(path: String) : this(File(path).readBytes())

    /**
     * use closes the stream once its bytes are read.
     */
    constructor(input: InputStream) : this(input.use { it.readBytes() })

    /**
     * colorTable is the frame's own table, else the global one. transparentIndex is -1 when the
     * frame has none, and data is the frame's sub-blocks joined together, still compressed.
     */
    private class Frame(
        val x: Int, val y: Int, val w: Int, val h: Int,
        val interlaced: Boolean,
        val colorTable: IntArray,
        val transparentIndex: Int,
        val disposal: Int,
        val delayMs: Int,
        val lzwMinCodeSize: Int,
        val data: ByteArray
    )

    val width: Int
    val height: Int
    /** Loop count from the NETSCAPE2.0 extension (0 = forever), 1 when the file has none. */
    val loopCount: Int
    private val frames = ArrayList<Frame>()
    private val backgroundColor: Int

    @Volatile
    var isRecycled = false
        private set

    // Composition state: canvas holds frame [current] composed; previous is kept for disposal 3.
    private var canvas: IntArray
    private var current = -1
    /**
     * Snapshot of the canvas from before the current frame was drawn; it is kept only when that
     * frame's disposal is 3.
     */
    private var restoreCopy: IntArray? = null

    init {
        val r = Reader(data)
        // Only the "GIF" prefix of the 6-byte signature is checked; the version letters are read
        // but not tested.
        val sig = String(CharArray(6) { r.u8().toChar() })
        if (!sig.startsWith("GIF")) throw IOException("Not a GIF file")
        width = r.u16()
        height = r.u16()
        // Bit 0x80 flags a global table, and the low 3 bits n give 2 shl n entries; for example, n
        // = 7 gives 256.
        val packed = r.u8()
        r.u8() // background colour index
        r.u8() // pixel aspect ratio
        val globalTable = if (packed and 0x80 != 0) r.colorTable(2 shl (packed and 7)) else null
        backgroundColor = 0 // frames clear to transparent, as browsers do
        // Graphic control values wait here until the next image descriptor takes them.
        var loops = 1
        var transparent = -1
        var disposal = 0
        var delay = 0
        loop@ while (r.hasMore()) {
            when (r.u8()) {
                0x21 -> {
                    val label = r.u8()
                    when (label) {
                        0xF9 -> {
                            r.u8() // block size 4
                            val p = r.u8()
                            // The delay is stored in hundredths of a second; for example, 5
                            // becomes 50 ms.
                            delay = r.u16() * 10
                            val t = r.u8()
                            // Bit 0 flags transparency, and bits 2 to 4 hold the disposal method.
                            transparent = if (p and 1 != 0) t else -1
                            disposal = (p shr 2) and 7
                            r.skipSubBlocks()
                        }
                        0xFF -> {
                            // subBlocks joins the 11-byte identifier with the following sub-block,
                            // so byte 11 is the sub-block id (1) and bytes 12 and 13 hold the
                            // little-endian loop count. For example, 00 00 means loop forever.
                            val block = r.subBlocks()
                            if (block.size >= 14 && String(block, 0, 11, Charsets.US_ASCII) == "NETSCAPE2.0" && block[11].toInt() == 1) {
                                loops = (block[12].toInt() and 0xff) or ((block[13].toInt() and 0xff) shl 8)
                            }
                        }
                        else -> r.skipSubBlocks()
                    }
                }
                0x2C -> {
                    val x = r.u16()
                    val y = r.u16()
                    val w = r.u16()
                    val h = r.u16()
                    val p = r.u8()
                    // With neither a local nor a global table, every index maps to opaque black.
                    val table = if (p and 0x80 != 0) r.colorTable(2 shl (p and 7)) else globalTable
                        ?: IntArray(256) { 0xff000000.toInt() }
                    val minCode = r.u8()
                    frames.add(
                        Frame(x, y, w, h, p and 0x40 != 0, table, transparent, disposal,
                            if (delay < 20) 100 else delay, minCode, r.subBlocks())
                    )
                    // The control values apply to one image only, so they are reset here.
                    transparent = -1
                    disposal = 0
                    delay = 0
                }
                0x3B -> break@loop
                else -> break@loop // damaged file: keep the frames read so far
            }
        }
        // From here on frames is never empty until recycle, so the modulo in seekToFrame never
        // divides by zero.
        if (frames.isEmpty()) throw IOException("GIF has no frames")
        loopCount = loops
        // One ARGB int per pixel, in row-major order.
        canvas = IntArray(width * height)
    }

    val numberOfFrames: Int get() = frames.size

    /** Total duration of one loop in milliseconds. */
    val duration: Int get() = frames.sumOf { it.delayMs }

    fun getFrameDuration(index: Int): Int = frames[index].delayMs

    /** Index of the frame shown at [timeMs] (clamped to the first / last frame). */
    fun frameIndexAt(timeMs: Int): Int {
        // Delays are summed until timeMs falls below the total. With delays of 100 and 100, timeMs
        // 150 gives index 1, a negative time gives 0, and any time past the end gives the last
        // frame.
        var t = 0
        for (i in frames.indices) {
            t += frames[i].delayMs
            if (timeMs < t) return i
        }
        return frames.size - 1
    }

    @Synchronized
    fun seekToTime(timeMs: Int, bitmap: Bitmap?) = seekToFrame(frameIndexAt(timeMs), bitmap)

    /** Composes frame [index] (wrapped into range) and writes it into [bitmap] (width x height, ARGB). */
    @Synchronized
    fun seekToFrame(index: Int, bitmap: Bitmap?) {
        check(!isRecycled) { "GifInfoHandle is recycled" }
        // Wraps negative and too-large indices into range; for example, -1 with 5 frames gives
        // ((-1 % 5) + 5) % 5 = 4.
        val target = ((index % frames.size) + frames.size) % frames.size
        // A frame's picture depends on every frame before it, so going backwards means replaying
        // from frame 0.
        if (target < current) {
            current = -1
        }
        if (current == -1) {
            canvas.fill(backgroundColor)
            restoreCopy = null
        }
        // Asking for the frame already composed draws nothing and only copies the canvas out
        // again.
        while (current < target) {
            if (current >= 0) dispose(frames[current])
            current++
            val f = frames[current]
            // The snapshot is taken before drawing, so disposal 3 can restore the picture as it
            // was underneath this frame.
            restoreCopy = if (f.disposal == 3) canvas.copyOf() else null
            drawFrame(f)
        }
        if (bitmap != null && !bitmap.isRecycled) {
            // Only the top-left region that fits both the canvas and the bitmap is copied, using
            // the canvas width as the row stride.
            bitmap.setPixels(canvas, 0, width, 0, 0, minOf(width, bitmap.width), minOf(height, bitmap.height))
        }
    }

    @Synchronized
    fun recycle() {
        // After recycle, numberOfFrames is 0 and any later seek fails its check.
        isRecycled = true
        frames.clear()
        canvas = IntArray(0)
    }

    private fun dispose(f: Frame) {
        when (f.disposal) {
            // Disposal 2 clears the frame's rectangle, clipped to the canvas. Values 0 and 1 leave
            // the canvas as it is.
            2 -> for (row in f.y until minOf(f.y + f.h, height)) {
                for (col in f.x until minOf(f.x + f.w, width)) canvas[row * width + col] = backgroundColor
            }
            3 -> restoreCopy?.let { System.arraycopy(it, 0, canvas, 0, canvas.size) }
        }
    }

    private fun drawFrame(f: Frame) {
        // Indices that the data does not supply stay 0.
        val indices = lzwDecode(f.lzwMinCodeSize, f.data, f.w * f.h)
        var i = 0
        // Each decoded row goes to the canvas row that rowOrder gives for its position.
        for (pass in rowOrder(f.h, f.interlaced)) {
            val row = f.y + pass
            for (col in 0 until f.w) {
                val idx = indices[i++].toInt() and 0xff
                // Transparent indices leave the pixel underneath unchanged.
                if (idx == f.transparentIndex) continue
                val x = f.x + col
                // Pixels outside the canvas are dropped, and an index beyond the table paints 0.
                if (row < height && x < width) canvas[row * width + x] = f.colorTable.getOrElse(idx) { 0 }
            }
        }
    }

    private fun rowOrder(h: Int, interlaced: Boolean): IntArray {
        if (!interlaced) return IntArray(h) { it }
        val out = ArrayList<Int>(h)
        // Interlaced rows arrive in four passes; for example, h = 5 gives the order 0, 4, 2, 1, 3.
        for ((start, step) in listOf(0 to 8, 4 to 8, 2 to 4, 1 to 2)) {
            var r = start
            while (r < h) { out.add(r); r += step }
        }
        return out.toIntArray()
    }

    private class Reader(val b: ByteArray) {
        var p = 0
        fun hasMore() = p < b.size
        /**
         * Reading past the end throws, so a file truncated inside a block fails the constructor.
         */
        fun u8(): Int = if (p < b.size) b[p++].toInt() and 0xff else throw IOException("Unexpected end of GIF")
        fun u16(): Int = u8() or (u8() shl 8)
        fun colorTable(n: Int) = IntArray(n) { (0xff shl 24) or (u8() shl 16) or (u8() shl 8) or u8() }
        fun skipSubBlocks() {
            while (true) {
                val n = u8()
                if (n == 0) return
                // This may move p past the end; the next u8 call then throws.
                p += n
            }
        }
        fun subBlocks(): ByteArray {
            val out = java.io.ByteArrayOutputStream()
            while (true) {
                val n = u8()
                if (n == 0) return out.toByteArray()
                // Clamped so that a short final sub-block copies only the bytes that remain.
                val len = minOf(n, b.size - p)
                out.write(b, p, len)
                p += len
            }
        }
    }

    companion object {
        /** Decodes GIF LZW data into [count] colour indices (missing ones stay 0). */
        @JvmStatic
        fun lzwDecode(minCodeSize: Int, data: ByteArray, count: Int): ByteArray {
            val out = ByteArray(count)
            // For example, minCodeSize 2 gives clear code 4, end code 5, the first free code 6 and
            // a starting code size of 3 bits.
            val clear = 1 shl minCodeSize
            val end = clear + 1
            // The dictionary holds up to 4096 (12-bit) entries, each stored as a prefix code plus
            // one last byte.
            val prefix = ShortArray(4096)
            val suffix = ByteArray(4096)
            val stack = ByteArray(4097)
            for (i in 0 until clear) suffix[i] = i.toByte()
            var codeSize = minCodeSize + 1
            var next = clear + 2
            var old = -1
            var first = 0
            var bits = 0
            var datum = 0
            var bp = 0
            var op = 0
            while (op < count) {
                // Codes are packed least-significant bit first. When the data runs out, the
                // indices decoded so far are returned.
                while (bits < codeSize) {
                    if (bp >= data.size) return out
                    datum = datum or ((data[bp++].toInt() and 0xff) shl bits)
                    bits += 8
                }
                val code = datum and ((1 shl codeSize) - 1)
                datum = datum ushr codeSize
                bits -= codeSize
                if (code == clear) {
                    codeSize = minCodeSize + 1
                    next = clear + 2
                    old = -1
                    continue
                }
                if (code == end) break
                // The first code after a clear is a literal and adds no dictionary entry.
                if (old == -1) {
                    out[op++] = suffix[code]
                    old = code
                    first = code
                    continue
                }
                var c = code
                var sp = 0
                // A code not yet in the table stands for old's string followed by its own first
                // byte.
                if (c >= next) {
                    stack[sp++] = first.toByte()
                    c = old
                }
                // Walks the prefix chain, pushing suffix bytes in reverse order.
                while (c >= clear) {
                    stack[sp++] = suffix[c]
                    c = prefix[c].toInt()
                }
                first = suffix[c].toInt() and 0xff
                stack[sp++] = first.toByte()
                // Adds old plus first as a new entry. The code size grows when next reaches 1 shl
                // codeSize; for example, next reaching 8 at 3 bits moves it to 4 bits, up to 12.
                if (next < 4096) {
                    prefix[next] = old.toShort()
                    suffix[next] = first.toByte()
                    next++
                    if (next == (1 shl codeSize) && codeSize < 12) codeSize++
                }
                old = code
                // Pops the bytes into their proper order and stops at count, so extra data is
                // ignored.
                while (sp > 0 && op < count) out[op++] = stack[--sp]
            }
            return out
        }
    }
}
