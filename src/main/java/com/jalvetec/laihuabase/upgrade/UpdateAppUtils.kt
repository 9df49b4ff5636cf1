/*
 * Offers an app update described by an UpdateInfoEntity: it shows an update dialog, and if the
 * device is not on Wi-Fi it asks again before downloading. It then queues the apk with the system
 * DownloadManager into the app's external Downloads folder. A broadcast receiver is registered
 * when the object is built and stays registered until unRegister is called. When a
 * download-complete broadcast carries the stored download id and that download did not fail, the
 * receiver passes the apk path to the install callback. The companion object holds a version check
 * and a shared disposable that stopDownload clears.
 */
package com.jalvetec.laihuabase.upgrade

import com.jalvetec.framework.utils.AppUtils
import com.jalvetec.framework.utils.LhStringUtils

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import com.android.laihuabase.R
import com.jalvetec.framework.utils.NetworkUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.widget.dialog.getUpdateDialog
import com.jalvetec.xlog.JalvetecLogger
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import io.reactivex.disposables.CompositeDisposable
import java.io.File

class UpdateAppUtils(private val mUpdateInfoEntity: UpdateInfoEntity?, private val context: Context) {
    companion object {
        private val TAG = "UpdateAppUtils"

        var CANCEL_DOWNLOAD = "com.jalvetec.video.action.CANCEL_DOWNLOAD"

        private val compositeDisposable = CompositeDisposable()

        var sNewVersionCode = 0

        fun stopDownload() {
            compositeDisposable.clear()
        }

        /**
         * Trims the server's versionCode before parsing it and compares the result with the
         * installed version code, so " 105 " against an installed 104 gives true, while 104 gives
         * false.
         */
        fun checkNeedUpdate(updateInfoEntity: UpdateInfoEntity): Boolean {
            // 服务器版本号高于当前安装版本时需要更新
            return LhStringUtils.parseInt(updateInfoEntity.versionCode.trim()) > AppUtils.getAppVersionCode()
        }

    }

    private lateinit var mApkFile: File
    /**
     * Stays 0 until downloadApk stores the id returned by enqueue.
     */
    private var mDownloadId = 0L
    private lateinit var mDownloadManger: DownloadManager
    private lateinit var mInstallCb: (path: String) -> Unit

    // Hands the downloaded apk path to the install callback once our download finishes without failing
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            // Only a download this instance started (another one, or none yet, has no callback).
            if (downloadId == mDownloadId && ::mInstallCb.isInitialized && isDownloadSuccessful(downloadId)) {
                mInstallCb(mApkFile.absolutePath)
            }
        }
    }

    init {
        context.registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        mDownloadManger = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }

    /**
     * Reads the DownloadManager row for this id and treats every status except STATUS_FAILED as
     * success. A missing row or a missing status column gives false.
     */
    private fun isDownloadSuccessful(id: Long): Boolean {
        mDownloadManger.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                return index >= 0 && cursor.getInt(index) != DownloadManager.STATUS_FAILED
            }
        }
        return false
    }

    /**
     * Does nothing when no update info was given. In the forced dialog the first callback is
     * empty, so it does not dismiss the dialog. The optional dialog dismisses itself instead, and
     * both dialogs start the download through the Wi-Fi check.
     */
    fun update(manger: FragmentManager, installCallback: (path: String) -> Unit) {
        val entry = mUpdateInfoEntity ?: return
        if (entry.isForce) {
            getUpdateDialog(getS(R.string.app_update), entry.description, true).apply {
                callback({

                }, {
                    downloadApkWithCheck(installCallback)
                })
                show(manger, TAG)
            }
        } else {
            getUpdateDialog(getS(R.string.app_update), entry.description, false).apply {
                callback({
                    dismissAllowingStateLoss()
                }, {
                    downloadApkWithCheck(installCallback)
                })
                show(manger, TAG)
            }
        }
    }

    /**
     * Off Wi-Fi, the download starts only after the user confirms, and cancel just closes the
     * prompt.
     */
    private fun downloadApkWithCheck(callback: (path: String) -> Unit) {
        if (!NetworkUtils.isWifiConnected()) {
            AlertDialog.Builder(context)
                .setMessage(R.string.not_in_wifi_hint)
                .setPositiveButton(R.string.confirm) { dialog, which ->
                    downloadApk(callback)
                    SensorsDataAutoTrackHelper.trackDialog(dialog, which)
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        } else {
            downloadApk(callback)
        }
    }

    fun unRegister() {
        // Called after the install and again on destroy: the second call finds nothing to remove.
        try { context.unregisterReceiver(downloadReceiver) } catch (e: IllegalArgumentException) {}
    }

    /**
     * Deletes any earlier apk, queues the new download and stores the id and the callback, which
     * the receiver needs in order to act.
     */
    private fun downloadApk(installCallback: (path: String) -> Unit = {}){
        val details = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)

        if (details == null) {
            ToastUtils.show("外部存储不可用，更新失败")
            return
        }
        ToastUtils.show("正在后台下载更新")
        // Uses the same name as the destination set on the request, so the path handed to the
        // callback is the file that DownloadManager writes.
        mApkFile = File("${details.absolutePath}/jalvetec.apk")
        JalvetecLogger.d("下载目录" + mApkFile.absolutePath)
        // Clears the destination so the new download takes this exact file name.
        if (mApkFile.exists()) {
            mApkFile.delete()
        }
        val uri = Uri.parse(mUpdateInfoEntity!!.url)

        val request = DownloadManager.Request(uri)
        request.setTitle(getS(R.string.app_name))
        request.setDescription(getS(R.string.upgrade_downloading))
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "jalvetec.apk")
        request.setMimeType("application/vnd.android.package-archive")
        mDownloadId = mDownloadManger.enqueue(request)
        // Set after enqueue, and the receiver skips any completion that arrives while this is
        // still unset.
        mInstallCb = installCallback
    }

}
