/*
 * Publishes a cloud work for a fresh user and manages it from ShareActivity, opened through the
 * operation button on the My works row. The first test renames the work, gives it a new cover
 * through the picker result, and deletes it. It reopens the activity for each action because every
 * action finishes it, and checks each change against the backend via work(). The second test saves
 * the work from the Mine tab's share sheet into the device media store, then checks the stored
 * row, its bytes and the toast.
 */
package com.jalvetec.video.mine.works

import android.app.Activity
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.imgselector.PictureSelector
import com.jalvetec.imgselector.entity.LocalMedia
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.widget.dialog.CommonDialog
import com.jalvetec.video.R
import com.jalvetec.video.account.AccountScreens
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.share.ShareActivity
import android.Manifest
import android.provider.MediaStore
import android.view.View
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowToast
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** ShareActivity (type 2) renames a cloud work, changes its cover, deletes it and saves it to the gallery. */
@RunWith(RobolectricTestRunner::class)
class ManageCloudWorkTest {

    private val creation by lazy { RetrofitMgr.commonRetrofit.create(JalveTecApi.CreationApi::class.java) }
    /**
     * singleOrNull gives null when the first page is empty (or holds more than one work), which is
     * how the deletion is detected.
     */
    private fun work() = creation.loadRecentCreationList(hashMapOf("pIndex" to 1)).blockingGet().data!!.singleOrNull()

    @Test
    fun cloudWorkIsRenamedGivenACoverAndDeleted() {
        loginAsUser()
        val app = RuntimeEnvironment.getApplication()
        publishWork("旧标题")
        val w = work()!!
        // My works -> the row's operation button -> ShareActivity (type 2), each time.
        val row = myWorks().second
        // Each action finishes the activity, so a fresh one is opened from row 0 every time.
        fun open(): ShareActivity {
            row(0).findViewById<View>(R.id.ivOperate).performClick()
            return StartScreens.start(AccountScreens.nextOf(ShareActivity::class.java)) as ShareActivity
        }

        var activity = open()
        activity.findViewById<ImageView>(R.id.ivEditTitle).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog's field is filled asynchronously with the current title, and typing before
        // that could be overwritten.
        waitUntil { dialog.findViewById<EditText>(R.id.et).text.toString() == "旧标题" }
        dialog.findViewById<EditText>(R.id.et).setText("新标题")
        dialog.findViewById<TextView>(R.id.tvConfirm).performClick()
        waitUntil { activity.isFinishing }
        assertEquals("新标题", work()!!.title)

        activity = open()
        activity.findViewById<ImageView>(R.id.ivEditCover).performClick()
        // Captures the picker request so that its result can be delivered back to that same
        // request.
        val request = shadowOf(activity).nextStartedActivityForResult
        val png = File(app.filesDir, "cover.png").apply { writeBytes(ByteArray(100) { 7 }) }
        // A 100-byte file of value 7 serves as the picked image, and compressPath points at it as
        // well.
        val picked = LocalMedia(png.path, "image/png").apply { compressPath = png.path }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(listOf(picked)))
        waitUntil { activity.isFinishing }
        // Only a changed cover URL is required, not a particular one.
        assertTrue(work()!!.coverUrl != w.coverUrl)

        activity = open()
        activity.findViewById<ImageView>(R.id.ivDelete).performClick()
        // Idling commits the confirmation dialog fragment so it can be found by its tag.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        (activity.supportFragmentManager.findFragmentByTag("deleteVideo") as CommonDialog).rightClick!!.invoke()
        waitUntil { activity.isFinishing }
        assertEquals(null, work())
    }

    @Test
    fun cloudWorkIsSavedToTheGallery() {
        loginAsUser()
        publishWork("相册作品")
        DeviceMediaStore.install()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val sheet = shareSheetFromMineTab()

        // Clearing toasts first means the latest toast checked below comes from this save.
        ShadowToast.reset()
        sheet.findViewById<View>(R.id.ivSaveGallery).performClick()
        waitUntil(30000, { "saved: ${DeviceMediaStore.rows}" }) { sheet.isFinishing }
        val row = DeviceMediaStore.rows.single()
        assertEquals("DCIM/JalvetecVideo", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // IS_PENDING 0 means the media store entry was finished rather than left pending.
        assertEquals(0, row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        // The stored bytes must match WORK_VIDEO exactly.
        assertArrayEquals(WORK_VIDEO, DeviceMediaStore.file(row).readBytes())
        assertEquals(sheet.getString(R.string.publish_save_to_gallery), ShadowToast.getTextOfLatestToast())
    }
}
