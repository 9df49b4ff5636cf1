package com.jalvetec.framework.utils.media

import android.media.MediaCodec
import android.media.MediaMuxer
import com.jalvetec.framework.utils.media.encoder.BaseEncoder
import com.jalvetec.framework.utils.media.encoder.MicRecordEncoder
import com.jalvetec.framework.utils.media.encoder.SoundEncoder
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.LinkedList

/**
 * The MP4 muxer that the recording encoders write into.
 *
 * Every encoder of the file registers with [addEncoder] (a [BaseEncoder] does so itself). Each
 * track writer calls [addTrack] with its output format and then [tryStartMuxer]; the muxer
 * starts once every registered encoder has added its track (with none registered, at the first
 * call). Samples written before the start are kept and written right after it, so no frame is
 * lost to the race between the tracks. Each writer calls [tryStopMuxer] when it is done; the
 * muxer stops, closes the file and calls the complete listener once all started tracks did.
 */
class MediaMuxerWrapper(val path: String) {

    private val lock = Any()
    private var mMuxer: MediaMuxer? = null
    private val mEncoders = LinkedHashSet<Any>()
    private var mTrackCount = 0
    private var mStartRequests = 0
    private var mStopRequests = 0
    private var mReleased = false
    private val mPending = LinkedList<PendingSample>()
    private var mCompleteListener: (() -> Unit)? = null

    @Volatile
    var isMuxerStarted = false
        private set

    @Volatile
    var isMuxerStopped = false
        private set

    /**
     * Frames handed to the video encoder so far (see [onFrameEncode]).
     */
    @Volatile
    var frameCount = 0
        private set

    private var mPaused = false

    private class PendingSample(val track: Int, val data: ByteBuffer, val info: MediaCodec.BufferInfo)

    /**
     * Opens the output file (its folder is made when missing).
     */
    @Throws(IOException::class)
    fun init() {
        synchronized(lock) {
            if (mMuxer != null) return
            File(path).parentFile?.let { if (!it.exists()) it.mkdirs() }
            mMuxer = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        }
    }

    fun setCompleteListener(listener: () -> Unit) {
        mCompleteListener = listener
    }

    /**
     * Registers a track writer; the muxer waits for one track from each. Adding it twice counts once.
     */
    fun addEncoder(encoder: Any) {
        synchronized(lock) {
            if (isMuxerStarted) throw IllegalStateException("muxer already started")
            mEncoders.add(encoder)
        }
    }

    val trackCount: Int
        get() = synchronized(lock) { mTrackCount }

    /**
     * Adds a track of format and returns its index.
     */
    fun addTrack(format: android.media.MediaFormat): Int {
        synchronized(lock) {
            if (isMuxerStarted) throw IllegalStateException("muxer already started")
            val muxer = mMuxer ?: throw IllegalStateException("init() not called")
            val index = muxer.addTrack(format)
            mTrackCount++
            return index
        }
    }

    /**
     * Starts the muxer once every registered encoder added its track. Returns whether it runs.
     */
    fun tryStartMuxer(): Boolean {
        synchronized(lock) {
            if (isMuxerStarted) return true
            mStartRequests++
            val expected = Math.max(1, mEncoders.size)
            if (mTrackCount < expected) return false
            val muxer = mMuxer ?: return false
            muxer.start()
            isMuxerStarted = true
            while (mPending.isNotEmpty()) {
                val s = mPending.removeFirst()
                muxer.writeSampleData(s.track, s.data, s.info)
            }
            (lock as Object).notifyAll()
            return true
        }
    }

    /**
     * Writes one encoded sample; before the start it is kept and written at the start.
     */
    fun writeSampleData(trackIndex: Int, byteBuf: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        synchronized(lock) {
            if (isMuxerStopped || mReleased) return
            val muxer = mMuxer ?: return
            if (isMuxerStarted) {
                muxer.writeSampleData(trackIndex, byteBuf, bufferInfo)
                return
            }
            val copy = ByteBuffer.allocate(bufferInfo.size)
            val src = byteBuf.duplicate()
            src.position(bufferInfo.offset)
            src.limit(bufferInfo.offset + bufferInfo.size)
            copy.put(src)
            copy.flip()
            val info = MediaCodec.BufferInfo()
            info.set(0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags)
            mPending.add(PendingSample(trackIndex, copy, info))
        }
    }

    /**
     * One track writer is done. When all started tracks are done the file is finished.
     * Returns whether the muxer stopped with this call.
     */
    fun tryStopMuxer(): Boolean {
        var stopped = false
        synchronized(lock) {
            if (isMuxerStopped || mReleased) return false
            mStopRequests++
            val expected = Math.max(1, Math.max(mEncoders.size, mTrackCount))
            if (mStopRequests < expected) return false
            val muxer = mMuxer
            try {
                if (isMuxerStarted) muxer?.stop()
            } catch (e: IllegalStateException) {
                // no sample was written: the file stays empty
            } finally {
                muxer?.release()
                mMuxer = null
                mPending.clear()
                isMuxerStopped = true
                mReleased = true
                stopped = true
            }
        }
        if (stopped) mCompleteListener?.invoke()
        return stopped
    }

    fun prepareEncoder() {
        baseEncoders().forEach { it.prepare() }
    }

    fun startEncoder() {
        baseEncoders().forEach { it.startEncode() }
    }

    fun stopEncoder() {
        baseEncoders().forEach { it.stopEncode() }
    }

    fun releaseEncoder() {
        baseEncoders().forEach { it.releaseEncode() }
        synchronized(lock) { mEncoders.clear() }
    }

    fun pauseEncoder() {
        mPaused = true
        baseEncoders().forEach {
            when (it) {
                is MicRecordEncoder -> it.pauseEncode()
                is SoundEncoder -> it.pauseDecode()
            }
        }
    }

    fun resumeEncoder() {
        mPaused = false
        baseEncoders().forEach {
            when (it) {
                is MicRecordEncoder -> it.resumeEncode()
                is SoundEncoder -> it.resumeDecode()
            }
        }
    }

    fun isPauseEncoder(): Boolean = mPaused

    /**
     * One more video frame was handed to the encoder.
     */
    fun onFrameEncode() {
        frameCount++
    }

    /**
     * Presentation time in ns of the next frame at fps frames a second: frameCount / fps s.
     */
    fun calculateFrameTime(fps: Int): Long {
        if (fps <= 0) return 0L
        return frameCount * 1_000_000_000L / fps
    }

    private fun baseEncoders(): List<BaseEncoder> = synchronized(lock) { mEncoders.filterIsInstance<BaseEncoder>() }
}
