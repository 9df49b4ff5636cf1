/*
 * Records stereo 16-bit PCM from the microphone at 44100 Hz into a series of temporary .pcm
 * segment files, one per start or resume, and later joins them into one WAV file through
 * WavProvider. mStatus moves from IDLE to PREPARED (onPrepare), then RECORDING (onStart), then
 * PAUSE or STOP, and each move is reported to statusChangeListener. onStart queues a WriteRunnable
 * on a cached thread pool that copies buffers from the shared AudioRecord into the newest segment
 * until the state leaves RECORDING or the device stops. A 100 ms timer adds to mCurrentTime,
 * reports progress and calls onStop once mMaxTime is reached, and onPause, onStop and onRelease
 * also run on their annotated lifecycle events when this object is registered as an observer.
 */
package com.jalvetec.business.creative.recorder

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.jalvetec.business.creative.wav.WavProvider
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.utils.schedule
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * fileName is the prefix of every segment file name; statusChangeListener receives each new state
 * number, plus STATE_FINISH when the time limit ends recording.
 */
class RecordObserver(var fileName: String = "", private val statusChangeListener: (type: Int) -> Unit) :
    LifecycleObserver {
    companion object {
        const val STATE_IDLE = 0

        const val STATE_PREPARED = 1

        const val STATE_RECORDING = 2

        const val STATE_PAUSE = 3

        const val STATE_STOP = 4

        /**
         * Only ever passed to statusChangeListener by the progress timer; mStatus never holds this
         * value.
         */
        const val STATE_FINISH = 5

        //默认采样频率
        const val NORMAL_SAMPLE_RATE = 44100
    }

    //录音器
    private var mAudioRecord: AudioRecord? = null
    //录音流默认缓冲区大小
    private var mBufferSizeInBytes: Int = 0
    //保存录音临时文件路径集合
    private val mFilesPath: MutableList<String> = mutableListOf()

    /**
     * Created in onPrepare; each onStart submits one WriteRunnable to it, so every segment has its
     * own writer task.
     */
    private var mExecutorService: ExecutorService? = null

    /**
     * Receives the running mCurrentTime in milliseconds on every timer tick.
     */
    private var mOnRecordProgressListener: ((time: Long) -> Unit)? = null

    //默认0:空闲状态 1:准备工作完成 2:录制中 3:录制暂停中 4:录制完毕
    var mStatus = STATE_IDLE

    //录制时间
    var mCurrentTime = 0L

    /**
     * Limit in milliseconds checked on each tick; with the default 0 the first tick, which adds
     * 100, already reaches it and ends recording.
     */
    var mMaxTime = 0L

    private var mProgressDisposable: Disposable? = null

    /**
     * Acts only from STATE_IDLE; the buffer is the minimum size the platform reports for this
     * format, and every WriteRunnable reads with that same size. Clearing the segment list starts
     * a fresh take.
     */
    fun onPrepare() {
        if (mStatus == STATE_IDLE) {
            mBufferSizeInBytes = AudioRecord.getMinBufferSize(
                NORMAL_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            mAudioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC, NORMAL_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                mBufferSizeInBytes
            )
            mStatus = STATE_PREPARED
            mExecutorService = Executors.newCachedThreadPool()
            mFilesPath.clear()
            statusChangeListener.invoke(mStatus)
        }
    }

    /**
     * Disposes any earlier timer first so two timers never both add to mCurrentTime. mCurrentTime
     * is not reset here, so time keeps counting across pause and resume; for example, with
     * mMaxTime 1000 the tenth tick brings it to 1000 and recording ends.
     */
    private fun startRecordProgressListener() {
        stopRecordProgressListener()
        mProgressDisposable = Observable.interval(
            0L, 100L, TimeUnit.MILLISECONDS
        ).schedule().subscribe {
            mCurrentTime += 100
            mOnRecordProgressListener?.invoke(mCurrentTime)
            if (mCurrentTime >= mMaxTime) {
                // onStop runs first, so the listener gets STATE_STOP and then STATE_FINISH.
                onStop()
                statusChangeListener.invoke(STATE_FINISH)
            }
        }
    }

    private fun stopRecordProgressListener() {
        mProgressDisposable?.dispose()
    }

    fun setOnRecordProgressListener(block: ((time: Long) -> Unit)?) {
        mOnRecordProgressListener = block
    }

    /**
     * Works from PREPARED or PAUSE. The index in the path is the list size before adding, so
     * segments are numbered 0, 1, 2 and so on; with fileName "a" and two earlier segments the new
     * file is "a2.pcm" under the cache path.
     */
    fun onStart() {
        if ((mStatus == STATE_PREPARED || mStatus == STATE_PAUSE) &&
            mAudioRecord != null
        ) {
            mAudioRecord?.startRecording()
            startRecordProgressListener()
            val destFilePath =
                StorageConstants.RECORD_TEMP_CACHE_PATH + fileName + mFilesPath.size + ".pcm"
            mFilesPath.add(destFilePath)
            mExecutorService?.execute(WriteRunnable(destFilePath))
            mStatus = STATE_RECORDING
            statusChangeListener.invoke(mStatus)
        }
    }


    /**
     * Stopping the AudioRecord ends the current writer loop; the segment stays in mFilesPath so
     * the next onStart adds a new one. mCurrentTime is kept.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        if (mStatus == STATE_RECORDING && mAudioRecord != null &&
            mAudioRecord?.recordingState == AudioRecord.RECORDSTATE_RECORDING
        ) {
            mAudioRecord?.stop()
            mStatus = STATE_PAUSE
            statusChangeListener.invoke(mStatus)
            stopRecordProgressListener()
        }
    }

    /**
     * Deletes every segment and returns to PREPARED, keeping the AudioRecord and thread pool for
     * the next take; mCurrentTime is not reset here.
     */
    fun onReset() {
        if ((mStatus == STATE_STOP || mStatus == STATE_PAUSE) &&
            mAudioRecord != null
        ) {
            deleteTempFile()
            mStatus = STATE_PREPARED
            statusChangeListener.invoke(mStatus)
        }
    }

    /**
     * Accepts RECORDING or PAUSE; the device is stopped only if still capturing, because onPause
     * has already stopped it. Segments are kept for saveAudioFile.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        if ((mStatus == STATE_RECORDING || mStatus == STATE_PAUSE) &&
            mAudioRecord != null
        ) {
            stopRecordProgressListener()
            if (mAudioRecord?.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                mAudioRecord?.stop()
            }
            mStatus = STATE_STOP
            statusChangeListener.invoke(mStatus)
        }
    }

    /**
     * Runs from any state, releases the device and deletes all segments, and does not notify
     * statusChangeListener.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onRelease() {
        mCurrentTime = 0L
        mAudioRecord?.release()
        mAudioRecord = null
        deleteTempFile()
        mStatus = STATE_IDLE
        stopRecordProgressListener()
    }


    /**
     * Reflects the device's own recording state, not mStatus.
     */
    fun isAudioRecording(): Boolean {
        mAudioRecord?.let {
            return it.recordingState == AudioRecord.RECORDSTATE_RECORDING
        }
        return false
    }

    fun isComplete(): Boolean {
        return mAudioRecord != null && mStatus == STATE_STOP
    }

    fun isEmptyPCMFlies(): Boolean {
        return mFilesPath.isEmpty()
    }

    /**
     * Removes the newest segment from disk and from the list; returns false when there are none.
     */
    fun deleteLastPCMFile(): Boolean {
        return if (mFilesPath.size > 0) {
            val index = mFilesPath.size - 1
            File(mFilesPath[index]).delete()
            mFilesPath.removeAt(index)
            true
        } else {
            false
        }
    }

    /**
     * 清空临时文件目录
     */
    fun clearTempFile() {
        // Used after a successful save; missing files are skipped and the list is always emptied.
        mFilesPath.forEach {
            val file = File(it)
            if (file.exists())
                file.delete()
        }
        mFilesPath.clear()
    }

    /**
     * 清空临时文件目录
     */
    private fun deleteTempFile() {
        mFilesPath.forEach {
            val file = File(it)
            if (file.exists())
                file.delete()
        }
        mFilesPath.clear()
    }

    /**
     * 保存文件
     */
    fun saveAudioFile(targetFilePath: String): Boolean {
        try {
            if (mFilesPath.isNotEmpty()) {
                return WavProvider().providerByPcmFiles(
                    mFilesPath, targetFilePath,
                    2, NORMAL_SAMPLE_RATE, 16
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Runs on a pool thread: creates the cache directory, replaces any old file at filePath and
     * writes each positive read count, so zero and negative error codes from read are skipped. A
     * failed write is printed and the loop carries on.
     */
    inner class WriteRunnable(val filePath: String) : Runnable {

        override fun run() {
            val data = ByteArray(mBufferSizeInBytes)
            val cacheFile = File(StorageConstants.RECORD_TEMP_CACHE_PATH)
            if (!cacheFile.exists()) {
                cacheFile.mkdirs()
            }
            val file = File(filePath)
            if (file.exists()) file.delete()
            val fos = FileOutputStream(file)

            // Ends when onPause or onStop stops the AudioRecord, or when mStatus leaves
            // STATE_RECORDING.
            while (mStatus == STATE_RECORDING &&
                mAudioRecord != null &&
                mAudioRecord!!.recordingState == AudioRecord.RECORDSTATE_RECORDING
            ) {
                val readSize =
                    mAudioRecord?.read(data, 0, mBufferSizeInBytes) ?: AudioRecord.ERROR_INVALID_OPERATION
                if (readSize > 0) {
                    try {
                        fos.write(data, 0, readSize)
                    } catch (e: IOException) {
                        e.printStackTrace()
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
