/*
 * Checks VideoDemuxer's duration, size, ratio, track and validity queries against a fake video
 * track that Robolectric's ShadowMediaExtractor registers for a temporary file path, and checks
 * its fallbacks for a path with no file.
 */
package com.linx.mediakit

import android.media.MediaFormat
import android.util.Size
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class VideoDemuxerTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun durationSizeAndTracksComeFromTheContainer() {
        val file = folder.newFile("clip.mp4")
        val path = file.absolutePath
        val video = MediaFormat.createVideoFormat("video/avc", 1920, 1080).apply {
            setLong(MediaFormat.KEY_DURATION, 2_500_000L)
            // The 90-degree rotation is why the expected size below is 1080 by 1920 and the
            // expected ratio is 9:16 rather than 16:9.
            setInteger("rotation-degrees", 90)
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, ByteArray(16))

        // KEY_DURATION is in microseconds, so 2,500,000 maps to 2,500 ms and 2.5 s.
        assertEquals(2_500L, VideoDemuxer.getVideoDurationMs(path))
        assertEquals(2.5f, VideoDemuxer.getVideoDurationSec(path), 0f)
        assertEquals(Size(1080, 1920), VideoDemuxer.getVideoSize(path))
        assertEquals(Pair(9, 16), VideoDemuxer.getVideoRatio(path))
        assertTrue(VideoDemuxer.checkTrackAvailable(path))
        assertTrue(VideoDemuxer.checkVideoValid(path))
        // With only a video track registered, the expected audio count is -1.
        assertEquals(-1, VideoDemuxer.getAudioTrackCount(path))
    }

    @Test
    fun missingFilesAreNotValid() {
        val path = folder.root.absolutePath + "/none.mp4"
        assertEquals(0L, VideoDemuxer.getVideoDurationMs(path))
        assertFalse(VideoDemuxer.checkVideoValid(path))
        // The Size overload takes the rotation directly: 0 keeps 1280 by 720 as 16:9, and 270
        // gives 9:16.
        assertEquals(Pair(16, 9), VideoDemuxer.getVideoRatio(Size(1280, 720), 0))
        assertEquals(Pair(9, 16), VideoDemuxer.getVideoRatio(Size(1280, 720), 270))
    }
}
