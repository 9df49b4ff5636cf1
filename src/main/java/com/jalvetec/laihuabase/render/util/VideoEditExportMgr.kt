/*
 * Control runs from splicingVideos to a worker thread that calls export, which reads every
 * source's duration and audio format, encodes any re-timed sound up front, then creates the H.264
 * encoder and the muxer. Each video is then decoded frame by frame, and each kept frame is placed
 * at offset plus its cut time divided by the speed, drawn onto the shared frameBitmap, turned into
 * NV12 and queued to the encoder. drain passes encoded output to the muxer and starts it on the
 * first format change, adding the video track and any pending audio track. Each video's audio is
 * written after its frames, at the same output offset. The encoder, muxer, track indices,
 * muxerStarted and lastVideoPtsUs are touched only by that worker thread, and releaseCodec clears
 * them.
 */
package com.jalvetec.laihuabase.render.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.os.Looper
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.utils.WatermarkHelper
import com.jalvetec.xlog.JalvetecLogger
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlin.math.roundToInt

/**
 * Exports the edited video: the source videos one after another, cut by
 * the model's cut ranges, sped up by its speed, fitted into width x height with a watermark when
 * asked, encoded as H.264 through MediaCodec and written with MediaMuxer to dstPath. The sources'
 * sound is kept when they share one audio format: copied when the speed and every volume are 1,
 * otherwise decoded to 16-bit PCM, scaled by each video's volume, re-timed by the speed (pitch
 * follows) and encoded to AAC at the source's sample rate and channel count.
 */
class VideoEditExportMgr(
    private val context: Context,
    private val model: EditInfoModel,
    private val callback: IEncodeEventCallback?
) {

    /**
     * Every call is posted to the main looper, never run on the export thread. The order is
     * onEncodeStart, then progress 0..99, then progress 100 once the encoder is finished, then
     * onEncodeEnd. A cancelled run still posts progress 100 before onEncodeCancel. A failure skips
     * straight to onEncodeFailure.
     */
    interface IEncodeEventCallback {
        fun onEncodeStart()
        fun onEncodeProgress(progress: Int)
        fun onEncodeCancel()
        fun onEncodeFailure(msg: String)
        fun onEncodeEnd()
    }

    /**
     * Built once per instance from the video id's hash and the construction time in milliseconds,
     * so a second splicingVideos call on the same instance writes to the same path.
     */
    val dstPath: String = StorageConstants.EXPORT_PATH + File.separator + "edit_" + model.videoId.hashCode() + "_" + System.currentTimeMillis() + ".mp4"

    /**
     * Callbacks go through this handler, so listeners can touch UI without their own thread
     * switch.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Written by cancelEncode from any thread and read by every decode and encode loop.
     * Cancellation therefore takes effect at the next loop pass, after the current buffer.
     */
    @Volatile
    private var cancelled = false

    /**
     * The YUV 4:2:0 chroma planes are half size, so the encoder size is kept even; see even for
     * examples.
     */
    private val width = even(model.width)
    private val height = even(model.height)
    /**
     * Sets KEY_FRAME_RATE and the assumed length of one frame, 40,000 us. Frames are not resampled
     * to this rate: each kept source frame is encoded at its own mapped time.
     */
    private val frameRate = 25
    private val frameIntervalUs = 1_000_000L / frameRate

    /**
     * Created by startEncoder and nulled by releaseCodec. The track indices stay -1 until drain
     * adds them when the muxer starts.
     */
    private var encoder: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    private var videoTrack = -1
    private var audioTrack = -1
    /**
     * Every write to the muxer checks this. Video output produced before the format change is
     * dropped, and copyAudio and writeSound do nothing until it is true.
     */
    private var muxerStarted = false
    /**
     * sameAudioFormat sets this to the source track format, used when samples are copied. Each
     * encodeSound call replaces it with the AAC encoder's output format, so the last video's
     * format wins. drain reads it once, when the muxer starts.
     */
    private var pendingAudioFormat: MediaFormat? = null
    /**
     * The highest time queued to the video encoder. encodeFrame rejects anything not later, and
     * finishEncoder times the end of stream from it.
     */
    private var lastVideoPtsUs = -1L

    /**
     * A single output canvas reused for every frame; drawFrame repaints it fully each time, so
     * nothing from the previous frame remains.
     */
    private val frameBitmap: Bitmap by lazy { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) }
    private val watermark: WatermarkHelper? by lazy {
        if (!model.enableWaterMark) null
        else WatermarkHelper(context, if (height > width) "Vertical" else "Horizontal", width, height, null, 0.5f)
    }

    /** Exports videos on a worker thread; totalDuration (s) of the sources drives the progress. */
    fun splicingVideos(videos: List<VideoInfoModel>, totalDuration: Float) {
        // Per-run state is reset before the thread starts, and onEncodeStart is posted first, so
        // it reaches the main looper before any progress.
        cancelled = false
        lastVideoPtsUs = -1L
        post { callback?.onEncodeStart() }
        thread(name = "VideoEditExport") {
            try {
                // MediaMuxer opens dstPath in startEncoder, so the export directory must exist
                // before export runs.
                File(dstPath).parentFile?.mkdirs()
                export(videos, totalDuration)
                // A cancelled export has run finishEncoder but is not a result; the partial file
                // is deleted.
                if (cancelled) {
                    File(dstPath).delete()
                    post { callback?.onEncodeCancel() }
                } else {
                    post { callback?.onEncodeEnd() }
                }
            } catch (e: Exception) {
                // Any exception from extractor, codec or muxer calls ends here. The message, or
                // the exception class name when there is none, goes to the callback.
                JalvetecLogger.e("export failed: ${e.message}")
                File(dstPath).delete()
                post { callback?.onEncodeFailure(e.message ?: e.javaClass.simpleName) }
            } finally {
                // Runs after success, cancel and failure alike. Stopping a started muxer is what
                // finalises the MP4 file.
                releaseCodec()
            }
        }
    }

    /**
     * Only raises the flag; the worker thread notices it at its next loop check.
     */
    fun cancelEncode() {
        cancelled = true
    }

    private fun post(block: () -> Unit) {
        mainHandler.post(block)
    }

    private fun export(videos: List<VideoInfoModel>, totalDuration: Float) {
        // Only the first cut applies, to each video's own length. For example, start 0.2, end 0.5,
        // area 1 on a 10 s video keeps 2,000,000 until 5,000,000 us. With no cut, the whole video
        // is kept.
        val cut = model.cutRangeList.firstOrNull()
        val hasAudio = videos.isNotEmpty() && sameAudioFormat(videos)
        // Compressed samples can be copied only when nothing changes their timing or level.
        val copyAudio = hasAudio && model.speed == 1f && videos.all { it.volume == 1f }
        val durations = videos.map { durationUs(it.path) }
        val rangesOf = durations.map { cut?.keptRangesUs(it) ?: listOf(0L until it) }
        // Encoded before the picture, so that the AAC format is known when the muxer starts.
        val sounds = if (hasAudio && !copyAudio) videos.mapIndexed { i, video -> encodeSound(video, rangesOf[i]) } else null
        // Started only after sounds are encoded, so pendingAudioFormat already holds the AAC
        // format when the first drain starts the muxer.
        startEncoder()
        var outputOffsetUs = 0L
        // Turned from seconds to us and kept at least 1, so the progress division never divides by
        // zero. For example, 12.5 s gives 12,500,000.
        val totalUs = (totalDuration * 1_000_000L).toLong().coerceAtLeast(1L)
        var doneUs = 0L
        for ((i, video) in videos.withIndex()) {
            if (cancelled) break
            val durationUs = durations[i]
            val ranges = rangesOf[i]
            // Progress counts source time, including cut parts of earlier videos. With doneUs
            // 10,000,000, sourceUs 2,500,000 and totalUs 20,000,000 it is 62. It is capped at 99,
            // so 100 comes only after finishEncoder.
            val written = encodeVideo(video.path, ranges, outputOffsetUs) { sourceUs ->
                val progress = ((doneUs + sourceUs) * 100 / totalUs).toInt().coerceIn(0, 99)
                post { callback?.onEncodeProgress(progress) }
            }
            // Audio for this video is written after all of its frames, at the same offset, so its
            // times line up with its picture.
            if (copyAudio) copyAudio(video.path, ranges, outputOffsetUs)
            sounds?.get(i)?.let { writeSound(it, outputOffsetUs) }
            // written is this video's output length, so the next video starts one frame interval
            // after this one's last frame. doneUs advances by the full source length whatever the
            // cut.
            outputOffsetUs += written
            doneUs += durationUs
        }
        // Runs on cancel too, so the muxer gets an end of stream for whatever was written before
        // the loop broke.
        finishEncoder()
        post { callback?.onEncodeProgress(100) }
    }

    /** The first video track's frames in ranges, drawn and encoded; returns the output length (us). */
    private fun encodeVideo(path: String, ranges: List<LongRange>, offsetUs: Long, progress: (Long) -> Unit): Long {
        val extractor = MediaExtractor()
        extractor.setDataSource(path)
        // The first track whose MIME type starts with "video/" is used. The extractor is released
        // before throwing, because the try/finally below is not yet entered.
        val track = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
        } ?: run {
            extractor.release()
            throw IllegalArgumentException("no video track in $path")
        }
        extractor.selectTrack(track)
        val format = extractor.getTrackFormat(track)
        val decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        // Flexible YUV output lets getOutputImage return YUV_420_888 images, which toBitmap reads.
        // No output surface is given, so frames come back to the CPU.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
        decoder.configure(format, null, null, 0)
        decoder.start()
        val info = MediaCodec.BufferInfo()
        var inputDone = false
        var outputDone = false
        var lengthUs = 0L
        try {
            // Each pass queues at most one input sample and polls one output buffer. The loop ends
            // on the decoder's end-of-stream flag or on cancel.
            while (!outputDone && !cancelled) {
                if (!inputDone) inputDone = feed(decoder, extractor)
                val outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                if (outIndex >= 0) {
                    val sourceUs = info.presentationTimeUs
                    // Output buffers carry the extractor's sample times, which feed passes on, so
                    // they are in source time as mapTime expects.
                    val mapped = mapTime(sourceUs, ranges)
                    if (info.size > 0 && mapped != null) {
                        val image = decoder.getOutputImage(outIndex)
                        val frame = image?.let { toBitmap(it) }
                        image?.close()
                        if (frame != null) {
                            // The cut time is divided by the speed, then shifted by the offset.
                            // For example, offset 8,000,000, mapped 1,000,000 and speed 2 give pts
                            // 8,500,000.
                            val pts = offsetUs + (mapped / model.speed).toLong()
                            drawFrame(frame)
                            frame.recycle()
                            encodeFrame(frameBitmap, pts)
                            // The length runs to the end of the latest frame. A frame at 500,000
                            // after the offset gives 540,000.
                            lengthUs = maxOf(lengthUs, pts - offsetUs + frameIntervalUs)
                        }
                        // Reported only for frames inside the cut, even when toBitmap returned
                        // null.
                        progress(sourceUs)
                    }
                    decoder.releaseOutputBuffer(outIndex, false)
                    // The end-of-stream flag can arrive on an empty buffer, which is still
                    // released before the loop ends.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                }
            }
        } finally {
            decoder.stop()
            decoder.release()
            extractor.release()
        }
        return lengthUs
    }

    /** Queues the extractor's next sample into decoder, or the end of stream; true once the end is queued. */
    private fun feed(decoder: MediaCodec, extractor: MediaExtractor): Boolean {
        // Returns false when no input buffer frees up within TIMEOUT_US; the caller tries again on
        // its next pass.
        val inIndex = decoder.dequeueInputBuffer(TIMEOUT_US)
        if (inIndex < 0) return false
        val size = extractor.readSampleData(decoder.getInputBuffer(inIndex)!!, 0)
        // A negative size means the extractor has no samples left, so an empty end-of-stream
        // buffer is queued.
        if (size < 0) {
            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            return true
        }
        // The sample's own time is passed on, so the decoder's output keeps source times.
        decoder.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
        extractor.advance()
        return false
    }

    /** Where a source time lands in the cut video (us), null when it is cut away. */
    private fun mapTime(sourceUs: Long, ranges: List<LongRange>): Long? {
        // before sums the lengths of earlier ranges; an empty range adds 0, since last - first + 1
        // is 0. With ranges 0 until 2,000,000 and 5,000,000 until 10,000,000, source 6,000,000
        // maps to 3,000,000 and source 3,000,000 maps to null.
        var before = 0L
        for (range in ranges) {
            if (sourceUs in range) return before + (sourceUs - range.first)
            before += range.last - range.first + 1
        }
        return null
    }

    /** Fits frame into the output size on black, then the watermark. */
    private fun drawFrame(frame: Bitmap) {
        val canvas = Canvas(frameBitmap)
        canvas.drawColor(Color.BLACK)
        // The smaller ratio fits the whole frame while keeping its aspect. A 1920x1080 frame in
        // 720x1280 scales by 0.375 to 720x405, centred 437.5 px down with black above and below.
        val scale = minOf(width.toFloat() / frame.width, height.toFloat() / frame.height)
        val matrix = Matrix()
        matrix.postScale(scale, scale)
        matrix.postTranslate((width - frame.width * scale) / 2f, (height - frame.height * scale) / 2f)
        canvas.drawBitmap(frame, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        watermark?.drawWatermark(canvas)
    }

    private fun startEncoder() {
        // Semi-planar YUV matches the NV12 layout argbToNv12 produces. A key frame is requested
        // every second. The muxer is created here but started in drain.
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
        format.setInteger(MediaFormat.KEY_BIT_RATE, if (model.bitRate > 0) model.bitRate else DEFAULT_BIT_RATE)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).also {
            it.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            it.start()
        }
        muxer = MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    }

    /** Encodes one frame at ptsUs (later frames must have larger times). */
    internal fun encodeFrame(bitmap: Bitmap, ptsUs: Long) {
        // Without an encoder, or for a frame not strictly later, nothing is queued. With
        // lastVideoPtsUs 8,000,000, a frame at 8,000,000 is dropped.
        val codec = encoder ?: return
        if (ptsUs <= lastVideoPtsUs) return
        lastVideoPtsUs = ptsUs
        val nv12 = argbToNv12(bitmap)
        // While no input buffer is free, output is drained so the encoder can free input buffers.
        while (true) {
            val inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
            if (inIndex >= 0) {
                val buffer = codec.getInputBuffer(inIndex)!!
                buffer.clear()
                // Bytes beyond the buffer's capacity are not queued.
                val size = minOf(nv12.size, buffer.capacity())
                buffer.put(nv12, 0, size)
                codec.queueInputBuffer(inIndex, 0, size, ptsUs, 0)
                break
            }
            drain(false)
        }
        // A non-blocking drain; with endOfStream false it returns at the first try-again.
        drain(false)
    }

    private fun finishEncoder() {
        val codec = encoder ?: return
        while (true) {
            val inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
            if (inIndex >= 0) {
                // The end of stream is timed one frame after the last frame. When no frame was
                // queued, lastVideoPtsUs is -1 and the time is 40,000.
                codec.queueInputBuffer(inIndex, 0, 0, maxOf(lastVideoPtsUs, 0L) + frameIntervalUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                break
            }
            drain(false)
        }
        // This drain blocks until the end-of-stream buffer is out, or until the try limit is
        // reached.
        drain(true)
    }

    /** Moves the encoder's output into the muxer; until end of stream when endOfStream. */
    private fun drain(endOfStream: Boolean) {
        val codec = encoder ?: return
        val info = MediaCodec.BufferInfo()
        var tries = 0
        while (true) {
            val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
            when {
                // Only the final drain waits. It gives up after more than 100 try-again results in
                // total, about one second at 10 ms each.
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    if (!endOfStream || ++tries > MAX_DRAIN_TRIES) return
                }
                // MediaMuxer takes all tracks before start, so the audio track is added here
                // together with video.
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val m = muxer ?: return
                    videoTrack = m.addTrack(codec.outputFormat)
                    pendingAudioFormat?.let { audioTrack = m.addTrack(it) }
                    m.start()
                    muxerStarted = true
                }
                index >= 0 -> {
                    val data = codec.getOutputBuffer(index)
                    // Codec config data also comes with the output format, so it is not written as
                    // a sample.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
                    if (info.size > 0 && data != null && muxerStarted) {
                        data.position(info.offset)
                        data.limit(info.offset + info.size)
                        muxer?.writeSampleData(videoTrack, data, info)
                    }
                    codec.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    /** Copies the audio samples of ranges, shifted to follow the output time. */
    private fun copyAudio(path: String, ranges: List<LongRange>, offsetUs: Long) {
        // Does nothing until the muxer has started with an audio track.
        if (!muxerStarted || audioTrack < 0) return
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(path)
            val track = audioTrackOf(extractor) ?: return
            extractor.selectTrack(track)
            // One compressed audio sample is read at a time into this 1 MiB buffer, at offset 0.
            val buffer = ByteBuffer.allocate(1 shl 20)
            val info = MediaCodec.BufferInfo()
            while (!cancelled) {
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                // The speed is 1 whenever samples are copied, so cut time plus offset is the
                // output time.
                val mapped = mapTime(extractor.sampleTime, ranges)
                if (mapped != null) {
                    info.set(0, size, offsetUs + mapped, extractor.sampleFlags)
                    muxer?.writeSampleData(audioTrack, buffer, info)
                }
                extractor.advance()
            }
        } finally {
            extractor.release()
        }
    }

    /** The audio of ranges as interleaved 16-bit PCM (cut parts left out), its format and the first kept frame's cut time (us). */
    private fun decodeSound(path: String, ranges: List<LongRange>): Triple<ShortArray, MediaFormat, Long> {
        val extractor = MediaExtractor()
        extractor.setDataSource(path)
        // sameAudioFormat has already found an audio track in every video.
        val track = audioTrackOf(extractor)!!
        extractor.selectTrack(track)
        var format = extractor.getTrackFormat(track)
        val decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        decoder.configure(format, null, null, 0)
        decoder.start()
        val chunks = arrayListOf<ShortArray>()
        var firstUs = -1L
        val info = MediaCodec.BufferInfo()
        var inputDone = false
        try {
            while (!cancelled) {
                if (!inputDone) inputDone = feed(decoder, extractor)
                val outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                // The decoded PCM's rate and channel count come from the output format once it
                // arrives.
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) format = decoder.outputFormat
                // Negative indices, such as try-again or format change, only restart the loop.
                if (outIndex < 0) continue
                val rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                val buffer = decoder.getOutputBuffer(outIndex)!!
                buffer.position(info.offset)
                buffer.limit(info.offset + info.size)
                // Assumes the decoder outputs 16-bit PCM, two bytes per sample.
                val samples = ShortArray(info.size / 2)
                buffer.order(ByteOrder.nativeOrder()).asShortBuffer().get(samples)
                val kept = (0 until samples.size / channels).filter { frame ->
                    val mapped = mapTime(info.presentationTimeUs + frame * 1_000_000L / rate, ranges)
                    // The cut time of the first frame that survives, used later to start the
                    // encoded audio.
                    if (mapped != null && firstUs < 0) firstUs = mapped
                    mapped != null
                }
                // Output index it takes channel it % channels of kept frame kept[it / channels].
                chunks.add(ShortArray(kept.size * channels) { samples[kept[it / channels] * channels + it % channels] })
                decoder.releaseOutputBuffer(outIndex, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            }
        } finally {
            decoder.stop()
            decoder.release()
            extractor.release()
        }
        val pcm = ShortArray(chunks.sumOf { it.size })
        var at = 0
        chunks.forEach { it.copyInto(pcm, at); at += it.size }
        // When no frame survives, the start time falls back to 0.
        return Triple(pcm, format, maxOf(firstUs, 0L))
    }

    /** A video's sound in ranges at its volume and the model's speed, as AAC samples timed from the video's output start. */
    private fun encodeSound(video: VideoInfoModel, ranges: List<LongRange>): List<Pair<ByteArray, MediaCodec.BufferInfo>> {
        val (source, format, firstUs) = decodeSound(video.path, ranges)
        val rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        // Volume and speed are applied to the whole PCM before encoding; see scaleAndRetime.
        val pcm = scaleAndRetime(source, channels, video.volume, model.speed)
        val aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels)
        aac.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        aac.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE)
        val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        encoder.configure(aac, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        encoder.start()
        // The audio starts at its first kept frame's output time. For example, firstUs 40,000 at
        // speed 2 gives 20,000.
        val startUs = (firstUs / model.speed).toLong()
        val samples = arrayListOf<Pair<ByteArray, MediaCodec.BufferInfo>>()
        val info = MediaCodec.BufferInfo()
        var queued = 0
        var inputDone = false
        try {
            while (!cancelled) {
                if (!inputDone) {
                    val inIndex = encoder.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val buffer = encoder.getInputBuffer(inIndex)!!
                        buffer.clear()
                        // Only whole frames are queued. An 8,192-byte stereo buffer holds 4,096
                        // shorts.
                        val count = minOf(pcm.size - queued, buffer.remaining() / 2 / channels * channels)
                        // The time comes from frames already queued. 88,200 stereo shorts at
                        // 44,100 Hz is 1,000,000 us after startUs.
                        val ptsUs = startUs + queued / channels * 1_000_000L / rate
                        // Once all PCM is queued, the next free buffer carries the end of stream.
                        if (count <= 0) {
                            encoder.queueInputBuffer(inIndex, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            buffer.order(ByteOrder.nativeOrder()).asShortBuffer().put(pcm, queued, count)
                            encoder.queueInputBuffer(inIndex, 0, count * 2, ptsUs, 0)
                            queued += count
                        }
                    }
                }
                val outIndex = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
                // This format carries the codec config that the muxer's audio track needs.
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) pendingAudioFormat = encoder.outputFormat
                if (outIndex < 0) continue
                // Config buffers are skipped. The bytes are copied out because the buffer goes
                // back to the codec.
                if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                    val data = encoder.getOutputBuffer(outIndex)!!
                    data.position(info.offset)
                    val bytes = ByteArray(info.size)
                    data.get(bytes)
                    // A fresh BufferInfo is built for each sample because info is reused by every
                    // dequeue.
                    samples.add(bytes to MediaCodec.BufferInfo().apply { set(0, bytes.size, info.presentationTimeUs, info.flags) })
                }
                encoder.releaseOutputBuffer(outIndex, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            }
        } finally {
            encoder.stop()
            encoder.release()
        }
        return samples
    }

    /** Writes encodeSound's samples shifted to follow the output time. */
    private fun writeSound(samples: List<Pair<ByteArray, MediaCodec.BufferInfo>>, offsetUs: Long) {
        // The stored times are changed in place, so a sample list must be written only once.
        if (!muxerStarted || audioTrack < 0) return
        samples.forEach { (bytes, info) ->
            info.presentationTimeUs += offsetUs
            muxer?.writeSampleData(audioTrack, ByteBuffer.wrap(bytes), info)
        }
    }

    /** True when every video has an audio track of one format; that format waits for the muxer. */
    private fun sameAudioFormat(videos: List<VideoInfoModel>): Boolean {
        // Compares MIME type, sample rate and channel count with the first video. A video without
        // audio, or one that fails to open, gives false. An empty list also gives false, since
        // first stays null.
        var first: MediaFormat? = null
        for (video in videos) {
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(video.path)
                val track = audioTrackOf(extractor) ?: return false
                val format = extractor.getTrackFormat(track)
                val f = first
                if (f == null) {
                    first = format
                } else if (f.getString(MediaFormat.KEY_MIME) != format.getString(MediaFormat.KEY_MIME) ||
                    f.getInteger(MediaFormat.KEY_SAMPLE_RATE) != format.getInteger(MediaFormat.KEY_SAMPLE_RATE) ||
                    f.getInteger(MediaFormat.KEY_CHANNEL_COUNT) != format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)) {
                    return false
                }
            } catch (e: Exception) {
                return false
            } finally {
                extractor.release()
            }
        }
        // Reached only when every video matched, so the muxer can add this format as the audio
        // track.
        pendingAudioFormat = first
        return first != null
    }

    private fun audioTrackOf(extractor: MediaExtractor): Int? = (0 until extractor.trackCount).firstOrNull {
        extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
    }

    /**
     * A stop on an encoder that is not running throws; that is ignored so release still runs. The
     * muxer is stopped only when started, and stopping is what writes the file's index.
     */
    private fun releaseCodec() {
        try {
            encoder?.stop()
        } catch (e: Exception) {
        }
        encoder?.release()
        encoder = null
        try {
            if (muxerStarted) muxer?.stop()
        } catch (e: Exception) {
            JalvetecLogger.e("muxer stop failed: ${e.message}")
        }
        muxer?.release()
        muxer = null
        muxerStarted = false
        watermark?.release()
    }

    companion object {
        /**
         * Each dequeue waits up to 10 ms for a buffer.
         */
        private const val TIMEOUT_US = 10_000L
        private const val MAX_DRAIN_TRIES = 100
        /**
         * Used when the model's bit rate is 0 or less.
         */
        private const val DEFAULT_BIT_RATE = 4 * 1000 * 1000
        private const val AUDIO_BIT_RATE = 128 * 1000

        /** Sum of the videos' lengths in seconds; unreadable files count 0. */
        fun getTotalDurationSec(paths: List<String>): Float =
            paths.fold(0f) { sum, path -> sum + durationUs(path) / 1_000_000f }

        /** Length of a video's video track in microseconds, 0 when unreadable. */
        fun durationUs(path: String): Long {
            // The longest video track that declares a duration wins. Audio tracks are ignored, and
            // any read error gives 0.
            val extractor = MediaExtractor()
            return try {
                extractor.setDataSource(path)
                (0 until extractor.trackCount).map { extractor.getTrackFormat(it) }
                    .filter { it.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true && it.containsKey(MediaFormat.KEY_DURATION) }
                    .maxOfOrNull { it.getLong(MediaFormat.KEY_DURATION) } ?: 0L
            } catch (e: Exception) {
                0L
            } finally {
                extractor.release()
            }
        }

        /**
         * Interleaved 16-bit PCM of [channels] scaled by [volume] (0 is silence) and re-timed by [speed]:
         * output frame i is input frame i * speed, so 2 keeps every second frame and the pitch follows.
         */
        fun scaleAndRetime(pcm: ShortArray, channels: Int, volume: Float, speed: Float): ShortArray {
            // 1,000 stereo shorts are 500 frames; at speed 2 that makes 250 output frames, and
            // frame i reads input frame floor(i * 2).
            val frames = (pcm.size / channels / speed.toDouble()).toInt()
            val out = ShortArray(frames * channels)
            for (i in 0 until frames) {
                val from = (i * speed.toDouble()).toInt() * channels
                for (c in 0 until channels) {
                    // Clamped after scaling, so loud samples saturate instead of wrapping. For
                    // example, 20,000 at volume 2 becomes 32,767.
                    out[i * channels + c] = (pcm[from + c] * volume).roundToInt()
                        .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                }
            }
            return out
        }

        /**
         * Rounds down to even and uses 2 for zero or negative sizes: 721 gives 720 and -5 gives 2.
         */
        private fun even(value: Int) = if (value <= 0) 2 else value - value % 2

        /** A decoded YUV_420_888 image as an ARGB bitmap. */
        fun toBitmap(image: Image): Bitmap? {
            // Other image formats give null, so that frame is not encoded.
            if (image.format != ImageFormat.YUV_420_888) return null
            val w = image.width
            val h = image.height
            val planes = image.planes
            val pixels = IntArray(w * h)
            val yPlane = planes[0]
            val uPlane = planes[1]
            val vPlane = planes[2]
            for (y in 0 until h) {
                for (x in 0 until w) {
                    // Reading through row and pixel strides handles both planar and interleaved
                    // chroma layouts. Each chroma sample covers a 2x2 block of pixels.
                    val yv = (yPlane.buffer.get(y * yPlane.rowStride + x * yPlane.pixelStride).toInt() and 0xFF)
                    val uvRow = y / 2
                    val uvCol = x / 2
                    val u = (uPlane.buffer.get(uvRow * uPlane.rowStride + uvCol * uPlane.pixelStride).toInt() and 0xFF) - 128
                    val v = (vPlane.buffer.get(uvRow * vPlane.rowStride + uvCol * vPlane.pixelStride).toInt() and 0xFF) - 128
                    // Full-range BT.601 YUV to RGB, each channel clamped to 0..255.
                    val r = (yv + 1.402f * v).roundToInt().coerceIn(0, 255)
                    val g = (yv - 0.344f * u - 0.714f * v).roundToInt().coerceIn(0, 255)
                    val b = (yv + 1.772f * u).roundToInt().coerceIn(0, 255)
                    pixels[y * w + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                }
            }
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
        }

        /** ARGB pixels of bitmap as NV12 (Y plane, then interleaved U/V at half resolution). */
        fun argbToNv12(bitmap: Bitmap): ByteArray {
            val w = bitmap.width
            val h = bitmap.height
            val argb = IntArray(w * h)
            bitmap.getPixels(argb, 0, w, 0, 0, w, h)
            // Y takes w*h bytes and the interleaved chroma half as much. 720x1280 gives 921,600 +
            // 460,800 = 1,382,400 bytes.
            val out = ByteArray(w * h * 3 / 2)
            var uvIndex = w * h
            for (y in 0 until h) {
                for (x in 0 until w) {
                    val c = argb[y * w + x]
                    val r = (c shr 16) and 0xFF
                    val g = (c shr 8) and 0xFF
                    val b = c and 0xFF
                    // Integer BT.601 limited-range luma: the +128 rounds before the shift by 8,
                    // and the +16 is the offset.
                    out[y * w + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).coerceIn(0, 255).toByte()
                    // Chroma comes from the top-left pixel of each 2x2 block, written U then V as
                    // NV12 orders them.
                    if (y % 2 == 0 && x % 2 == 0 && uvIndex + 1 < out.size) {
                        out[uvIndex++] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                        out[uvIndex++] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                    }
                }
            }
            return out
        }
    }
}
