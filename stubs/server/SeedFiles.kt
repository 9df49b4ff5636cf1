// Stands in for the app's backend server (not available here): builds the binary files the
// replacement serves (pictures, sounds, template and resource zips, update package) from code.
package server

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object SeedFiles {

    private val DIGITS = arrayOf(
        "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
        "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"
    )

    /** A PNG of one colour; [label] digits are drawn in white, big, in the middle. */
    fun png(width: Int, height: Int, rgb: Int, label: String = ""): ByteArray {
        val pixels = Array(height) { IntArray(width) { rgb } }
        val digits = label.filter { it.isDigit() }
        if (digits.isNotEmpty()) {
            val scale = maxOf(1, minOf(width / (digits.length * 4 + 1), height / 7))
            val startX = (width - (digits.length * 4 - 1) * scale) / 2
            val startY = (height - 5 * scale) / 2
            digits.forEachIndexed { n, c ->
                val glyph = DIGITS[c - '0']
                for (gy in 0 until 5) for (gx in 0 until 3) {
                    if (glyph[gy * 3 + gx] == '1') {
                        for (y in 0 until scale) for (x in 0 until scale) {
                            val px = startX + (n * 4 + gx) * scale + x
                            val py = startY + gy * scale + y
                            if (px in 0 until width && py in 0 until height) pixels[py][px] = 0xFFFFFF
                        }
                    }
                }
            }
        }
        val raw = ByteArrayOutputStream()
        for (row in pixels) {
            raw.write(0)
            for (p in row) {
                raw.write(p shr 16 and 0xFF); raw.write(p shr 8 and 0xFF); raw.write(p and 0xFF)
            }
        }
        val deflater = Deflater()
        deflater.setInput(raw.toByteArray())
        deflater.finish()
        val compressed = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (!deflater.finished()) compressed.write(buf, 0, deflater.deflate(buf))
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.toByte(), 'N'.toByte(), 'G'.toByte(), 13, 10, 26, 10))
        val ihdr = ByteArrayOutputStream()
        DataOutputStream(ihdr).apply { writeInt(width); writeInt(height); writeByte(8); writeByte(2); writeByte(0); writeByte(0); writeByte(0) }
        chunk(out, "IHDR", ihdr.toByteArray())
        chunk(out, "IDAT", compressed.toByteArray())
        chunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val d = DataOutputStream(out)
        d.writeInt(data.size)
        val typeBytes = type.toByteArray(Charsets.US_ASCII)
        d.write(typeBytes)
        d.write(data)
        val crc = CRC32()
        crc.update(typeBytes)
        crc.update(data)
        d.writeInt(crc.value.toInt())
    }

    /** A 16-bit mono PCM WAV of [seconds] seconds holding a quiet tone of [hz]. */
    fun wav(seconds: Int, hz: Int): ByteArray {
        val rate = 8000
        val samples = rate * seconds
        val out = ByteArrayOutputStream()
        fun le32(v: Int) { out.write(v and 0xFF); out.write(v shr 8 and 0xFF); out.write(v shr 16 and 0xFF); out.write(v shr 24 and 0xFF) }
        fun le16(v: Int) { out.write(v and 0xFF); out.write(v shr 8 and 0xFF) }
        out.write("RIFF".toByteArray()); le32(36 + samples * 2); out.write("WAVE".toByteArray())
        out.write("fmt ".toByteArray()); le32(16); le16(1); le16(1); le32(rate); le32(rate * 2); le16(2); le16(16)
        out.write("data".toByteArray()); le32(samples * 2)
        for (i in 0 until samples) le16((Math.sin(2 * Math.PI * hz * i / rate) * 3000).toInt())
        return out.toByteArray()
    }

    fun zip(entries: Map<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            entries.forEach { (name, bytes) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /**
     * A presentation template package: <folder>/package/template.json (the shape the app's
     * IllustrateTemplateModel reads) and its background picture. It allows [slides] scenes or 20, whichever
     * is more, with a slot and a path step for each (the app takes slot and step n for scene n under a limit);
     * the first steps carry the slide names.
     */
    fun templateZip(folder: String, id: String, title: String, slides: List<String>, rgb: Int): ByteArray {
        val rule = mapOf(
            "id" to "r1",
            "distance" to ruleData(1f), "rotate" to ruleData(0f), "scale" to ruleData(1f),
            "x" to ruleData(1f), "y" to ruleData(1f), "width" to ruleData(1f), "height" to ruleData(1f),
            "zIndex" to ruleData(1f)
        )
        fun slot(z: Int) = mapOf(
            "rule" to "r1", "distance" to 0f,
            "bounds" to mapOf("width" to 1600f, "height" to 900f),
            "transform" to mapOf("rotate" to 0f, "scale" to 1f, "translate" to mapOf("x" to 0f, "y" to 0f)),
            "zIndex" to z, "hAlignment" to "center", "vAlignment" to "center"
        )
        // One variant per content a scene can hold: text and picture, text, picture, nothing.
        val variants = listOf(slot(2) to listOf(slot(1)), slot(2) to emptyList(), null to listOf(slot(1)), null to emptyList())
            .map { (text, visual) -> mapOf("textSlot" to text, "visualSlots" to visual, "visuals" to emptyList<Any>()) }
        val max = maxOf(20, slides.size)
        val steps = (0 until max).map { i -> mapOf("name" to slides.getOrElse(i) { "${i + 1}" }, "variants" to variants) }
        val template = mapOf(
            "doctype" to "template", "root" to "o1", "version" to 1.0f, "id" to id,
            "templateId" to id, "baseResUrl" to "",
            "objects" to listOf(mapOf(
                "id" to "o1", "type" to "templateFile",
                "fields" to mapOf("templateFile" to mapOf(
                    "aspectRatio" to "16:9",
                    "backgroundImageName" to "bg.png",
                    "overview" to mapOf(
                        "path" to "M0 450 L1920 450",
                        "rules" to listOf(rule),
                        "pathStepSlots" to (0 until max).map { slot(1) },
                        "pathStepVisuals" to emptyList<Any>()
                    ),
                    "pathSteps" to steps,
                    "properties" to mapOf("maxPathSteps" to max),
                    "textStyle" to mapOf(
                        "bgColor" to null,
                        "color" to mapOf("a" to 1f, "r" to 255, "g" to 255, "b" to 255),
                        "caseStyle" to "none",
                        "padding" to mapOf("t" to 0f, "r" to 0f, "b" to 0f, "l" to 0f),
                        "lineGap" to 0, "letterSpacing" to 0, "fontName" to ""
                    )
                ))
            ))
        )
        return zip(linkedMapOf(
            "$folder/package/template.json" to gson.toJson(template).toByteArray(),
            "$folder/package/bg.png" to png(192, 108, rgb),
            "$folder/package/info.txt" to title.toByteArray()
        ))
    }

    /**
     * A playable H.264 (baseline) MP4 of one colour, [width] x [height] (multiples of 16), [frames] at
     * [fps]: one key frame of uncompressed (I_PCM) blocks, then frames that repeat it (all blocks skipped).
     */
    fun mp4(width: Int, height: Int, rgb: Int, frames: Int, fps: Int): ByteArray {
        val r = rgb shr 16 and 0xFF; val g = rgb shr 8 and 0xFF; val b = rgb and 0xFF
        val luma = 16 + (66 * r + 129 * g + 25 * b) / 256
        val cb = 128 + (-38 * r - 74 * g + 112 * b) / 256
        val cr = 128 + (112 * r - 94 * g - 18 * b) / 256
        val mbs = width / 16 * (height / 16)
        val sps = nal(0x67, Bits().apply { u(66, 8); u(0xC0, 8); u(30, 8); ue(0); ue(0); ue(2); ue(1); u(0, 1)
            ue(width / 16 - 1); ue(height / 16 - 1); u(1, 1); u(1, 1); u(0, 1); u(0, 1) })
        val pps = nal(0x68, Bits().apply { ue(0); ue(0); u(0, 1); u(0, 1); ue(0); ue(0); ue(0); u(0, 1); u(0, 2)
            se(0); se(0); se(0); u(1, 1); u(0, 1); u(0, 1) })
        val samples = (0 until frames).map { n ->
            if (n == 0) nal(0x65, Bits().apply {
                ue(0); ue(7); ue(0); u(0, 4); ue(0); u(0, 1); u(0, 1); se(0); ue(1)
                repeat(mbs) { ue(25); align(); repeat(256) { u(luma, 8) }; repeat(64) { u(cb, 8) }; repeat(64) { u(cr, 8) } }
            }) else nal(0x41, Bits().apply { ue(0); ue(5); ue(0); u(n % 16, 4); u(0, 1); u(0, 1); u(0, 1); se(0); ue(1); ue(mbs) })
        }
        fun box(type: String, vararg parts: ByteArray): ByteArray {
            val body = ByteArrayOutputStream().apply { parts.forEach { write(it) } }.toByteArray()
            return ByteArrayOutputStream().apply { DataOutputStream(this).apply { writeInt(body.size + 8); writeBytes(type) }; write(body) }.toByteArray()
        }
        fun ints(vararg v: Int) = ByteArrayOutputStream().apply { DataOutputStream(this).apply { v.forEach { writeInt(it) } } }.toByteArray()
        fun shorts(vararg v: Int) = ByteArrayOutputStream().apply { DataOutputStream(this).apply { v.forEach { writeShort(it) } } }.toByteArray()
        val matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
        val ms = frames * 1000 / fps
        val avcC = box("avcC", byteArrayOf(1, 66, 0xC0.toByte(), 30, 0xFF.toByte(), 0xE1.toByte()), shorts(sps.size - 4),
            sps.copyOfRange(4, sps.size), byteArrayOf(1), shorts(pps.size - 4), pps.copyOfRange(4, pps.size))
        val avc1 = box("avc1", ByteArray(6), shorts(1), ByteArray(16), shorts(width, height), ints(0x480000, 0x480000, 0),
            shorts(1), ByteArray(32), shorts(0x18, 0xFFFF), avcC)
        val ftyp = box("ftyp", "isom".toByteArray(), ints(512), "isomiso2avc1mp41".toByteArray())
        fun moov(offset: Int) = box("moov",
            box("mvhd", ints(0, 0, 0, 1000, ms, 0x10000), shorts(0x100), ByteArray(10), matrix, ByteArray(24), ints(2)),
            box("trak",
                box("tkhd", ints(3, 0, 0, 1, 0, ms, 0, 0), shorts(0, 0, 0, 0), matrix, ints(width shl 16, height shl 16)),
                box("mdia",
                    box("mdhd", ints(0, 0, 0, fps, frames), shorts(0x55C4, 0)),
                    box("hdlr", ints(0, 0), "vide".toByteArray(), ints(0, 0, 0), "VideoHandler\u0000".toByteArray()),
                    box("minf",
                        box("vmhd", ints(1), shorts(0, 0, 0, 0)),
                        box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))),
                        box("stbl", box("stsd", ints(0, 1), avc1), box("stts", ints(0, 1, frames, 1)), box("stss", ints(0, 1, 1)),
                            box("stsc", ints(0, 1, 1, frames, 1)), box("stsz", ints(0, 0, frames, *samples.map { it.size }.toIntArray())),
                            box("stco", ints(0, 1, offset)))))))
        val moovSize = moov(0).size
        return ftyp + moov(ftyp.size + moovSize + 8) + box("mdat", *samples.toTypedArray())
    }

    /** Bits of an H.264 parameter set or slice, written in order (fixed-length and Exp-Golomb). */
    private class Bits {
        val out = ByteArrayOutputStream()
        private var cur = 0
        private var n = 0
        fun u(value: Int, bits: Int) {
            for (i in bits - 1 downTo 0) {
                cur = cur shl 1 or (value shr i and 1)
                if (++n == 8) { out.write(cur); cur = 0; n = 0 }
            }
        }
        fun ue(value: Int) {
            val len = 32 - Integer.numberOfLeadingZeros(value + 1)
            u(0, len - 1); u(value + 1, len)
        }
        fun se(value: Int) = ue(if (value > 0) 2 * value - 1 else -2 * value)
        fun align() { while (n != 0) u(0, 1) }
        /** The stop bit and the zero bits to the byte's end. */
        fun trailing(): ByteArray { u(1, 1); align(); return out.toByteArray() }
    }

    /** A length-prefixed NAL unit with [header], its payload escaped against start codes. */
    private fun nal(header: Int, bits: Bits): ByteArray {
        val rbsp = bits.trailing()
        val out = ByteArrayOutputStream()
        out.write(header)
        var zeros = 0
        for (byte in rbsp) {
            val x = byte.toInt() and 0xFF
            if (zeros >= 2 && x <= 3) { out.write(3); zeros = 0 }
            out.write(x)
            zeros = if (x == 0) zeros + 1 else 0
        }
        return ints4(out.size()) + out.toByteArray()
    }

    private fun ints4(v: Int) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())

    private fun ruleData(p: Float) = mapOf("calcu" to "GP", "param" to listOf(p))

    fun writeTo(dir: File, name: String, bytes: ByteArray): File {
        val f = File(dir, name)
        f.parentFile.mkdirs()
        f.writeBytes(bytes)
        return f
    }
}
