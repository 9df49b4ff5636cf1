package com.jalvetec.video.create

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.jalvetec.business.data.dao.DaoManager
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.IllustratePreviewActivity
import com.jalvetec.video.mine.works.DeviceMediaStore
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.start.StartScreens.showingDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/**
 * A cloud animation draft is presented and recorded with the microphone; stopping ends in
 * RecordFinishDialog with the recording's length and size, and 保存 puts it in the gallery with its
 * VideoEditEntity row and cover. The device's encoders, input surface and MP4 muxer are [RecordingDevice].
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingDevice.Codec::class, RecordingDevice.EglExt::class, RecordingDevice.Muxer::class])
class RecordFinishTest {

    @Test
    fun aRecordingHoldsVideoAndSoundAndIsSavedToTheGallery() {
        val main = CreateTab.openMain()
        DeviceMediaStore.install()
        RecordingDevice.install()
        CreateTab.saveAnimDraft("横版动画")
        CreateTab.openAnimDraftSheet(main, 1).second.performClick()
        val preview = StartScreens.start(StartScreens.started(IllustratePreviewActivity::class.java)) as IllustratePreviewActivity

        // Record at 1080p: the resolution dialog, then the three-second countdown.
        preview.findViewById<View>(R.id.tvRecordVideo).performClick()
        idle()
        showingDialog()!!.apply { findViewById<View>(R.id.rbt1080).performClick() }.findViewById<View>(R.id.tvConfirm).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val time = preview.findViewById<TextView>(R.id.tvRecordTime)
        // The time counts the frames drawn, which a loaded machine makes slowly.
        assertTrue("recording for 2 s", idle(120000) { time.text.contains("00:02") })
        preview.findViewById<View>(R.id.ivRecordFinish).performClick()

        assertTrue("finish dialog", idle(30000) { showingDialog()?.findViewById<View>(R.id.tvSave) != null })
        val dialog = showingDialog()!!
        idle()
        val (path, tracks) = RecordingDevice.written.entries.single()
        assertEquals(listOf("video/avc", "audio/mp4a-latm"), tracks.map { it.format.getString("mime") }.sorted().reversed())
        assertTrue("samples in both tracks", tracks.all { it.samples > 0 })
        assertNotEquals("00:00", dialog.findViewById<TextView>(R.id.tvTime).text.toString())
        assertTrue(File(path).length() > 0)

        // 保存: the gallery holds the video and the works list its row with a cover.
        dialog.findViewById<View>(R.id.tvSave).performClick()
        val rows = DaoManager.getInstance().session.videoEditEntityDao
        assertTrue("saved", idle(30000) { rows.count() > 0 })
        val saved = rows.loadAll().single()
        assertEquals(DeviceMediaStore.file(DeviceMediaStore.rows.single()).absolutePath, saved.save_path)
        assertTrue(File(saved.save_path).length() > 0)
        assertEquals(AccountUtils.getUserId(), saved.userId)
        assertTrue("cover", File(saved.thumb_path).length() > 0)
        // The recording's working file is gone once the row is in.
        assertFalse(File(path).exists())
    }
}
