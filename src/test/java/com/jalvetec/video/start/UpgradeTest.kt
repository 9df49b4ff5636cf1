package com.jalvetec.video.start

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.jalvetec.business.http.TestBackend
import com.jalvetec.framework.utils.AppUtils
import com.jalvetec.laihuabase.upgrade.UpdateAppUtils
import com.jalvetec.laihuabase.upgrade.UpdateInfoEntity
import com.jalvetec.video.MainActivity
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.start.StartScreens.showingDialog
import com.jalvetec.video.start.StartScreens.start
import com.jalvetec.video.vm.CommonViewModel
import com.jalvetec.video.vm.Injection
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 3: the upgrade check answers a newer version; the update dialog downloads the apk from the server. */
@RunWith(RobolectricTestRunner::class)
class UpgradeTest {

    @Test
    fun upgradeCheckFindsTheNewerVersionAndTheDownloadComesFromTheServer() {
        val server = TestBackend.start()
        val app = RuntimeEnvironment.getApplication()
        val main = start(Intent(app, MainActivity::class.java)) as FragmentActivity
        // MainActivity's own view model (same store) holds the answer of requestUpgradeVersion.
        val vm = ViewModelProvider(main, Injection.provideViewModelFactory()).get(CommonViewModel::class.java)
        assertTrue(idle(5000) { vm.mUpdateEntityObserver.value != null })
        val entity: UpdateInfoEntity = vm.mUpdateEntityObserver.value!!
        assertTrue(entity.versionCode.trim().toInt() > AppUtils.getAppVersionCode())
        assertEquals(1, entity.window)
        assertTrue(entity.url, entity.url.startsWith(server.baseUrl))

        // The update dialog, as MainActivity and Settings open it.
        var installed: String? = null
        val utils = UpdateAppUtils(entity, main)
        utils.update(main.supportFragmentManager) { installed = it }
        idle()
        val dialog = main.supportFragmentManager.findFragmentByTag("UpdateAppUtils")
        assertNotNull("update dialog", dialog)
        val view = dialog!!.requireView()
        assertEquals(entity.description, view.findViewById<TextView>(com.android.laihuabase.R.id.tv_update_desc).text.toString())
        view.findViewById<TextView>(com.android.laihuabase.R.id.tv_update_download).performClick()
        idle()
        // Off Wi-Fi the user confirms the download first.
        (showingDialog() as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
        idle()

        val dm = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, dm.requestCount)
        val id = (0L..4L).first { dm.getRequest(it) != null }
        val uri = shadowOf(dm.getRequest(id)).uri
        assertEquals(entity.url, uri.toString())
        // The replacement serves that apk.
        OkHttpClient().newCall(Request.Builder().url(uri.toString()).build()).execute().use {
            assertEquals(200, it.code())
            assertTrue(it.body()!!.bytes().isNotEmpty())
        }
        // Download finished: the install callback gets the apk path.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idle()
        assertTrue(installed!!.endsWith("jalvetec.apk"))
        utils.unRegister()
    }
}
