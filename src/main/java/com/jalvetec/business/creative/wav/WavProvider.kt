/*
 * Creates and trims WAV files on disk. providerByPcmFiles puts a new 44-byte header in front of
 * raw PCM files joined in list order. cut copies a range of whole seconds out of an existing WAV:
 * it patches the size fields in the file's first 44 bytes and copies the matching span of audio
 * bytes. cut gets the length from getDuration, which asks MediaPlayer, and uses reverse to turn
 * ByteBuffer's big-endian output into the little-endian order the header needs.
 */
package com.jalvetec.business.creative.wav

import android.media.MediaPlayer
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Description：WAV 格式音频 文件操作
 */
class WavProvider {
    /**
     * @param pcmFilePaths:待合成的pcm文件集合
     * @param destinationPath:合成之后的wav文件 保存路径
     * @param numChannels:音频声道
     * @param sampleRate:音频采样率
     * @param bitsPerSample:音频采样位数
     */
    fun providerByPcmFiles(
        pcmFilePaths: List<String>,
        destinationPath: String,
        numChannels: Short,
        sampleRate: Int,
        bitsPerSample: Short
    ): Boolean {
        // The lengths are summed first because the header needs the total data size before any
        // audio is written. File.length gives 0 for a missing file, and each length is cut down to
        // Int.
        val files = ArrayList<File>()
        var allFileSize = 0
        for (path in pcmFilePaths) {
            val file = File(path)
            allFileSize += file.length().toInt()
            files.add(file)
        }
        // For example, 2 channels at 44100 Hz and 16 bits give byteRate 44100*2*16/8 = 176400 and
        // blockAlign 4. riffSize adds the 36 header bytes that follow the RIFF size field.
        val header = WAVHeader(
            riffSize = 36 + allFileSize,
            audioFormat = 1.toShort(),
            numChannels = numChannels,
            sampleRate = sampleRate,
            byteRate = sampleRate * numChannels * bitsPerSample / 8,
            blockAlign = (numChannels * bitsPerSample / 8).toShort(),
            bitsPerSample = bitsPerSample,
            dataSize = allFileSize
        ).buildHeader()
        // The audio must start at offset 44. With the default four-character tags and formatSize,
        // the header comes out at exactly that size.
        if (header.size != 44) {
            return false
        }
        val destinationFile = File(destinationPath)
        val destinationFileDirPath = File(destinationFile.parent + File.separator)
        // Missing parent directories are created so that FileOutputStream can open the target.
        if (!destinationFileDirPath.exists()) {
            destinationFileDirPath.mkdirs()
        }
        if (destinationFile.exists()) {
            destinationFile.delete()
        }
        // One 4 KB buffer is reused for every input file, and only readSize bytes of each read are
        // written out.
        val buffer = ByteArray(1024 * 4)
        val fileOutputStream = FileOutputStream(destinationFile)
        fileOutputStream.write(header, 0, header.size)
        for (file in files) {
            val fileInputStream = BufferedInputStream(FileInputStream(file))
            var readSize = fileInputStream.read(buffer)
            while (readSize != -1) {
                fileOutputStream.write(buffer, 0, readSize)
                readSize = fileInputStream.read(buffer)
            }
            fileInputStream.close()
        }
        fileOutputStream.close()
        return true
    }

    /**
     * 1、包括第一个为 0 ；
     * 2、开始<结束；
     * 3、开始, 结束 都在 [0,总时长] 之间
     * */
    fun cut(
        sourcePath: String,
        targetPath: String,
        start: Int,
        end: Int
    ): Boolean {
        // Any exception is printed and the method returns false. Every failed check also falls
        // through to the final false.
        try {
            if (sourcePath.lowercase().endsWith(".wav")) {
                if (targetPath.lowercase().endsWith(".wav")) {
                    var clampedEnd = end
                    val originFile = File(sourcePath)
                    val finalFile: File
                    if (originFile.exists()) {
                        // The total is in whole seconds, rounded down, and is 0 when MediaPlayer
                        // cannot read the file.
                        val total = getDuration(sourcePath)
                        if (clampedEnd > total) {
                            clampedEnd = total
                        }
                        // For a 10 s file with start 2 and end 15, the end is first clamped to 10,
                        // so the request passes.
                        if (start >= 0 && clampedEnd > 0 && start < total && clampedEnd <= total && start < clampedEnd) {
                            if (total > 0) {
                                val `in` = FileInputStream(originFile)
                                // The audio byte count assumes that the data chunk begins right at
                                // offset 44.
                                val data = originFile.length() - 44
                                val header = ByteArray(44)
                                `in`.read(header, 0, 44)
                                // Bytes per second from the header's byte rate (offset 28), so whole
                                // seconds map to whole sample frames; an end past the total runs to the
                                // end of the data.
                                val byteRate = ByteBuffer.wrap(header, 28, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong()
                                // For example, with byteRate 176400, start 2 and end 5, offset is
                                // 352800 and fileSize is 176400*5 - 352800 = 529200.
                                val offset = (byteRate * start).toInt()
                                // Taking data instead of byteRate*total keeps the fraction of a
                                // second that the whole-second total drops.
                                val fileSize = ((if (end > total) data else byteRate * clampedEnd) - offset).toInt()
                                // ByteBuffer writes big-endian by default, so both values are
                                // reversed before they go into the little-endian fields at offset
                                // 4 (RIFF size) and offset 40 (data size).
                                val lenBuffer: ByteBuffer = ByteBuffer.allocate(4)
                                lenBuffer.putInt(36 + fileSize)
                                val srcLen = lenBuffer.array()
                                val dataLenBuffer: ByteBuffer = ByteBuffer.allocate(4)
                                dataLenBuffer.putInt(fileSize)
                                val dataLen = dataLenBuffer.array()
                                val lenReverse: ByteArray = reverse(srcLen)
                                val dataReverse: ByteArray =
                                    reverse(dataLen)
                                for (j in 0..3) {
                                    header[4 + j] = lenReverse[j]
                                    header[40 + j] = dataReverse[j]
                                }
                                // The whole output is held in memory: the patched header followed
                                // by fileSize bytes of audio.
                                val result = ByteArray(44 + fileSize)
                                for (i in 0..43) {
                                    result[i] = header[i]
                                }
                                // skip the audio before the start position
                                `in`.read(ByteArray(offset), 0, offset)
                                // The audio is read straight into its place after the header.
                                `in`.read(result, 44, fileSize)
                                `in`.close()
                                finalFile = File(targetPath)
                                // An existing target is deleted, so the output holds only the new
                                // header and audio.
                                if (finalFile.exists()) {
                                    finalFile.delete()
                                }
                                val out = FileOutputStream(finalFile)
                                out.write(result)
                                out.flush()
                                out.close()
                                return true
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Rounds MediaPlayer's milliseconds down to whole seconds. If setDataSource or prepare throws,
     * it returns 0, and the player is released either way.
     */
    fun getDuration(filePath: String): Int {
        var duration = 0
        val player = MediaPlayer()
        try {
            player.setDataSource(filePath)
            player.prepare()
            duration = player.duration
        } catch (e: Exception) {
            e.printStackTrace()
        }
        player.release()
        return duration / 1000
    }

    /**
     * Reverses the array in place and returns that same array, so the caller's array changes too.
     * For 4 bytes it swaps index 0 with 3 and index 1 with 2.
     */
    fun reverse(array: ByteArray): ByteArray {
        val length = array.size
        for (i in 0 until length / 2) {
            val temp = array[i]
            array[i] = array[length - 1 - i]
            array[length - 1 - i] = temp
        }
        return array
    }
}
