/*
 * Exercises the export screen reached from the editor's export button. The exportScreen helper
 * logs in, opens a local work of the given length in the editor, and launches the
 * ExportVideoActivity that the click started. One test checks the watermark switch for a non-VIP
 * user. Another runs a real export through pass-through codecs into the device media store and the
 * video-edit table. The last blocks the export folder and checks how the screen recovers from the
 * failure.
 */
package com.jalvetec.video.mine.works

import android.os.Looper
import android.view.View
import com.jalvetec.business.data.dao.DaoManager
import com.jalvetec.laihuabase.constants.StorageConstants
import android.widget.RadioButton
import com.jalvetec.video.R
import com.jalvetec.video.account.AccountScreens
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.vc.ExportVideoActivity
import com.jalvetec.video.vip.VipCenterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import java.io.File

/** The editor's export button opens ExportVideoActivity, which exports the edited clip into the gallery with its row; watermark removal needs video VIP. */
@RunWith(RobolectricTestRunner::class)
class ExportEditedVideoTest {

    /** My works -> a local work of [ms] in the editor -> its export button. */
    private fun exportScreen(ms: Long): ExportVideoActivity {
        loginAsUser()
        editorFromMyWorks(ms).findViewById<View>(R.id.tv_export).performClick()
        // The click only records an intent, so the export activity is started from that intent
        // here and then cast.
        return StartScreens.start(AccountScreens.nextOf(ExportVideoActivity::class.java)) as ExportVideoActivity
    }

    @Test
    fun watermarkRemovalSendsANonVipToTheVipCentreAndStaysOn() {
        val activity = exportScreen(2000)
        val off = activity.findViewById<RadioButton>(R.id.rb_watermark_off)
        assertFalse(off.isChecked)
        off.performClick()
        // Turning the watermark off as a non-VIP starts VipCenterActivity and leaves the on button
        // checked.
        assertEquals(VipCenterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertFalse(off.isChecked)
        assertTrue(activity.findViewById<RadioButton>(R.id.rb_watermark_on).isChecked)
    }

    @Test
    fun exportButtonAddsAGalleryEntryAndAVideoEditRowPointingAtIt() {
        DeviceMediaStore.install()
        // Both buffers are 1 shl 20, that is 1,048,576 bytes, and the codec copies input to output
        // unchanged, so video/avc decoding and encoding run without real compression.
        val passThrough = ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output -> output.put(input) }
        ShadowMediaCodec.addDecoder("video/avc", passThrough)
        ShadowMediaCodec.addEncoder("video/avc", passThrough)
        val rows = DaoManager.instance.session.videoEditEntityDao

        val activity = exportScreen(1000)
        activity.findViewById<View>(R.id.btn_export).performClick()
        waitUntil(why = { "export ended: " + activity.supportFragmentManager.fragments.map { it.tag } }) {
            shadowOf(Looper.getMainLooper()).idle()
            // The edited work already owns a row, so a count above 1 means the export added its
            // own.
            rows.count() > 1
        }
        // One gallery entry, and the new row (beside the edited work's) keeps where it is.
        val saved = DeviceMediaStore.file(DeviceMediaStore.rows.single())
        // The row whose id differs from LOCAL_WORK must hold the absolute path of the gallery
        // file.
        assertEquals(saved.absolutePath, rows.loadAll().single { it.id != LOCAL_WORK }.save_path)
    }

    @Test
    fun aFailedExportClosesItsProgressAndLetsTheUserExportAgainOrLeave() {
        val activity = exportScreen(1000)
        // A file stands where the export folder goes, so the export cannot write its output.
        val folder = File(StorageConstants.EXPORT_PATH).apply { deleteRecursively(); parentFile!!.mkdirs(); writeText("") }
        activity.findViewById<View>(R.id.btn_export).performClick()
        waitUntil(why = { "failure shown: " + activity.supportFragmentManager.fragments.map { it.tag } }) {
            shadowOf(Looper.getMainLooper()).idle()
            activity.supportFragmentManager.findFragmentByTag("failure") != null
        }
        // Removed once the failure shows, so the blocking file does not outlive this test.
        folder.delete()
        // After the failure the export progress fragment is gone and the button is enabled again,
        // so the user can retry; pressing back then finishes the screen.
        assertNull(activity.supportFragmentManager.findFragmentByTag("export"))
        assertTrue(activity.findViewById<View>(R.id.btn_export).isEnabled)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
