/*
 * Builds the soundtrack for a rendered video and puts it into the video file. The no-argument
 * mixAudio gathers enabled sounds, trimming clipped background sounds with FFmpeg first. It then
 * adds scene sounds at cumulative offsets and sets end times. The sounds are mixed on a background
 * thread into the work audio path. mergeAudioAndVideo blocks on the shared lock until that mix
 * ends. It then has FFmpeg put silence before the mixed track and copy the video stream into
 * temp.mp4, which is renamed over the render path. Every state change goes through setMState,
 * which wakes the waiter, so mixAudio must run before mergeAudioAndVideo. The top-level
 * detachVideo and rangeAudio copy a video's audio track, optionally cut, into an MPEG-4 file
 * without re-encoding.
 */
package com.jalvetec.laihuabase.render.util

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import com.jalvetec.ffmpegkit.FFmpegKit
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.model.Sound
import com.jalvetec.laihuabase.model.addSoundToList
import com.jalvetec.laihuabase.model.getPath
import com.jalvetec.laihuabase.model.isClip
import com.jalvetec.laihuabase.model.secToMills
import com.jalvetec.laihuabase.render.RenderModel
import com.jalvetec.laihuabase.utils.Type
import com.jalvetec.laihuabase.utils.mediaDuration
import com.jalvetec.xlog.JalvetecLogger
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.reactivex.Single
import java.io.File
import java.nio.ByteBuffer
import java.text.DecimalFormat
import java.util.Locale
import kotlin.concurrent.thread

class AudioUtil(private val renderModel: RenderModel) {
    private val TAG = javaClass.simpleName
    /**
     * Every write goes through setMState. MERGING and MERGED describe mixing the sounds into one
     * audio file. MIXING and MIX_DONE describe combining that file with the video.
     */
    private var mState = State.NOT_INIT
    /**
     * These flags tell setMState which end states must wake the thread blocked in
     * mergeAudioAndVideo.
     */
    private var waitingMerge = false
    private var waitingMix = false

    private val lock = Object()

    enum class State {
        NOT_INIT, NO_AUDIO,
        MERGING, MERGED,
        MIXING, MIX_DONE,
        ERROR_MERGE, ERROR_MIX, ERROR_UNKNOWN
    }

    /**
     * Wakes waiters only when the phase being waited on ends. A merge waiter wakes on MERGED or
     * ERROR_MERGE, a mix waiter on MIX_DONE or ERROR_MIX. Holding the lock here keeps a notify
     * from slipping between the waiter's state check and its wait.
     */
    private fun setMState(value: State) {
        synchronized(lock) {
            mState = value
            if (waitingMerge) {
                if (value == State.MERGED || value == State.ERROR_MERGE) {
                    lock.notifyAll()
                }
            } else if (waitingMix) {
                if (value == State.MIX_DONE || value == State.ERROR_MIX) {
                    lock.notifyAll()
                }
            }
        }
    }

    /**
     * Runs only from NOT_INIT, so a second call moves the state to ERROR_UNKNOWN instead of mixing
     * again.
     */
    fun mixAudio() {
        if (mState == State.NOT_INIT) {
            val soundList = mutableListOf<Sound>()
            val sounds = renderModel.model.sound
            sounds?.forEach { sound ->
                if (!sound.enableSound) return@forEach
                if (sound.type == ValueOf.SoundType.background) {
                    if (sound.isClip()) {
                        println("audio 开始裁剪音乐")
                        val localPath = CacheMgr.getAudioFilePath(sound.url)
                        val outPath = CacheMgr.getAudioTempFilePath(sound.url)
                        val outFile = File(outPath)
                        // The temp clip folder is created first so FFmpeg can write its output
                        // there.
                        if (!File(outFile.parent).exists()) {
                            File(outFile.parent).mkdirs()
                        }
                        val cmd = RxFFmpegCommandList()
                        cmd.append("-i")
                        cmd.append(localPath)
                        cmd.append("-ss")
                        // Times are passed as seconds to the millisecond, so a start of 3.7
                        // becomes 3.700.
                        cmd.append(String.format(Locale.US, "%.3f", sound.playStartTime))
                        cmd.append("-t")
                        // -t takes a length rather than an end, so playing from 2.5 to 8.0 passes
                        // 5.500.
                        cmd.append(String.format(Locale.US, "%.3f", sound.playEndTime - sound.playStartTime))
                        cmd.append(outPath)

                        RxFFmpegInvoke.getInstance()
                            .runCommand(cmd.build(), object : RxFFmpegInvoke.IFFmpegListener {
                                // A clipped sound joins the mix list only here, so after an error
                                // or cancel it is simply missing from the mix.
                                override fun onFinish() {
                                    JalvetecLogger.d("audio 裁剪音乐成功")
                                    soundList.add(sound)
                                }

                                override fun onProgress(progress: Int, progressTime: Long) {
                                    JalvetecLogger.d("audio 裁剪音乐进度 progress = $progress")
                                }

                                override fun onCancel() {
                                    JalvetecLogger.d("audio 裁剪音乐取消")
                                }

                                override fun onError(message: String?) {
                                    JalvetecLogger.d("audio 裁剪音乐失败 $message")
                                }
                            })
                    } else {
                        soundList.add(sound)
                    }

                } else {
                    soundList.add(sound)
                }
            }
            //动态音轨
            //如果是循环播放，须设置音轨时长来=整片时长
            var startTime = 0
            // startTime accumulates each scene's secToMills duration, so every scene's sounds are
            // offset past the earlier scenes. For example, scene values of 3000 and 5000 give
            // offsets 0 and 3000 and a total of 8000.
            renderModel.model.scenes.forEach { scene ->
                addSoundToList(scene, soundList, startTime)
                val duration = secToMills(scene.duration)
                startTime += duration
            }
            //获取音轨的duration
            val duration = startTime
            // With a total of 8000, a looping sound ends at 8000, while a 5000-long non-looping
            // file ends at min(8000, 5000) = 5000. These end times apply to the model's own sound
            // list, disabled sounds included.
            renderModel.model.sound?.forEach {
                if (it.isLoop == true) {
                    it.endTime = duration
                } else {
                    val audioDuration =
                        mediaDuration(it.getPath(), Type.Audio).toInt()
                    it.endTime = Math.min(duration, audioDuration)
                }
            }

            //判断是否有合并列表来判断是否合并音轨
            if (soundList.isNullOrEmpty()) {
                setMState(State.NO_AUDIO)
                JalvetecLogger.t(TAG).d("no audio")
                return
            }
            // MERGING is set before the mix thread starts, so a caller reaching mergeAudioAndVideo
            // meanwhile waits instead of reading a stale state.
            setMState(State.MERGING)
            mixAudio(soundList)
        } else {
            setMState(State.ERROR_UNKNOWN)
            JalvetecLogger.t(TAG).e("state error!")
        }
    }

    /**
     * Splits a count of seconds into zero-padded hours, minutes and seconds, so 3725 gives
     * 01:02:05.
     */
    private fun timeFormat(time: Int): String {
        val hour = time / 60 / 60
        val minute: Int = time / 60 - hour * 60
        val second: Int = time - (hour * 3600 + minute * 60)
        val d = DecimalFormat("00")
        return "${d.format(hour)}:${d.format(minute)}:${d.format(second)}"
    }


    private fun getMixAudioDuration(model: RenderModel): Long {
        // Subtracts the title length, scaled by 1000 and truncated, from the video length, so
        // 12800 with a title of 1.5 gives 11300.
        return model.videoDuration - (model.titleDuration * 1000).toInt()
    }

    /**
     * Blocks the calling thread until both phases finish. It returns 0 on success, when sound is
     * disabled, or when there was no audio. It returns E_MERGE__AUDIO_FAILURE if the sound mix
     * failed and E_MIXING_AUDIO_FAILURE if combining with the video failed.
     */
    fun mergeAudioAndVideo(startDelay:Float = 0f): Int {
        if (!renderModel.enableSound) return 0
        if (mState != State.NO_AUDIO) {
            synchronized(lock) {
                // The state is checked under the lock, so the wait is skipped if the mix thread
                // already reached MERGED or ERROR_MERGE. wait() releases the lock, which lets that
                // thread's setMState enter and notify.
                if (mState == State.MERGING) {
                    JalvetecLogger.t(TAG).d("waiting merge audio")
                    waitingMerge = true
                    lock.wait()
                    JalvetecLogger.t(TAG).d("merge audio done")
                    waitingMerge = false
                }
            }
            // Any state other than MERGED after the wait, ERROR_MERGE included, counts as a failed
            // sound mix.
            return if (mState != State.MERGED) {
                ValueOf.RENDER_EXCEPTION_ID.E_MERGE__AUDIO_FAILURE
            } else {
                waitingMix = true
                JalvetecLogger.t(TAG).d("waiting mix audio and video")
                mergeAudioAndVideoSync(startDelay)
                JalvetecLogger.t(TAG).d("mix audio and video done")
                waitingMix = false
                // The result is read from mState once mergeAudioAndVideoSync returns: MIX_DONE
                // gives 0 and any other state gives the mixing error code.
                if (mState != State.MIX_DONE) ValueOf.RENDER_EXCEPTION_ID.E_MIXING_AUDIO_FAILURE else 0
            }
        }
        return 0
    }

    /**
     * Builds four parallel lists, so index i in every list describes the same sound. FFmpegKit
     * mixes them into the work audio path on a new thread.
     */
    private fun mixAudio(soundList: List<Sound>) {
        val audioPathList = mutableListOf<String>()
        val startTimeList = mutableListOf<Int>()
        val endTimeList = mutableListOf<Int>()
        val volumeList = mutableListOf<Float>()
        val tempFolder = renderModel.tempFolder
        val workAudioPath: String = StorageConstants.getWorkAudioPath(renderModel.model.id)

        for (sound in soundList) {
            if (sound.type == ValueOf.SoundType.background && sound.isClip()) {
                // A clipped background sound is read from the trimmed temp file made earlier, not
                // from its source path.
                audioPathList.add(CacheMgr.getAudioTempFilePath(sound.url))
            } else {
                audioPathList.add(sound.getPath())
            }
            startTimeList.add(sound.startTime)
            endTimeList.add(sound.endTime)
            // Volume is stored as a percentage, so 80 becomes 0.8.
            val volume = sound.volume / 100f
            JalvetecLogger.d("设置${sound.title} -> ${sound.type} 音量为$volume")
            volumeList.add(volume)
        }
        thread {
            JalvetecLogger.t(TAG).d("begin mix audio")
            val result = FFmpegKit.mixAudio(
                audioPathList.toTypedArray(),
                tempFolder,
                startTimeList.toIntArray(),
                endTimeList.toIntArray(),
                volumeList.toFloatArray(),
                workAudioPath
            )
            JalvetecLogger.t(TAG).d("end mix audio")
            // The trimmed temp clips are deleted after every mix, successful or not.
            for (sound in soundList) {
                if (sound.type == ValueOf.SoundType.background && sound.isClip()) {
                    val cacheFile = File(CacheMgr.getAudioTempFilePath(sound.url))
                    if (cacheFile.exists()) {
                        cacheFile.delete()
                    }
                }
            }
            // FFmpegKit returning 0 means success; any other value is a merge error.
            setMState(if (result == 0) State.MERGED else State.ERROR_MERGE)
        }
    }

    /**
     * Writes to temp.mp4 beside the render file and then renames it over the render file. The
     * render path therefore ends up holding the video with the new audio.
     */
    private fun mergeAudioAndVideoSync(startDelay: Float = 0f) {
        setMState(State.MIXING)
        val workAudioPath = StorageConstants.getWorkAudioPath(renderModel.model.id)
        val target = File(renderModel.renderPath)
        val tempPath = String.format("%s/temp.mp4", target.parent)
        val tmpFile = File(tempPath)
        if (!tmpFile.exists()) {
            tmpFile.createNewFile()
        }

        // Milliseconds are converted to seconds, e.g. 12800 -> 12.8.
        val duration = renderModel.videoDuration / 1000.0

        JalvetecLogger.t(TAG).d("音频长度为 => $duration")

        val  mergeAudioCmd = arrayOf(
            "-y",
            "-ss",
            0.toString(),
            "-i",
            workAudioPath,
            "-i",
            renderModel.renderPath,
            "-filter_complex",
            "aevalsrc=0:d=$startDelay[s1];[s1][0:a]concat=n=2:v=0:a=1[aout]",
            "-t",
            duration.toString(),
            "-c:v",
            "copy",
            "-map",
            "1:v",
            "-map",
            "[aout]",
            tempPath
        )
        JalvetecLogger.t(TAG).d("合并音轨的参数：${mergeAudioCmd.contentToString()}")

        val cmd = RxFFmpegCommandList()
        cmd.append("-ss")
        cmd.append("0")
        cmd.append("-i")
        cmd.append(workAudioPath)
        cmd.append("-i")
        cmd.append(renderModel.renderPath)
        cmd.append("-filter_complex")
        cmd.append("aevalsrc=0:d=$startDelay[s1];[s1][0:a]concat=n=2:v=0:a=1[aout]")
        cmd.append("-t")
        cmd.append(duration.toString())
        cmd.append("-c:v")
        cmd.append("copy")
        cmd.append("-map")
        cmd.append("1:v")
        cmd.append("-map")
        cmd.append("[aout]")
        cmd.append(tempPath)
        RxFFmpegInvoke.getInstance()
            .runCommand(cmd.build(), object : RxFFmpegInvoke.IFFmpegListener {
                // The rename runs before MIX_DONE is set, so a woken caller sees the finished file
                // at the render path.
                override fun onFinish() {
                    JalvetecLogger.t(TAG).d("编码完成")
                    val tmpPath = String.format("%s/temp.mp4", target.parent)
                    JalvetecLogger.t(TAG).d("重命名文件$tmpPath -> ${target.absolutePath}")
                    FileTools.rename(tmpPath, target.absolutePath)
                    setMState(State.MIX_DONE)
                }

                override fun onProgress(progress: Int, progressTime: Long) {
                    JalvetecLogger.t(TAG).d("合并音视频中: usetime $progress")
                }

                // A cancel leaves the state at MIXING, which mergeAudioAndVideo reports as a
                // mixing failure.
                override fun onCancel() {}

                override fun onError(message: String) {
                    setMState(State.ERROR_MIX)
                }
            })

    }
}

/**
 * Emits audioPath after copying the video's audio samples into an MPEG-4 file. startMs and endMs
 * are in milliseconds and turned into microseconds; values of 0 or less mean no bound. Errors are
 * emitted if the video file is missing, has no audio track, or the copy throws.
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
                var srcTrackIndex = -1
                for (i in 0 until len) {
                    val mediaFormat = mExtractor.getTrackFormat(i)
                    val mime = mediaFormat.getString(MediaFormat.KEY_MIME)
                    // Every audio track is added to the muxer, but only the last one found is kept
                    // in dstTrackIndex and srcTrackIndex.
                    if (mime?.startsWith("audio/") == true) {
                        dstTrackIndex = mMediaMuxer.addTrack(mediaFormat)
                        mExtractor.selectTrack(i)
                        srcTrackIndex = i
                    }
                }
                if (dstTrackIndex == -1) {
                    it.onError(IllegalArgumentException("视频不存在音轨"))
                    return@create
                }
                if (startMs > 0) {
                    // Seeking goes to the sync sample closest to the start, so startMs 2000 lands
                    // near 2,000,000 µs, not exactly on it.
                    mExtractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                }
                // Each sample must fit in this 512 KiB buffer, or readSampleData fails.
                val buffer = ByteBuffer.allocate(0x80000)
                val bufferInfo = MediaCodec.BufferInfo()
                mMediaMuxer.start()
                while (true) {
                    bufferInfo.offset = 0
                    bufferInfo.size = mExtractor.readSampleData(buffer, 0)
                    // readSampleData returns a negative size once no samples are left, which ends
                    // the copy.
                    if (bufferInfo.size < 0) {
                        mExtractor.unselectTrack(srcTrackIndex)
                        break
                    } else {
                        bufferInfo.presentationTimeUs = mExtractor.sampleTime
                        // Samples are written up to endMs; with endMs 5000, the first sample
                        // stamped after 5,000,000 µs stops the loop.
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
                try {
                    mMediaMuxer.stop()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                mMediaMuxer.release()
                mExtractor.release()
            }
            // Reached only when the try block ended without returning early.
            it.onSuccess(audioPath)
        } else {
            it.onError(IllegalArgumentException("视频文件不存在"))
        }
    }
}

/**
 * Does the same sample copy as detachVideo and also reports through callback. The callback gets
 * false with a message on failure, or true with an empty string on success, and the Single emits
 * true.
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
        val mMediaMuxer = MediaMuxer(outPut.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // Every outcome passes through here, so each path calls the callback exactly once before
        // the Single ends.
        fun reportResult(isSuccess:Boolean, result:String){
            callback(isSuccess, result)
        }
        try {
            val len = mExtractor.trackCount
            var dstTrackIndex = -1
            for (i in 0 until len) {
                val mediaFormat = mExtractor.getTrackFormat(i)
                val mime = mediaFormat.getString(MediaFormat.KEY_MIME)
                if (mime?.startsWith("audio/") == true) {
                    dstTrackIndex = mMediaMuxer.addTrack(mediaFormat)
                    mExtractor.selectTrack(i)
                }
            }
            if (dstTrackIndex == -1) {
                reportResult(false, "视频不存在音轨")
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
                    // Unlike detachVideo, this passes the muxer's track index to unselectTrack.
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
            reportResult(false, e.toString())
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
        // Both error paths return earlier, so success is reported only after the copy and the
        // cleanup in finally.
        reportResult(true, "")
        it.onSuccess(true)
    }
}
