/*
 * Does the same segmented capture as RecordObserver, but without a listener, progress timer or
 * lifecycle hooks, and reuses RecordObserver's state constants and sample rate. Segment paths are
 * tempPcmDir plus baseFileName plus the segment index. prepare reports with its return value
 * whether the AudioRecord was built. A writer that hits an IOException sets writeFailed and stops,
 * and saveAudioFile then returns false until deletePcmFiles clears that flag through reset or
 * release.
 */
package com.jalvetec.business.creative.recorder

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.jalvetec.business.creative.wav.WavProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * tempPcmDir is joined to the file name by plain concatenation, so it needs a trailing separator
 * for segments to land inside that directory.
 */
class Recorder(val tempPcmDir: String, val baseFileName: String) {
    //录音器
    private var audioRecord: AudioRecord? = null
    //录音流默认缓冲区大小
    private var bufferSizeInBytes: Int = 0
    //保存录音临时文件路径集合
    private val filesPath: MutableList<String> = mutableListOf()

    private var executorService: ExecutorService? = null

    //录音片段写入是否失败
    @Volatile
    private var writeFailed = false

    /**
     * 录音设备
     */
    val audioInput = MediaRecorder.AudioSource.MIC

    /**
     * 默认采样频率
     */
    val sampleRate = RecordObserver.NORMAL_SAMPLE_RATE

    /**
     * 默认通道
     */
    val audioChannel = AudioFormat.CHANNEL_IN_STEREO

    /**
     * 默认采样精度
     */
    private val audioEncoding = AudioFormat.ENCODING_PCM_16BIT

    var state = RecordObserver.STATE_IDLE

    /**
     * Returns true only when it moves from IDLE to PREPARED; a thrown AudioRecord constructor
     * leaves the state at IDLE.
     */
    fun prepare(): Boolean {
        if (state == RecordObserver.STATE_IDLE) {
            bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRate, audioChannel, audioEncoding)
            try {
                audioRecord = AudioRecord(audioInput, sampleRate, audioChannel, audioEncoding, bufferSizeInBytes)
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
            state = RecordObserver.STATE_PREPARED
            executorService = Executors.newCachedThreadPool()
            filesPath.clear()
            return true
        }
        return false

    }

    fun start() {
        if ((state == RecordObserver.STATE_PREPARED || state == RecordObserver.STATE_PAUSE) &&
            audioRecord != null
        ) {
            audioRecord?.startRecording()
            // Index is the list size before adding; with tempPcmDir "/cache/", baseFileName "take"
            // and one earlier segment the path is "/cache/take1.pcm".
            val destFilePath = tempPcmDir + baseFileName + filesPath.size + ".pcm"
            filesPath.add(destFilePath)
            executorService?.execute(WriteRunnable(destFilePath))
            state = RecordObserver.STATE_RECORDING
        }
    }

    fun pause() {
        if (state == RecordObserver.STATE_RECORDING && audioRecord != null &&
            audioRecord?.recordingState == AudioRecord.RECORDSTATE_RECORDING
        ) {
            // Stopping the device ends the running writer loop; the finished segment stays in
            // filesPath.
            audioRecord?.stop()
            state = RecordObserver.STATE_PAUSE
        }
    }

    /**
     * Stops the AudioRecord if it is recording; the writer loop ends on the state change.
     */
    fun stop() {
        if ((state == RecordObserver.STATE_RECORDING || state == RecordObserver.STATE_PAUSE) &&
            audioRecord != null
        ) {
            if (audioRecord?.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord?.stop()
            }
            state = RecordObserver.STATE_STOP
        }
    }

    /**
     * Deletes every segment, clears writeFailed and returns to PREPARED with the same AudioRecord.
     */
    fun reset() {
        if ((state == RecordObserver.STATE_STOP || state == RecordObserver.STATE_PAUSE) &&
            audioRecord != null
        ) {
            deletePcmFiles()
            state = RecordObserver.STATE_PREPARED
        }
    }

    /**
     * Runs from any state and leaves the recorder needing prepare again.
     */
    fun release() {
        audioRecord?.release()
        audioRecord = null
        deletePcmFiles()
        state = RecordObserver.STATE_IDLE
    }

    fun isAudioRecording(): Boolean {
        audioRecord?.let {
            return it.recordingState == AudioRecord.RECORDSTATE_RECORDING
        }
        return false
    }

    fun isComplete(): Boolean{
        return audioRecord != null && state == RecordObserver.STATE_STOP
    }

    /**
     * 清空临时文件目录
     */
    private fun deletePcmFiles() {
        filesPath.forEach {
            val file = File(it)
            if (file.exists())
                file.delete()
        }
        filesPath.clear()
        writeFailed = false
    }

    fun isEmptyPCMFlies(): Boolean {
        return filesPath.isEmpty()
    }

    /**
     * Requires at least one segment, otherwise indexing throws; check isEmptyPCMFlies first.
     */
    fun getLastPCMFilePath(): String {
        return filesPath[filesPath.size - 1]
    }

    /**
     * Same precondition as getLastPCMFilePath; writeFailed is left as it is.
     */
    fun deleteLastPCMFile(){
        File(getLastPCMFilePath()).delete()
        filesPath.removeAt(filesPath.size - 1)
    }

    /**
     * 保存文件
     */
    fun saveAudioFile(targetFilePath: String): Boolean {
        try {
            if (filesPath.isNotEmpty() && !writeFailed) {
                // Two channels, sampleRate and 16 bits match the stereo 16-bit capture format.
                // Returns false when there are no segments, a segment failed to write, or on any exception.
                return WavProvider().providerByPcmFiles(filesPath, targetFilePath, 2, sampleRate, 16)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Runs on a pool thread and reads with the same buffer size prepare computed; only positive
     * read counts are written.
     */
    inner class WriteRunnable(val filePath: String) : Runnable {

        override fun run() {
            val data = ByteArray(bufferSizeInBytes)
            val cacheFile = File(tempPcmDir)
            if (!cacheFile.exists()) {
                cacheFile.mkdirs()
            }
            val file = File(filePath)
            if (file.exists()) file.delete()
            val fos = FileOutputStream(file)

            while (state == RecordObserver.STATE_RECORDING &&
                audioRecord != null &&
                audioRecord!!.recordingState == AudioRecord.RECORDSTATE_RECORDING
            ) {
                val readSize =
                    audioRecord?.read(
                        data,
                        0,
                        bufferSizeInBytes
                    ) ?: AudioRecord.ERROR_INVALID_OPERATION
                if (readSize > 0) {
                    try {
                        fos.write(data, 0, readSize)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        // Marks the whole take as failed and ends this segment early; the stream
                        // is still closed below.
                        writeFailed = true
                        break
                    }
                }
            }

            try {
                fos.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
