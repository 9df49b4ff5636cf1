package com.jalvetec.video.mine.works

import com.jalvetec.business.http.TestBackend
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.Sound
import com.jalvetec.laihuabase.utils.WavCutUtils
import com.jalvetec.video.subtitle.SubtitleMainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Job 34: SubtitleMainActivity sends a non-VIP's first 5 seconds of the recording in slices to the server and shows its answer. */
@RunWith(RobolectricTestRunner::class)
class VoiceToSubtitleTest {

    /** A 16 kHz mono 16-bit WAV of [seconds] seconds. */
    private fun wav(file: File, seconds: Int): File {
        val data = 16000 * 2 * seconds
        val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(data)
        for (i in 0 until data / 2) b.putShort((Math.sin(i / 10.0) * 8000).toInt().toShort())
        file.writeBytes(b.array())
        return file
    }

    @Test
    fun nonVipRecordingIsCutToFiveSecondsUploadedInSlicesAndAnswered() {
        loginAsUser()
        val app = RuntimeEnvironment.getApplication()
        val record = wav(File(CacheMgr.getRecordFileDir(), "voice.wav").apply { parentFile!!.mkdirs() }, 40)
        // Robolectric's media player: the recording's length, as a device would report it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(record.path), ShadowMediaPlayer.MediaInfo(40_000, 0))
        SceneEntitySetMgr.createNewModel(0, false, "Vertical")
        SceneEntitySetMgr.mScene.duration = 40f
        SceneEntitySetMgr.mTemplateModel.sound?.add(Sound(url = record.path, type = ValueOf.SoundType.common))

        val activity = Robolectric.buildActivity(SubtitleMainActivity::class.java).setup().get()
        // The server's recogniser answers an empty transcript once every slice has arrived.
        waitUntil(30000) { ShadowToast.getTextOfLatestToast() == "没有识别到字幕" || activity.isFinishing }
        assertEquals("没有识别到字幕", ShadowToast.getTextOfLatestToast())
        val sent = File(CacheMgr.getAudioTempFilePath(record.path, "wav"))
        assertEquals(5f, WavCutUtils.getTimeLen(sent), 0.01f)
    }
}
