package com.jalvetec.video.mine.works

import android.media.MediaFormat
import android.os.Looper
import android.view.View
import com.jalvetec.business.data.dao.DaoManager
import android.widget.RadioButton
import com.jalvetec.business.http.TestBackend
import com.jalvetec.laihuabase.creative.EditVideoInfoMgr
import com.jalvetec.laihuabase.render.util.VideoInfoModel
import com.jalvetec.video.R
import com.jalvetec.video.vc.ExportVideoActivity
import com.jalvetec.video.vip.VipCenterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Job 33: ExportVideoActivity exports the edited clip into the gallery with its row; watermark removal needs video VIP. */
@RunWith(RobolectricTestRunner::class)
class ExportEditedVideoTest {

    @Test
    fun watermarkRemovalSendsANonVipToTheVipCentreAndStaysOn() {
        loginAsUser()
        val clip = File(RuntimeEnvironment.getApplication().filesDir, "clip.mp4").apply { writeBytes(ByteArray(64)) }
        val format = MediaFormat.createVideoFormat("video/avc", 640, 360).apply { setLong(MediaFormat.KEY_DURATION, 2_000_000L) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.path), format, ByteArray(16))
        EditVideoInfoMgr.addVideoList(arrayListOf(VideoInfoModel(clip.path, false, 1f)))

        val activity = Robolectric.buildActivity(ExportVideoActivity::class.java).setup().get()
        val off = activity.findViewById<RadioButton>(R.id.rb_watermark_off)
        assertFalse(off.isChecked)
        off.performClick()
        assertEquals(VipCenterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertFalse(off.isChecked)
        assertTrue(activity.findViewById<RadioButton>(R.id.rb_watermark_on).isChecked)
    }

    @Test
    fun exportButtonAddsAGalleryEntryAndAVideoEditRowPointingAtIt() {
        loginAsUser()
        DeviceMediaStore.install()
        val clip = File(RuntimeEnvironment.getApplication().filesDir, "clip2.mp4").apply { writeBytes(ByteArray(64)) }
        val format = MediaFormat.createVideoFormat("video/avc", 640, 360).apply { setLong(MediaFormat.KEY_DURATION, 1_000_000L) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.path), format, ByteArray(16))
        val passThrough = ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output -> output.put(input) }
        ShadowMediaCodec.addDecoder("video/avc", passThrough)
        ShadowMediaCodec.addEncoder("video/avc", passThrough)
        EditVideoInfoMgr.addVideoList(arrayListOf(VideoInfoModel(clip.path, false, 1f)))
        val rows = DaoManager.instance.session.videoEditEntityDao

        val activity = Robolectric.buildActivity(ExportVideoActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btn_export).performClick()
        waitUntil(why = { "export ended: " + activity.supportFragmentManager.fragments.map { it.tag } }) {
            shadowOf(Looper.getMainLooper()).idle()
            rows.count() > 0
        }
        // One gallery entry, and the row keeps where it is.
        val saved = DeviceMediaStore.file(DeviceMediaStore.rows.single())
        assertEquals(saved.absolutePath, rows.loadAll().single().save_path)
    }
}
