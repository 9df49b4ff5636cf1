package com.jalvetec.laihuabase.render.util

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import io.reactivex.Single
import java.io.File
import java.nio.ByteBuffer

/**
 * Copies audio samples into an MP4 file without re-encoding. startMs and endMs are in
 * milliseconds, and 0 or less means no bound. Emits audioPath on success. Errors if the video is
 * missing or has no audio track.
 */
fun detachVideo(videoPath: String, audioPath: String, startMs:Long = -1, endMs:Long = -1): Single<String> {
    return Single.create<String> {
        val video = File(videoPath)
        val outPut = File(audioPath)
        if (video.exists()) {
            outPut.deleteOnExit()
            outPut.parentFile.mkdirs()
            val mExtractor = MediaExtractor()
            mExtractor.setDataSource(video.absolutePath)
            val mMediaMuxer = MediaMuxer(outPut.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            try {
                val len = mExtractor.trackCount
                var dstTrackIndex = -1
                for (i in 0 until len) {
                    val mediaFormat = mExtractor.getTrackFormat(i)
                    val mine = mediaFormat.getString(MediaFormat.KEY_MIME)
                    // dstTrackIndex ends up as the muxer index of the last audio track found. -1
                    // means the file has no audio track.
                    if (mine.startsWith("audio/")) {
                        dstTrackIndex = mMediaMuxer.addTrack(mediaFormat)
                        mExtractor.selectTrack(i)
                    }
                }
                if (dstTrackIndex == -1) {
                    it.onError(IllegalArgumentException("视频不存在音轨"))
                    return@create
                }
                // Extractor times are in microseconds, so milliseconds are multiplied by 1000
                // (1500 ms → 1,500,000 µs). The seek lands on the closest sync sample, which can
                // be before or after startMs.
                if (startMs > 0) {
                    mExtractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                }
                // 0x80000 bytes is 512 KiB, and each compressed sample has to fit in it.
                val buffer = ByteBuffer.allocate(0x80000)
                val bufferInfo = MediaCodec.BufferInfo()
                // Every addTrack call has to come before start, and every writeSampleData call
                // after it.
                mMediaMuxer.start()
                while (true) {
                    bufferInfo.offset = 0
                    bufferInfo.size = mExtractor.readSampleData(buffer, 0)
                    // A negative size means the extractor has no samples left.
                    if (bufferInfo.size < 0) {
                        mExtractor.unselectTrack(dstTrackIndex)
                        break
                    } else {
                        bufferInfo.presentationTimeUs = mExtractor.sampleTime
                        // Copying stops at the first sample later than endMs. A sample stamped
                        // exactly endMs × 1000 is still written.
                        if (endMs > 0 && bufferInfo.presentationTimeUs > endMs * 1000) {
                            break
                        }
                        bufferInfo.flags = mExtractor.sampleFlags
                        mMediaMuxer.writeSampleData(dstTrackIndex, buffer, bufferInfo)
                        mExtractor.advance()
                    }
                }
                mMediaMuxer.stop()
                mMediaMuxer.release()
                mExtractor.release()
            } catch (e: Exception) {
                e.printStackTrace()
                it.onError(e)
                return@create
            } finally {
                // The finally block also runs after success. If stop throws here, the exception is
                // only logged.
                try {
                    mMediaMuxer.stop()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                mMediaMuxer.release()
                mExtractor.release()
            }
            it.onSuccess(audioPath)
        } else {
            it.onError(IllegalArgumentException("视频文件不存在"))
        }
    }
}

/**
 * Does the same copy, but reports the result twice: callback gets (false, message) before each
 * error and (true, "") before success. The Single emits true.
 */
fun rangeAudio(videoPath: String, audioPath: String, startMs:Long = -1, endMs:Long = -1, callback: (isSuccess: Boolean, result: String) -> Unit): Single<Any> {
    return Single.create<Any> {
        val video = File(videoPath)
        val outPut = File(audioPath)
        if (!video.exists()){
            callback(false, "视频文件不存在")
            it.onError(IllegalArgumentException("视频文件不存在"))
            return@create
        }
        outPut.deleteOnExit()
        outPut.parentFile.mkdirs()
        val mExtractor = MediaExtractor()
        mExtractor.setDataSource(video.absolutePath)
        val mMediaMuxer = MediaMuxer(outPut.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_HEIF)
        // Invokes callback directly, on whichever thread runs this Single.
        fun runOnUiThread(isSuccess:Boolean, result:String){
            callback(isSuccess, result)
        }
        try {
            val len = mExtractor.trackCount
            var dstTrackIndex = -1
            for (i in 0 until len) {
                val mediaFormat = mExtractor.getTrackFormat(i)
                val mine = mediaFormat.getString(MediaFormat.KEY_MIME)
                if (mine.startsWith("audio/")) {
                    dstTrackIndex = mMediaMuxer.addTrack(mediaFormat)
                    mExtractor.selectTrack(i)
                }
            }
            if (dstTrackIndex == -1) {
                runOnUiThread(false, "视频不存在音轨")
                it.onError(IllegalArgumentException("视频不存在音轨"))
                return@create
            }
            if (startMs > 0) {
                mExtractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            }
            val buffer = ByteBuffer.allocate(0x80000)
            val bufferInfo = MediaCodec.BufferInfo()
            mMediaMuxer.start()

            while (true) {
                bufferInfo.offset = 0
                bufferInfo.size = mExtractor.readSampleData(buffer, 0)
                if (bufferInfo.size < 0) {
                    mExtractor.unselectTrack(dstTrackIndex)
                    break
                } else {
                    bufferInfo.presentationTimeUs = mExtractor.sampleTime
                    if (endMs > 0 && bufferInfo.presentationTimeUs > endMs * 1000) {
                        break
                    }
                    bufferInfo.flags = mExtractor.sampleFlags
                    mMediaMuxer.writeSampleData(dstTrackIndex, buffer, bufferInfo)
                    mExtractor.advance()
                }
            }
            mMediaMuxer.stop()
            mMediaMuxer.release()
            mExtractor.release()
        } catch (e: Exception) {
            e.printStackTrace()
            runOnUiThread(false, e.toString())
            it.onError(e)
            return@create
        } finally {
            try {
                mMediaMuxer.stop()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            mMediaMuxer.release()
            mExtractor.release()
        }
        runOnUiThread(true, "")
        it.onSuccess(true)
    }
}
