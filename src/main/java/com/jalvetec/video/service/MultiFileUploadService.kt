/*
 * Runs a started service that hands a list of UploadCloudData to the shared UploadShareMgr and
 * shows its progress in an ongoing foreground notification. The companion starts the service with
 * the list as an intent extra; onStartCommand copies the list, shows the notification and queues
 * the upload. Callbacks bound in onCreate update the notification as files finish, and stop the
 * service on success or error. A local broadcast receiver, registered in onCreate and unregistered
 * in onDestroy, lets code in this process cancel the upload or show the notification again.
 */
package com.jalvetec.video.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.jalvetec.business.data.UploadCloudData
import com.jalvetec.business.upload.UploadShareMgr
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.video.R
import com.jalvetec.video.mine.activity.MineCloudMaterialActivity
import com.jalvetec.xlog.JalvetecLogger

class MultiFileUploadService : Service() {

    companion object {
        private const val TAG = "MultiFileUploadService"
        private const val KEY_FILE_PATH_LIST = "key_file_path_list"
        private const val NOTIFICATION_ID = 292
        private const val REQUEST_CODE = 274
        private const val ACTION_CANCEL_UPLOAD = "com.jalvetec.MultiFileUploadService.cancelMultiFileUpload"
        private const val ACTION_START_FRONT_SERVICE = "com.jalvetec.MultiFileUploadService.startFrontService"

        /**
         * Scale of the notification progress bar; file counts are mapped onto 0..MAX.
         */
        private const val MAX = 100

        private const val HALF_HOUR = 1000 * 60 * 60 / 2

        /**
         * The list travels as a parcelable extra under KEY_FILE_PATH_LIST, which onStartCommand
         * reads back.
         */
        fun startMultiFileUploadService(context: Context, fileList: ArrayList<UploadCloudData>) {
            val intent = Intent()
            intent.putParcelableArrayListExtra(KEY_FILE_PATH_LIST, fileList)
            intent.setClass(context, MultiFileUploadService::class.java)
            context.startService(intent)
        }

        /**
         * Sent through LocalBroadcastManager, so it reaches only mBroadcastReceiver in this
         * process and has effect only while the service is alive.
         */
        fun cancelMultiFileUpload(context: Context) {
            val intent = Intent()
            intent.action = ACTION_CANCEL_UPLOAD
            LocalBroadcastManager
                    .getInstance(context)
                    .sendBroadcast(intent)
        }

        /**
         * Asks a running service, through the same local broadcast, to rebuild and show its
         * foreground notification.
         */
        private fun startFrontService(context: Context) {
            val intent = Intent()
            intent.action = ACTION_START_FRONT_SERVICE
            LocalBroadcastManager
                    .getInstance(context)
                    .sendBroadcast(intent)
        }
    }

    private var mNotificationManager: NotificationManager? = null
    /**
     * Assigned only in showNotify; updateProgress reads it, so a progress callback before
     * showNotify would throw UninitializedPropertyAccessException.
     */
    private lateinit var mBuilder: NotificationCompat.Builder
    /**
     * Holds the files of the latest start request; each new request replaces the previous
     * contents.
     */
    private val mUploadCloudDataList = arrayListOf<UploadCloudData>()

    /**
     * 绑定上传状态监听
     */
    override fun onCreate() {
        super.onCreate()
        mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intentFilter = IntentFilter()
        intentFilter.addAction(ACTION_CANCEL_UPLOAD)
        intentFilter.addAction(ACTION_START_FRONT_SERVICE)
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(mBroadcastReceiver, intentFilter)
        UploadShareMgr.instance.bindStart {
            JalvetecLogger.d(TAG, "开始多文件上传")
            toastS(R.string.start_upload)
        }
        UploadShareMgr.instance.bindProgress { progress, total ->
            JalvetecLogger.d(TAG, "progress = $progress  total = $total")
            // Example: progress 3 of total 12 gives 3f / 12 * 100 = 25, so the bar shows 25 and
            // the text reads 3 files uploaded.
            updateProgress((progress.toFloat() / total * MAX).toInt(), progress)
        }
        UploadShareMgr.instance.binSuccess {
            // Posts an event to RxBus subscribers before the notification is removed.
            RxBus.getDefault().send(20882)
            toastS(R.string.upload_success)
            // Removes the ongoing notification and stops the idle service.
            stopForeground(true)
            stopSelf()
        }
        // On any upload error the service leaves the foreground and stops, without the RxBus event
        // sent on success.
        UploadShareMgr.instance.bindMistake { id, message ->
            toastS(R.string.upload_error_please_check_your_net)
            stopForeground(true)
            stopSelf()
        }
    }

    private val mBroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_START_FRONT_SERVICE -> {
                    showNotify()
                }
                ACTION_CANCEL_UPLOAD -> {
                    cancelMultiFileUpload()
                }
            }
        }
    }

    /**
     * The service supports only startService; binding throws.
     */
    override fun onBind(intent: Intent?): IBinder {
        throw UnsupportedOperationException("Not yet implemented")
    }

    /**
     * A null intent does nothing. START_NOT_STICKY keeps the system from recreating the service
     * after it is killed, so an interrupted upload is not resumed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.run {
            val list = getParcelableArrayListExtra<UploadCloudData>(KEY_FILE_PATH_LIST)
            if (list.isNullOrEmpty()) {
                JalvetecLogger.d(TAG, "filePathList is Empty")
                stopSelf()
            } else {
                mUploadCloudDataList.clear()
                mUploadCloudDataList.addAll(list)
                startMultiFileUpload()
            }
        }
        return START_NOT_STICKY
    }

    private fun startMultiFileUpload() {
        // Empty input stops the service before any notification is shown.
        if (mUploadCloudDataList.isEmpty()) {
            JalvetecLogger.d(TAG, "filePathList is Empty")
            stopSelf()
            return
        }
        // Runs before queueing so that mBuilder exists before any progress callback arrives.
        showNotify()
        UploadShareMgr.instance.addUploadList(mUploadCloudDataList)
    }

    /**
     * Stops the manager first, then removes the notification and ends the service.
     */
    private fun cancelMultiFileUpload() {
        toastS(R.string.cancel_upload)
        UploadShareMgr.instance.stopUpload()
        stopForeground(true)
        stopSelf()
    }

    /**
     * progress is the scaled bar value from 0 to MAX; currProgress is the raw count of uploaded
     * files shown in the text.
     */
    private fun updateProgress(progress: Int, currProgress: Int = 0) {
        mBuilder.setProgress(MAX, progress, false)
                .setContentText(currProgress.toString() + "个文件已上传")
        mNotificationManager?.notify(NOTIFICATION_ID, mBuilder.build())
    }

    private fun showNotify() {
        val intent = Intent(this, MineCloudMaterialActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        // From Android O on, a notification needs a channel. Its id is the class simple name, the
        // same id the builder uses below; IMPORTANCE_LOW keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val id = MultiFileUploadService::class.java.simpleName
            val name = "来画云素材"
            val notificationChannel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW)
            notificationChannel.description = 0.toString() + "个文件已上传"
            notificationChannel.enableVibration(false)
            mNotificationManager?.createNotificationChannel(notificationChannel)
        }
        // Rebuilt on each call, so showing the notification again resets the bar and text to zero.
        mBuilder = NotificationCompat.Builder(this, MultiFileUploadService::class.java.simpleName)
                .setContentTitle("来画云素材")
                .setContentText(0.toString() + "个文件已上传")
                .setProgress(MAX, 0, false)
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
        // Promotes the service to the foreground. updateProgress reuses NOTIFICATION_ID to replace
        // this same notification.
        startForeground(NOTIFICATION_ID, mBuilder.build())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate so the receiver does not outlive the service.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver)
    }


}
