package com.jalvetec.video.create

import android.graphics.Bitmap
import android.graphics.Color
import androidx.lifecycle.ViewModelProvider
import com.jalvetec.business.data.dao.DaoManager
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.video.illustrate.vm.IllustrateOperateViewModel
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.vm.Injection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Job 23 (its end): a finished recording saved from RecordFinishDialog becomes a VideoEditEntity row with its
 * cover, through IllustrateOperateViewModel.requestSaveDbVideo as IllustratePreviewActivity.saveVideo calls it.
 * The GL preview and encoders themselves can't run under Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
class RecordFinishTest {

    @Test
    fun aSavedRecordingBecomesAVideoEditEntityWithItsCover() {
        val main = CreateTab.signedInHost()
        val dir = File(main.filesDir, "rec").apply { mkdirs() }
        val gallery = File(dir, "JalveTecVideo1.mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val origin = File(dir, "origin.mp4").apply { writeBytes(ByteArray(16)) }
        val cover = Bitmap.createBitmap(90, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        DaoManager.getInstance().clearSession()
        val before = DaoManager.getInstance().session.videoEditEntityDao.loadAll().size

        val vm = ViewModelProvider(main, Injection.provideViewModelFactory()).get(IllustrateOperateViewModel::class.java)
        vm.requestSaveDbVideo(gallery.absolutePath, cover, origin.absolutePath)
        assertTrue("saved", idle(5000) { vm.mIllustrateRecordVideoEntityObserver.value != null })

        DaoManager.getInstance().clearSession()
        val rows = DaoManager.getInstance().session.videoEditEntityDao.loadAll()
        assertEquals(before + 1, rows.size)
        val row = rows.first { it.id == vm.mIllustrateRecordVideoEntityObserver.value!!.id }
        assertEquals(gallery.absolutePath, row.save_path)
        assertEquals(AccountUtils.getUserId(), row.userId)
        assertTrue("cover", File(row.thumb_path).length() > 0)
        // The recording's working file is gone once the row is in.
        assertFalse(origin.exists())
    }
}
