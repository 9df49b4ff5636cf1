/*
 * Builds the 44-byte header of a PCM WAV file from the values passed to the constructor.
 * buildHeader writes the fields in RIFF order into an in-memory stream through three private
 * writers: four-character tags go out as one byte per char, and numbers go out little-endian.
 * Nothing here computes or checks the sizes and rates; the caller must supply values that match
 * each other.
 */
package com.jalvetec.business.creative.wav

import java.io.ByteArrayOutputStream

/**
 * Description：wav 格式音频文件 构建
 */
class WAVHeader(
    private val riffId: CharArray = "RIFF".toCharArray(),
    val riffSize: Int,
    val type: CharArray = "WAVE".toCharArray(),
    private val formatId: CharArray = "fmt ".toCharArray(),
    private val formatSize: Int = 16,
    val audioFormat: Short = 1,
    val numChannels: Short = 2,
    val sampleRate: Int,
    val byteRate: Int,
    val blockAlign: Short,
    val bitsPerSample: Short,
    private val dataId: CharArray = "data".toCharArray(),
    val dataSize: Int
) {
    fun buildHeader(): ByteArray {
        val bos = ByteArrayOutputStream()
        this.writeChar(bos, riffId)
        this.writeInt(bos, riffSize)
        this.writeChar(bos, type)
        this.writeChar(bos, formatId)
        this.writeInt(bos, formatSize)
        this.writeShort(bos, audioFormat.toInt())
        this.writeShort(bos, numChannels.toInt())
        this.writeInt(bos, sampleRate)
        this.writeInt(bos, byteRate)
        this.writeShort(bos, blockAlign.toInt())
        this.writeShort(bos, bitsPerSample.toInt())
        this.writeChar(bos, dataId)
        this.writeInt(bos, dataSize)
        bos.flush()
        val result = bos.toByteArray()
        bos.close()
        return result
    }

    /**
     * Keeps only the low 16 bits, low byte first. Shifting left and then right by 24 isolates one
     * byte, so 0x1234 is written as 0x34, 0x12.
     */
    private fun writeShort(bos: ByteArrayOutputStream, source: Int) {
        val buffer = ByteArray(2)
        buffer[1] = (source shl 16 shr 24).toByte()
        buffer[0] = (source shl 24 shr 24).toByte()
        bos.write(buffer)
    }

    /**
     * Uses the same little-endian order over 32 bits, so 44100 (0x0000AC44) is written as 0x44,
     * 0xAC, 0x00, 0x00.
     */
    private fun writeInt(bos: ByteArrayOutputStream, source: Int) {
        val buffer = ByteArray(4)
        buffer[3] = (source shr 24).toByte()
        buffer[2] = (source shl 8 shr 24).toByte()
        buffer[1] = (source shl 16 shr 24).toByte()
        buffer[0] = (source shl 24 shr 24).toByte()
        bos.write(buffer)
    }

    private fun writeChar(bos: ByteArrayOutputStream, source: CharArray) {
        for (i in source.indices) {
            // Only the low 8 bits of each char code are written, so only chars below 256 come out
            // unchanged.
            bos.write(source[i].code)
        }
    }
}
