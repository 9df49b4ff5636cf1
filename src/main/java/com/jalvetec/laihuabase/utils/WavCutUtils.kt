package com.jalvetec.laihuabase.utils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads the length of a PCM WAV file and cuts a time range of it into a new WAV file, reading the
 * header's chunks (fmt, data) rather than assuming a 44-byte header.
 */
object WavCutUtils {

    /** What the header says about the audio and where its samples lie in the file. */
    class WavInfo(
        val numChannels: Int,
        val sampleRate: Int,
        val byteRate: Int,
        val blockAlign: Int,
        val bitsPerSample: Int,
        /** Offset of the first sample byte in the file. */
        val dataOffset: Long,
        /** Sample bytes (clipped to the file's real length). */
        val dataSize: Long
    ) {
        /** Length in seconds. */
        val duration: Float get() = if (byteRate > 0) dataSize.toFloat() / byteRate else 0f
    }

    /**
     * Length of the WAV file in seconds, 0 when it is not a readable WAV.
     */
    @JvmStatic
    fun getTimeLen(file: File): Float {
        return try {
            readInfo(file).duration
        } catch (e: IOException) {
            0f
        }
    }

    /**
     * Reads the RIFF/WAVE header of [file].
     * @throws IOException when the file is no WAV or has no fmt / data chunk
     */
    @JvmStatic
    fun readInfo(file: File): WavInfo {
        RandomAccessFile(file, "r").use { raf ->
            val riff = ByteArray(12)
            raf.readFully(riff)
            if (String(riff, 0, 4, Charsets.US_ASCII) != "RIFF" || String(riff, 8, 4, Charsets.US_ASCII) != "WAVE") {
                throw IOException("not a WAV file: $file")
            }
            var fmt: ByteBuffer? = null
            val chunkHeader = ByteArray(8)
            while (raf.filePointer + 8 <= raf.length()) {
                raf.readFully(chunkHeader)
                val id = String(chunkHeader, 0, 4, Charsets.US_ASCII)
                val size = ByteBuffer.wrap(chunkHeader, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
                when (id) {
                    "fmt " -> {
                        val body = ByteArray(size.toInt())
                        raf.readFully(body)
                        fmt = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN)
                        if (size % 2 == 1L) raf.skipBytes(1)
                    }
                    "data" -> {
                        val f = fmt ?: throw IOException("data chunk before fmt chunk: $file")
                        val offset = raf.filePointer
                        val available = raf.length() - offset
                        return WavInfo(
                            numChannels = f.getShort(2).toInt(),
                            sampleRate = f.getInt(4),
                            byteRate = f.getInt(8),
                            blockAlign = f.getShort(12).toInt(),
                            bitsPerSample = f.getShort(14).toInt(),
                            dataOffset = offset,
                            dataSize = minOf(size, available)
                        )
                    }
                    // Other chunks (LIST, fact ...) are skipped, with their pad byte.
                    else -> raf.seek(raf.filePointer + size + (size and 1L))
                }
            }
            throw IOException("no data chunk: $file")
        }
    }

    /**
     * Writes the audio of [source] from [startMs] to [endMs] (milliseconds, end clipped to the
     * length) as a new WAV file [target]. Offsets are rounded down to whole sample frames.
     * @return false when the range is empty or the source is no WAV
     */
    @JvmStatic
    fun cut(source: File, target: File, startMs: Long, endMs: Long): Boolean {
        if (startMs < 0 || endMs <= startMs) return false
        val info = try {
            readInfo(source)
        } catch (e: IOException) {
            return false
        }
        if (info.byteRate <= 0 || info.blockAlign <= 0) return false
        val begin = byteOffset(info, startMs)
        val end = minOf(byteOffset(info, endMs), info.dataSize - info.dataSize % info.blockAlign)
        if (begin >= end) return false
        val length = end - begin
        target.parentFile?.mkdirs()
        RandomAccessFile(source, "r").use { raf ->
            FileOutputStream(target).use { out ->
                out.write(buildHeader(info, length))
                raf.seek(info.dataOffset + begin)
                val buffer = ByteArray(8192)
                var left = length
                while (left > 0) {
                    val read = raf.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                    if (read == -1) break
                    out.write(buffer, 0, read)
                    left -= read
                }
            }
        }
        return true
    }

    /** Same as [cut] with whole seconds and paths. */
    @JvmStatic
    fun cut(sourcePath: String, targetPath: String, startSec: Int, endSec: Int): Boolean =
        cut(File(sourcePath), File(targetPath), startSec * 1000L, endSec * 1000L)

    private fun byteOffset(info: WavInfo, ms: Long): Long {
        val bytes = info.byteRate.toLong() * ms / 1000
        return bytes - bytes % info.blockAlign
    }

    /** A canonical 44-byte PCM header for [dataSize] bytes of samples. */
    private fun buildHeader(info: WavInfo, dataSize: Long): ByteArray {
        val b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray(Charsets.US_ASCII))
        b.putInt((36 + dataSize).toInt())
        b.put("WAVE".toByteArray(Charsets.US_ASCII))
        b.put("fmt ".toByteArray(Charsets.US_ASCII))
        b.putInt(16)
        b.putShort(1)
        b.putShort(info.numChannels.toShort())
        b.putInt(info.sampleRate)
        b.putInt(info.byteRate)
        b.putShort(info.blockAlign.toShort())
        b.putShort(info.bitsPerSample.toShort())
        b.put("data".toByteArray(Charsets.US_ASCII))
        b.putInt(dataSize.toInt())
        return b.array()
    }
}
