/*
 * Uploads one local video file in blocks from a started service that runs in the foreground, then
 * publishes it with the metadata carried by the start intent. onStartCommand copies the extras
 * into fields and calls startFileUpload, which shows the ongoing notification before any progress
 * callback can touch the builder. Progress and step callbacks update that notification, a finished
 * upload triggers the publish request, and each success, failure or error path ends in stopSelf.
 * Cancel and re-show requests arrive as local broadcasts, handled by a receiver that lives from
 * onCreate to onDestroy.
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

import com.jalvetec.business.file.ResourceFileUploadPresenter
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.http.UploadFileRequestBody
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.video.MainActivity
import com.jalvetec.video.R
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.disposables.CompositeDisposable

/**
 * 文件分块上传Service
 */
class FileBlockUploadService : Service() {

    private var mFilePath: String? = null
    /**
     * These metadata fields are read only when the publish request is built after the upload
     * completes, so a start that arrives earlier overwrites them.
     */
    internal var mDBId: String? = null
    internal var mVideoType = 0
    internal var mToSquare = 1
    internal var mCover: String? = null
    internal var mVideoTitle: String? = null
    private var mNotificationManager: NotificationManager? = null
    /**
     * Set only by showNotify; updateProgress and updateStep would throw if they ran first, which
     * startFileUpload avoids by calling showNotify before subscribing.
     */
    private lateinit var mBuilder : NotificationCompat.Builder

    /**
     * Holds the upload and publish subscriptions; clear() disposes them but leaves the container
     * usable for later uploads.
     */
    internal var mCompositeDisposable = CompositeDisposable()

    internal val mPresenter = ResourceFileUploadPresenter()

    companion object {
        private const val REQUEST_CODE = 275
        private const val NOTIFICATION_ID = 294
        private const val KEY_FILE_PATH = "KEY_FILE_PATH"
        private const val KEY_DB_ID = "KEY_DB_ID"
        private const val KEY_VIDEO_TYPE = "KEY_VIDEO_TYPE"
        private const val KEY_SHARE_TO_SQUARE = "KEY_SHARE_TO_SQUARE"
        private const val KEY_COVER = "KEY_COVER"
        private const val KEY_VIDEO_TITLE = "KEY_VIDEO_TITLE"
        private const val ACTION_CANCEL_UPLOAD = "com.jalvetec.FileBlockUploadService.cancelFileUpload"
        private const val HALF_HOUR = 30*60*1000
        // Progress bar maximum, so totalProgress is shown as a percentage: 45 fills the bar to 45
        // of 100.
        private const val MAX = 100
        private const val TAG = "FileBlockUploadService"
        private const val ACTION_START_FRONT_SERVICE = "com.jalvetec.FileBlockUploadService.startFrontService"

        /**
         * 开启文件上传Service
         */
        fun startFileUploadService(context:Context,
                                   filePath:String,
                                   dbId:String? = null,
                                   videoType:Int = 0,
                                    shareToSquare:Int = 0,
                                   cover:String? = null,
                                   title:String? = null
        ){
            // Every extra is put, nulls included, so onStartCommand's integer fallbacks apply only
            // to intents built elsewhere.
            val intent = Intent()
            intent.putExtra(KEY_FILE_PATH, filePath)
            intent.putExtra(KEY_DB_ID, dbId)
            intent.putExtra(KEY_VIDEO_TYPE, videoType)
            intent.putExtra(KEY_SHARE_TO_SQUARE, shareToSquare)
            intent.putExtra(KEY_COVER, cover)
            intent.putExtra(KEY_VIDEO_TITLE, title)
            intent.setClass(context, FileBlockUploadService::class.java)
            // A plain startService; the service moves itself to the foreground when showNotify
            // calls startForeground.
            context.startService(intent)
        }


        /**
         * 取消上传
         */
        fun cancelFileUpload(context:Context){
            val intent = Intent()
            intent.action = ACTION_CANCEL_UPLOAD
            // Delivered only while a service instance has its receiver registered; with no running
            // service the broadcast has no effect.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }

        /**
         * 启动前台Service
         */
        private fun startFrontService(context: Context){
            val intent = Intent()
            intent.action = ACTION_START_FRONT_SERVICE
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()
        mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val filter = IntentFilter()
        filter.addAction(ACTION_CANCEL_UPLOAD)
        filter.addAction(ACTION_START_FRONT_SERVICE)
        // Registered per instance here and unregistered in onDestroy, so the receiver lives as
        // long as the service.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter)
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Binding is not offered; clients can only start the service.
        throw UnsupportedOperationException("Not yet implemented")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With START_NOT_STICKY the system does not recreate the service after a kill unless start
        // intents are pending.
        if(intent== null)return START_NOT_STICKY
        mFilePath = intent.getStringExtra(KEY_FILE_PATH)
        mDBId = intent.getStringExtra(KEY_DB_ID)
        // A missing extra falls back to the current field value, so a repeated start keeps the
        // previous type and square flag.
        mVideoType = intent.getIntExtra(KEY_VIDEO_TYPE,mVideoType)
        mToSquare = intent.getIntExtra(KEY_SHARE_TO_SQUARE,mToSquare)
        mCover = intent.getStringExtra(KEY_COVER)
        mVideoTitle = intent.getStringExtra(KEY_VIDEO_TITLE)
        startFileUpload()
        return START_NOT_STICKY
    }

    /**
     * 开始上传文件
     */
    private fun startFileUpload(){
        // The empty check guards the later !!, so an absent or empty path stops the service
        // without showing a notification.
        if(!mFilePath.isNullOrEmpty()){
            showNotify()
            // The block listener feeds totalProgress to the notification and the second lambda
            // reports steps; the upload result's data is the input to the publish request.
            mCompositeDisposable.add(mPresenter.requestBlockUploadFile(mFilePath!!, "mp4",object :
                    UploadFileRequestBody.BlockUploadListener {
                override fun onBlockUpload(progress: Int, index: Int, size: Int, totalProgress: Int) {
                    updateProgress(totalProgress)
                }
            }, {
                updateStep(it)
            }).subscribe({
                // Only response code 200 counts as success and sends RxBus event 24578; every
                // outcome, errors included, ends in stopSelf, which leads to onDestroy.
                mCompositeDisposable.add(mPresenter.requestPublishVideo(it.data,mDBId,mVideoType,mToSquare,mCover,mVideoTitle).subscribe({ resp->
                    if(resp.code == 200){
                        RxBus.getDefault().send(24578)
                        ToastUtils.show("视频同步成功")
                        stopSelf()
                    }else{
                        ToastUtils.show("视频同步失败")
                        stopSelf()
                    }
                },{
                    ToastUtils.show(it.message)
                    stopSelf()
                }))
            },{
                ToastUtils.show(it.message)
                stopSelf()
            }))
        }else{
            JalvetecLogger.d(TAG, "filePath is Empty")
            stopSelf()
        }
    }

    /**
     * 取消上传
     */
    private fun cancelFileUpload(){
        toastS(R.string.cancel_upload)
        // Disposing the subscriptions stops the upload or any publish in flight before the
        // foreground notification is removed.
        mCompositeDisposable.clear()
        stopForeground(true)
        stopSelf()
    }

    /**
     * 更新上传进度
     * @param progress 进度
     * @param index 第几块
     */
    private fun updateProgress(progress:Int,index:Int = 0){
        // Determinate bar whose value is the raw totalProgress against MAX.
        mBuilder.setProgress(MAX,progress,false)
        mNotificationManager?.notify(NOTIFICATION_ID, mBuilder.build())
    }

    private fun updateStep(step:Int){
        when(step){
            // Steps 1 and 2 keep the upload text; step 3 calls setProgress(0, 0, false), which
            // removes the bar while syncing; other values only re-post the current notification.
            1,2 -> mBuilder.setContentText("正在上传作品")
            3 -> {
                mBuilder
                    .setProgress(0,0,false)
                    .setContentText("正在同步到作品")
            }
            else -> {}
        }
        mNotificationManager?.notify(NOTIFICATION_ID, mBuilder.build())
    }

    /**
     * 显示通知
     */
    private fun showNotify(){
        val pendingIntent = PendingIntent.getActivity(
            this,
            REQUEST_CODE,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Notification channels exist from API 26 on; re-creating an existing channel id does not
        // add a second channel.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            val channel = NotificationChannel(
                TAG,
                "来画作品同步",
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = "正在上传作品"
            channel.enableVibration(false)
            mNotificationManager?.createNotificationChannel(channel)
        }
        // TAG is the channel id, matching the channel created above; the builder is rebuilt on
        // each call, so text and progress return to their start values.
        mBuilder = NotificationCompat.Builder(this, TAG)
            .setContentTitle("来画作品同步")
            .setContentText("正在上传作品")
            .setProgress(100,0,false)
            .setOngoing(true)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
        // Uses the same id that later updates post to, so progress updates replace this
        // notification rather than adding new ones.
        startForeground(NOTIFICATION_ID,mBuilder.build())
    }



    private val mBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when(intent.action){
                ACTION_CANCEL_UPLOAD -> cancelFileUpload()
                // Rebuilds and re-posts the foreground notification, which resets the shown
                // progress until the next callback.
                ACTION_START_FRONT_SERVICE -> showNotify()
                else -> {}
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing here stops upload callbacks from updating the notification once the service is
        // gone.
        mCompositeDisposable.clear()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver)
    }

}
