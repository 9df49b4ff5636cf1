/*
 * Drives the video editor opened from My works under Robolectric and checks that its tool panel
 * writes into EditVideoInfoMgr. The first test shows speed, volume and cut beans on the panel,
 * confirms each, then reads each value back. The second records a voice-over through the shadowed
 * microphone, confirms it, and parses the saved WAV header. Both start with loginAsUser and
 * editorFromMyWorks, and the second grants permissions before it opens the record tool. Results
 * that arrive on the main looper are awaited with waitUntil.
 */
package com.jalvetec.video.mine.works

import android.Manifest
import android.media.MediaMetadataRetriever
import android.view.View
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.creative.EditVideoInfoMgr
import com.jalvetec.video.R
import com.jalvetec.video.create.RecordingDevice
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.vc.widget.VideoOperationFunctionLayout
import com.jalvetec.video.vc.widget.operation.bean.VideoCutBean
import com.jalvetec.video.vc.widget.operation.bean.VideoSpeedBean
import com.jalvetec.video.vc.widget.operation.bean.VideoVolumeBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The editor (My works -> a local work's edit button): its tool panel applies cut, speed and volume to the edit state on confirm. */
@RunWith(RobolectricTestRunner::class)
class EditVideoTest {

    @Test
    fun confirmedToolsChangeTheEditedVideo() {
        loginAsUser()
        val activity = editorFromMyWorks()
        val panel = activity.findViewById<VideoOperationFunctionLayout>(R.id.videoOperationFunctionLayout)
        // Shows the bean's operation layout on the panel and clicks its confirm button, the same
        // path a user takes, so each assertion reads what confirming stored.
        fun confirm(data: com.jalvetec.video.vc.widget.listener.IOperationData) {
            panel.showOperationLayout(data)
            panel.findViewById<View>(R.id.ivConfirm).performClick()
            waitUntil { true }
        }

        confirm(VideoSpeedBean(2f))
        // A delta of 0f demands the exact float, so 2f must come back unchanged.
        assertEquals(2f, EditVideoInfoMgr.getCurrSpeed(), 0f)
        confirm(VideoVolumeBean(50))
        // Volume 50 is expected back as 0.5f, that is 50 / 100.
        assertEquals(0.5f, EditVideoInfoMgr.getVideoVolume(), 0f)
        confirm(VideoCutBean(0.2f, 0.6f, VideoCutBean.MIDDLE))
        assertEquals(0.2f, EditVideoInfoMgr.getCuteInfo().start, 0f)
        assertEquals(0.6f, EditVideoInfoMgr.getCuteInfo().end, 0f)
    }

    @Test
    @Config(shadows = [RecordingDevice.Microphone::class])
    fun aVoiceOverIsRecordedAndKeptAsAWaveFile() {
        loginAsUser()
        val activity = editorFromMyWorks()
        // Permissions are granted before the record tool opens, since recording reads the
        // microphone and writes files.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        tapEditorTool(activity, 5, R.string.add_record)
        waitUntil { StartScreens.advance(100); activity.findViewById<View>(R.id.addRecordLayout).isShown }

        // Record, pause, keep: the microphone's sound becomes the edit's record, a WAV file.
        activity.findViewById<View>(R.id.ivRecord).performClick()
        val pcm = File(StorageConstants.RECORD_TEMP_CACHE_PATH)
        // Polls until the temp record folder's files hold at least one byte, so the pause comes
        // only after sound has reached disk; listFiles() gives null for a missing folder, hence
        // orEmpty.
        waitUntil { StartScreens.advance(100); pcm.listFiles().orEmpty().sumOf { it.length() } > 0 }
        activity.findViewById<View>(R.id.ivRecord).performClick()
        // The recording's first segment is <name>0.pcm; the saved file is the name's cached WAV, which the
        // device's player and retriever read.
        val wavPath = CacheMgr.getFileLocalFilePath(pcm.listFiles()!!.single().name.removeSuffix("0.pcm"), "wav", false)
        // Registers a 100 ms duration for the WAV in the shadow retriever and player before
        // confirming, so reading the file on confirm finds metadata.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(wavPath), MediaMetadataRetriever.METADATA_KEY_DURATION, "100")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wavPath), ShadowMediaPlayer.MediaInfo(100, 0))
        activity.findViewById<View>(R.id.videoOperationFunctionLayout).findViewById<View>(R.id.ivConfirm).performClick()
        waitUntil { StartScreens.advance(100); EditVideoInfoMgr.hasRecord() }
        assertEquals(wavPath, EditVideoInfoMgr.getRecordList().single().url)
        val wav = File(wavPath).readBytes()
        // Checks the fixed 44-byte header layout: RIFF at offset 0, WAVEfmt plus a space at offset
        // 8, and data at offset 36.
        assertEquals("RIFFWAVEfmt data", String(wav, 0, 4) + String(wav, 8, 8) + String(wav, 36, 4))
        assertTrue("sound recorded", wav.size > 44)
        // The little-endian data size at offset 40 must equal everything after the header, so a
        // 1044-byte file must declare 1000.
        assertEquals(wav.size - 44, ByteBuffer.wrap(wav, 40, 4).order(ByteOrder.LITTLE_ENDIAN).int)
    }
}
