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
     * IllustrateTemplateModel reads) and its background picture, one path step per slide name.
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
        val steps = slides.map { name -> mapOf("name" to name, "variants" to variants) }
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
                        "pathStepSlots" to slides.indices.map { slot(1) },
                        "pathStepVisuals" to emptyList<Any>()
                    ),
                    "pathSteps" to steps,
                    "properties" to mapOf("maxPathSteps" to maxOf(20, slides.size)),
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

    private fun ruleData(p: Float) = mapOf("calcu" to "GP", "param" to listOf(p))

    fun writeTo(dir: File, name: String, bytes: ByteArray): File {
        val f = File(dir, name)
        f.parentFile.mkdirs()
        f.writeBytes(bytes)
        return f
    }
}
