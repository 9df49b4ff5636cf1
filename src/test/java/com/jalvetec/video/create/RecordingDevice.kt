package com.jalvetec.video.create

import android.graphics.SurfaceTexture
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMuxer
import org.robolectric.shadows.util.DataSource
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

/**
 * The device's part of a recording, which Robolectric leaves out: an encoder's input surface takes a
 * frame each time the GL side sets a frame's presentation time on it, and the MP4 muxer
 * keeps each track's format and samples and, once stopped, lets MediaExtractor read the file's tracks.
 * Use with @Config(shadows = [RecordingDevice.Codec::class, RecordingDevice.EglExt::class,
 * RecordingDevice.Muxer::class]) after [install].
 */
object RecordingDevice {

    class Track(val format: MediaFormat) {
        var samples = 0
        var lastUs = 0L
        val bytes = java.io.ByteArrayOutputStream()
    }

    private val inputSurfaces = java.util.concurrent.ConcurrentLinkedQueue<MediaCodec>()
    private val windows = ConcurrentHashMap<EGLSurface, MediaCodec>()

    /** The tracks of the file at [path] as its muxer wrote them. */
    val written = ConcurrentHashMap<String, List<Track>>()

    private fun queue(codec: MediaCodec, timeUs: Long, flags: Int) {
        val index = codec.dequeueInputBuffer(10_000)
        if (index < 0) return
        val frame = ByteArray(if (flags == 0) 64 else 0) { it.toByte() }
        codec.getInputBuffer(index)!!.put(frame)
        codec.queueInputBuffer(index, 0, frame.size, timeUs, flags)
    }

    /** The device's AVC and AAC encoders (they pass their input through); the AVC one is listed with its capabilities. */
    fun install() {
        val passThrough = ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { input, output -> output.put(input) }
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", passThrough)
        ShadowMediaCodec.addEncoder("video/avc", passThrough)
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("video/avc").setIsEncoder(true).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true).setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build()).build())
    }

    @Implements(MediaCodec::class)
    class Codec : ShadowMediaCodec() {
        @RealObject
        lateinit var codec: MediaCodec
        private lateinit var name: String

        @Implementation
        override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
            super.__constructor__(name, nameIsType, encoder)
            this.name = name
        }

        @Implementation
        fun getCanonicalName() = name

        @Implementation
        fun createInputSurface(): Surface = Surface(SurfaceTexture(0)).also { inputSurfaces.add(codec) }

        @Implementation
        fun signalEndOfInputStream() = queue(codec, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    }

    /** A presentation time is set on an encoder's input surface only: it takes the frame then being swapped. */
    @Implements(EGLExt::class)
    class EglExt {
        companion object {
            @JvmStatic
            @Implementation
            fun eglPresentationTimeANDROID(display: EGLDisplay?, surface: EGLSurface, time: Long): Boolean {
                val codec = windows[surface] ?: inputSurfaces.poll()?.also { windows[surface] = it } ?: return false
                queue(codec, time / 1000, 0)
                return true
            }
        }
    }

    @Implements(MediaMuxer::class)
    class Muxer : ShadowMediaMuxer() {
        private lateinit var path: String
        private val tracks = mutableListOf<Track>()

        @Implementation
        override fun __constructor__(path: String, format: Int) {
            super.__constructor__(path, format)
            this.path = path
        }

        @Implementation
        fun addTrack(format: MediaFormat): Int {
            tracks.add(Track(format))
            return tracks.size - 1
        }

        @Implementation
        fun writeSampleData(track: Int, data: ByteBuffer, info: MediaCodec.BufferInfo) {
            val bytes = ByteArray(info.size)
            data.duplicate().apply { position(info.offset) }.get(bytes)
            tracks[track].apply { samples++; lastUs = maxOf(lastUs, info.presentationTimeUs); this.bytes.write(bytes) }
        }

        @Implementation
        fun stop() {
            tracks.forEach { t ->
                t.format.setLong(MediaFormat.KEY_DURATION, t.lastUs)
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), t.format, t.bytes.toByteArray())
            }
            java.io.File(path).writeBytes(tracks.flatMap { it.bytes.toByteArray().asList() }.toByteArray())
            written[path] = tracks
        }
    }

    /**
     * The microphone: its smallest buffer holds whole frames, as a device's does (Robolectric's
     * leaves out the channels), and a read blocks for the time its bytes last, as a device's does.
     */
    @Implements(AudioRecord::class)
    class Microphone {
        companion object {
            @JvmStatic
            @Implementation
            fun native_get_min_buff_size(sampleRate: Int, channels: Int, encoding: Int) = sampleRate / 10 * channels * 2
        }

        @Implementation
        fun native_start(syncEvent: Int, sessionId: Int) = 0

        @Implementation
        fun native_read_in_byte_array(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(size * 1000L / (44100 * 4))
            return size
        }
    }
}
