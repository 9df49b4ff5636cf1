/*
 * Tests the upgrade check. In the first test, the splash leads to MainActivity, and the test waits
 * for the DialogFragment tagged "UpdateAppUtils" to have a view. It taps download, then confirms
 * an AlertDialog if one shows. The test then does the DownloadManager's work itself: it fetches
 * the recorded request's URL into its destination and broadcasts completion. Because installs
 * start disallowed, the app opens the unknown-sources settings page; the test allows installs and
 * returns RESULT_OK. An ACTION_VIEW intent must then carry a content URI whose bytes match the
 * apk. The second test checks checkNeedUpdate's version comparison.
 */
package com.jalvetec.video.start

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.jalvetec.business.http.TestBackend
import com.jalvetec.framework.utils.AppUtils
import com.jalvetec.laihuabase.upgrade.UpdateAppUtils
import com.jalvetec.laihuabase.upgrade.UpdateInfoEntity
import com.jalvetec.video.MainActivity
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.start.StartScreens.launcherIntent
import com.jalvetec.video.start.StartScreens.nextStarted
import com.jalvetec.video.start.StartScreens.showingDialog
import com.jalvetec.video.start.StartScreens.start
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * MainActivity's upgrade check finds a newer version; its dialog downloads the apk from the server and installs
 * it, once the user has allowed installs from this app on the settings page it opens.
 */
@RunWith(RobolectricTestRunner::class)
class UpgradeTest {

    @Test
    fun mainShowsTheUpdateDialogAndTheDownloadedApkGoesToTheInstallerAfterTheSettingsPage() {
        val server = TestBackend.start()
        StartScreens.startSeen()
        val app = RuntimeEnvironment.getApplication()
        // The path lives on AppUtils itself rather than on an instance, so it is reset to empty
        // before this test.
        AppUtils.mApkPath = ""
        // Starting with installs disallowed is what makes the app take the settings page step
        // later.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)

        // Splash (no ad cached) -> MainActivity, which asks the server for the latest version.
        start(launcherIntent())
        var toMain: Intent? = null
        // Robolectric records startActivity rather than launching it, so the splash's intent is
        // popped here and started by hand.
        assertTrue(idle(30000) { nextStarted()?.also { toMain = it } != null })
        val main = start(toMain!!) as MainActivity
        var dialog: DialogFragment? = null
        // The fragment can exist before its view does; waiting for a view keeps requireView below
        // from throwing.
        assertTrue("update dialog", idle(30000) {
            dialog = main.supportFragmentManager.findFragmentByTag("UpdateAppUtils") as DialogFragment?
            dialog?.view != null
        })
        val view = dialog!!.requireView()
        assertEquals("1. 新增演示模板\n2. 修复已知问题", view.findViewById<TextView>(com.android.laihuabase.R.id.tv_update_desc).text.toString())
        // The offered code must be above the installed one, the case the second test shows
        // checkNeedUpdate accepting.
        assertTrue(UpdateAppUtils.sNewVersionCode > AppUtils.getAppVersionCode())

        view.findViewById<TextView>(com.android.laihuabase.R.id.tv_update_download).performClick()
        idle()
        // Off Wi-Fi the user confirms the download first.
        (showingDialog() as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
        idle()

        // Robolectric's DownloadManager shadow only records requests and downloads nothing, so the
        // test checks and completes the request itself.
        val dm = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, dm.requestCount)
        // Scans ids 0 to 4 for the one request; first throws NoSuchElementException if none is
        // found there, which fails the test.
        val id = (0L..4L).first { dm.getRequest(it) != null }
        val request = shadowOf(dm.getRequest(id))
        val url = request.uri.toString()
        assertTrue(url, url.startsWith(server.baseUrl))
        // DownloadManager's part: the replacement serves the apk, written where the request says.
        val apk = File(request.destination.path!!)
        // use closes the response whether or not the assertions inside pass.
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use {
            assertEquals(200, it.code())
            // The destination's directory may not exist yet, and writeBytes does not create parent
            // directories.
            apk.parentFile!!.mkdirs()
            apk.writeBytes(it.body()!!.bytes())
        }
        assertTrue(apk.length() > 0)
        // This is the completion broadcast carrying the request's id; the idle loop below lets the
        // app's receiver run.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))

        // Installs from this app are not allowed yet: the settings page opens; the user allows them and comes back.
        var settings: Intent? = null
        assertTrue("settings page", idle(30000) { nextStarted()?.also { settings = it } != null })
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings!!.action)
        // Installs are allowed before the result is delivered, so any check the app makes on that
        // result sees them allowed.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // receiveResult hands the settings page's RESULT_OK to MainActivity as if the user had
        // come back from it.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null)

        // The installer gets that file through the app's FileProvider.
        var install: Intent? = null
        assertTrue("installer", idle(30000) { nextStarted()?.also { install = it } != null })
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        val uri: Uri = install!!.data!!
        assertEquals("content", uri.scheme)
        // openInputStream resolves through this authority, so the byte comparison shows the
        // provider serves the downloaded file itself.
        assertEquals("com.jalvetec.video.android7.fileprovider", uri.authority)
        assertArrayEquals(apk.readBytes(), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    @Test
    fun onlyANewerServerVersionNeedsAnUpdate() {
        TestBackend.start()
        val installed = AppUtils.getAppVersionCode()
        // Only the version-code string varies between calls; every other field stays fixed.
        fun entity(code: String) = UpdateInfoEntity(code, "", "1", "", "", "0", false, 1)
        // With an installed code of 100: "101" needs an update, while " 100 " (padded) and "99" do
        // not, so padding alone never triggers an update.
        assertTrue(UpdateAppUtils.checkNeedUpdate(entity("${installed + 1}")))
        assertFalse(UpdateAppUtils.checkNeedUpdate(entity(" $installed ")))
        assertFalse(UpdateAppUtils.checkNeedUpdate(entity("${installed - 1}")))
    }
}
