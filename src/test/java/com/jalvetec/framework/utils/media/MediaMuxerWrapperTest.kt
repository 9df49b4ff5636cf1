/*
 * Drives MediaMuxerWrapper's start and stop bookkeeping. Writers register by name, and the muxer
 * starts only when each registered writer has added its track. It stops, and calls the completion
 * listener, only after each writer has asked to stop. A second test fixes how the count of encoded
 * frames becomes a presentation time.
 */
package com.jalvetec.framework.utils.media

import android.media.MediaCodec
import android.media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class MediaMuxerWrapperTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Builds a sample holding the bytes 0, 1, 2 and so on, flipped for reading, with BufferInfo
     * offset 0, that size, the given time and no flags.
     */
    private fun sample(size: Int, ptsUs: Long): Pair<ByteBuffer, MediaCodec.BufferInfo> {
        val buf = ByteBuffer.allocate(size)
        repeat(size) { buf.put(it.toByte()) }
        buf.flip()
        val info = MediaCodec.BufferInfo()
        info.set(0, size, ptsUs, 0)
        return buf to info
    }

    @Test
    fun startsOnceBothTracksAreAddedAndStopsWhenBothAreDone() {
        val path = tmp.root.absolutePath + "/out/rec.mp4"
        val muxer = MediaMuxerWrapper(path)
        var completed = 0
        muxer.setCompleteListener { completed++ }
        muxer.addEncoder("video")
        muxer.addEncoder("audio")
        muxer.addEncoder("audio") // the same writer twice counts once
        muxer.init()

        val video = muxer.addTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240))
        // Only one of the two writers has a track so far, so starting has to wait.
        assertFalse(muxer.tryStartMuxer())
        assertFalse(muxer.isMuxerStarted)
        // a sample before the start is kept, not lost
        val (early, earlyInfo) = sample(16, 0)
        muxer.writeSampleData(video, early, earlyInfo)

        val audio = muxer.addTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1))
        assertTrue(muxer.tryStartMuxer())
        assertTrue(muxer.isMuxerStarted)
        val (a, aInfo) = sample(8, 10)
        muxer.writeSampleData(audio, a, aInfo)

        // The first of two stop requests is only counted; the second stops the muxer and calls the
        // listener once, and any later request changes nothing.
        assertFalse(muxer.tryStopMuxer())
        assertFalse(muxer.isMuxerStopped)
        assertEquals(0, completed)
        assertTrue(muxer.tryStopMuxer())
        assertTrue(muxer.isMuxerStopped)
        assertEquals(1, completed)
        assertFalse(muxer.tryStopMuxer())
        assertEquals(1, completed)
    }

    @Test
    fun frameTimeFollowsFrameCount() {
        val muxer = MediaMuxerWrapper(tmp.root.absolutePath + "/t.mp4")
        assertEquals(0L, muxer.calculateFrameTime(24))
        repeat(48) { muxer.onFrameEncode() }
        // 48 frames at 24 fps are 2 seconds, and the expected 2,000,000,000 is that span in
        // nanoseconds.
        assertEquals(2_000_000_000L, muxer.calculateFrameTime(24))
    }
}
