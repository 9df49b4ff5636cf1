package com.jalvetec.video.mine.more

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.http.TestBackend
import com.jalvetec.imgselector.PictureSelector
import com.jalvetec.imgselector.entity.LocalMedia
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.video.R
import com.jalvetec.video.account.AccountScreens
import com.jalvetec.video.mine.activity.MineCloudMaterialActivity
import com.jalvetec.video.mine.fragment.CloudVideoPictureFragment
import com.jalvetec.video.service.MultiFileUploadService
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.start.StartScreens.showingDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

/** Job 36: a picture picked in the upload dialog goes up through MultiFileUploadService and is listed. */
@RunWith(RobolectricTestRunner::class)
class UploadMaterialTest {

    @Test
    fun aPickedPictureIsUploadedAndListed() {
        TestBackend.start()
        TestBackend.newAccount()
        val app = RuntimeEnvironment.getApplication()
        val png = File(app.cacheDir, "pick.png")
        FileOutputStream(png).use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        val activity = Robolectric.buildActivity(MineCloudMaterialActivity::class.java).setup().get()
        val pictures = activity.supportFragmentManager.fragments.filterIsInstance<CloudVideoPictureFragment>().first { it.mediaType == 2 }
        // The tab's first (empty) list is answered before the upload.
        idle(30000) { TestBackend.server.served.any { it.endsWith("/user/pic") } && AccountScreens.callsAnswered() }
        activity.findViewById<View>(R.id.ivUpload).performClick()
        showingDialog()!!.findViewById<View>(R.id.ivPicture).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(189, picker.requestCode)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            PictureSelector.putIntentResult(listOf(LocalMedia(png.absolutePath, "image/png", 0, 8, 8))))

        val started = shadowOf(app).nextStartedService
        assertEquals(MultiFileUploadService::class.java.name, started.component!!.className)
        Robolectric.buildService(MultiFileUploadService::class.java, started).create().startCommand(0, 1)

        val materials = RetrofitMgr.commonRetrofit.create(JalveTecApi.MediaMaterialApi::class.java)
        assertTrue("uploaded", idle(30000) { materials.loadCloudPicture(1).blockingGet().data!!.size == 1 })
        // The finished upload (RxBus 20882) reloads the picture tab.
        assertTrue("listed", idle(30000) { pictures.mAdapter.itemCount == 1 })
    }
}
