/*
 * Runs PPT conversion as a started service: a start with a file path uploads the PPT through
 * PPTPresenter, then asks the server to convert it either into a draft or into images, chosen by
 * mTranslateType. Draft conversion is polled in translating every 5 seconds until the server
 * returns data; the draft JSON is then saved as template.json and recorded as a DraftEntity in the
 * database. Image conversion joins the returned image ids with commas and hands them to
 * ppt2ImgPolling, which posts the result on RxBus. The draft id and start time are kept in
 * SPUtils, so a later startTranslatingService call can resume polling against the same timeout.
 * Cancel and foreground requests arrive as local broadcasts, and every subscription is held in
 * mCompositeDisposable until onDestroy clears it.
 */
package com.jalvetec.video.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.jalvetec.business.creation.ppt.PPTPresenter
import com.jalvetec.business.data.DraftData
import com.jalvetec.business.data.DraftEntity
import com.jalvetec.business.data.dao.DaoManager
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.UploadFileRequestBody
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.video.R
import com.jalvetec.video.creation.ppt.PPTTranslateActivity
import com.jalvetec.video.illustrate.bean.PPT2ImgEventBean
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import org.json.JSONObject

class PPTTranslateService : Service() {

    /**
     * Set either from the start intent or from the upload response; cancelTranslate checks it to
     * decide whether a server-side cancel is needed.
     */
    private var mDraftId: String? = null
    /**
     * Holds every Rx subscription the service starts; clearing it in onDestroy or in
     * cancelTranslate disposes pending requests and polls.
     */
    private var mCompositeDisposable = CompositeDisposable()
    private val mPresenter = PPTPresenter()

    companion object {
        private const val TAG = "PPTTranslateService"
        private const val KEY_FILE_PATH = "key_file_path"
        private const val KEY_DRAFT_ID = "key_draft_id"
        // Id passed to startForeground in showNotify.
        private const val NOTIFICATION_ID = 0x123
        // Request code of the notification's PendingIntent; reusing it together with
        // FLAG_UPDATE_CURRENT updates one intent instead of creating new ones.
        private const val REQUEST_CODE = 0x111
        // Public so callers can request image conversion; callers that pass no type get draft
        // conversion.
        const val TRANSLATE_TYPE_PPT_TO_IMG = 2 //ppt转图片
        private const val TRANSLATE_TYPE_PPT_TO_DRAFT = 1 //ppt转草稿
        private const val ACTION_CANCEL_TRANSLATE = "com.jalvetec.PPTTranslateService.cancelTranslate"
        private const val ACTION_START_FRONT_SERVICE = "com.jalvetec.PPTTranslateService.startFrontService"
        private const val KEY_TRANSLATE_TYPE = "KEY_TRANSLATE_TYPE"

        // Milliseconds: 1 * 30 * 60 * 1000 = 1,800,000, compared against the time elapsed since
        // key_start_translate_time.
        private const val HALF_HOUR = 1 * 30 * 60 * 1000

        // An empty path is ignored by onStartCommand, so the service starts but does nothing.
        fun startTranslateService(context: Context, filePath: String, translateType: Int = TRANSLATE_TYPE_PPT_TO_DRAFT) {
            val intent = Intent()
            intent.putExtra(KEY_FILE_PATH, filePath)
            intent.putExtra(KEY_TRANSLATE_TYPE, translateType)
            intent.setClass(context, PPTTranslateService::class.java)
            context.startService(intent)
        }

        // Delivered only while the service exists, because the receiver is registered in onCreate
        // and unregistered in onDestroy.
        fun cancelTranslate(context: Context) {
            val intent = Intent()
            intent.action = ACTION_CANCEL_TRANSLATE
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }

        // Same delivery rule as cancelTranslate; the receiver answers by showing the foreground
        // notification.
        fun startFrontService(context: Context) {
            val intent = Intent()
            intent.action = ACTION_START_FRONT_SERVICE
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }

        // Resumes polling for an existing draft without uploading and shows the foreground
        // notification at once.
        fun startTranslatingService(context: Context, draftId: String) {
            val intent = Intent()
            intent.putExtra(KEY_DRAFT_ID, draftId)
            intent.setClass(context, PPTTranslateService::class.java)
            context.startService(intent)
        }
    }


    private var isShowNotify = false
    /**
     * Set only when cancelling in image mode; the upload success callback checks it before
     * starting the image poll and resets it there.
     */
    private var mCancelPPT2Img = false
    //转换类型
    private var mTranslateType = TRANSLATE_TYPE_PPT_TO_DRAFT

    override fun onBind(intent: Intent?): IBinder? {
        throw UnsupportedOperationException("Not yet implemented")
    }

    override fun onCreate() {
        super.onCreate()
        val intentFilter = IntentFilter()
        intentFilter.addAction(ACTION_CANCEL_TRANSLATE)
        intentFilter.addAction(ACTION_START_FRONT_SERVICE)
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter)
    }

    /**
     * Path and draft id are handled independently, so one intent can trigger both an upload and a
     * resume; mTranslateType is reset on every start to the extra, or to draft if it is absent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            val filePath = it.getStringExtra(KEY_FILE_PATH)
            mTranslateType = it.getIntExtra(KEY_TRANSLATE_TYPE, TRANSLATE_TYPE_PPT_TO_DRAFT)
            if (!filePath.isNullOrEmpty()) {
                uploadPPT(filePath)
            }
            mDraftId = it.getStringExtra(KEY_DRAFT_ID)
            if (!mDraftId.isNullOrEmpty()) {
                translating(mDraftId!!)
                showNotify()
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless start
        // requests are still pending.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing here stops pending polls so their callbacks do not run after the service is
        // destroyed.
        mCompositeDisposable.clear()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver)
    }

    @SuppressLint("CheckResult")
    private fun uploadPPT(filePath: String) {
        val file = File(filePath)
        // A missing file never reaches the network: it shows a toast, sends event 20885 and stops
        // the service.
        if (file.exists()) {
            val disposable =
                    mPresenter.uploadPPT(file, object : UploadFileRequestBody.UploadListener {
                        override fun onUpload(progress: Int, total: Long) {

                        }
                    }).observeOn(Schedulers.io())
                            .flatMap {
                                // The upload response data is cast to a Map and wrapped as JSON; a
                                // missing "filename" key makes get throw inside flatMap, which
                                // ends in the error callback below.
                                val pptFilePath = JSONObject(it.data as Map<*, *>).get("filename") as String
                                if (mTranslateType == TRANSLATE_TYPE_PPT_TO_IMG) {
                                    translatePPT2Img(pptFilePath)
                                } else {
                                    translatePPT2Draft(pptFilePath, file.name)
                                }
                            }.schedule()
                            .subscribe({
                                // Example: picArr ["a","b","c"] gives "a,b,c"; an empty array
                                // leaves img2ImgIds as "".
                                val jsonObject = JSONObject(it.data as Map<*, *>)
                                if (mTranslateType == TRANSLATE_TYPE_PPT_TO_IMG) {
                                    val picArr = jsonObject.getJSONArray("picArr")
                                    var img2ImgIds = ""
                                    for (i in 0 until picArr.length()) {
                                        val imgId = picArr[i] as String
                                        if (img2ImgIds.isNotEmpty()) {
                                            img2ImgIds += ",$imgId"
                                        } else {
                                            img2ImgIds = imgId
                                        }
                                    }
                                    if (!mCancelPPT2Img) {
                                        ppt2ImgPolling(img2ImgIds, file.name)
                                    } else {
                                        mCancelPPT2Img = false
                                        stopSelf()
                                    }
                                } else {
                                    // The draft id and start time are persisted before polling
                                    // begins, so the timeout in translating measures from this
                                    // moment.
                                    mDraftId = jsonObject.get("draftId") as String
                                    SPUtils.putString(KEY_DRAFT_ID, mDraftId!!)
                                    SPUtils.putLong("key_start_translate_time", System.currentTimeMillis())
                                    translating(mDraftId!!)
                                }
                            }, {
                                // Reached when the upload, the filename parsing or the conversion
                                // request fails.
                                JalvetecLogger.d(TAG, "上传或请求草稿ID失败 ${it.message}")
                                RxBus.getDefault().send(20885)
                                ToastUtils.show(getS(R.string.ppt_translate_failure) + " ${it.message}")
                                stopSelf()
                            })
            mCompositeDisposable.add(disposable)
        } else {
            ToastUtils.show("上传文件不存在")
            RxBus.getDefault().send(20885)
            stopSelf()
        }
    }

    private fun translatePPT2Draft(pptPath: String, fileName: String): Single<ResultData<HashMap<String, Any>>> {
        return mPresenter.loadPPTTranslate(pptPath, fileName)
    }

    private fun translatePPT2Img(pptPath: String): Single<ResultData<Map<Any, Any>>> {
        return mPresenter.loadPPTTranslateImg(pptPath)
    }

    @SuppressLint("CheckResult")
    private fun translating(draftId: String) {
        // Read once when the chain is built, not on every retry.
        val startTime = SPUtils.getLong("key_start_translate_time", 0)
        val disposable = mPresenter.loadPPTTranslating(draftId)
                .map {
                    if (it.code != 200) {
                        throw DraftTranslateErrorException("PPT转换失败code = ${it.code} msg = ${it.msg}")
                    }
                    if (it.data == null) {
                        val isTimeOut = System.currentTimeMillis() - startTime >= HALF_HOUR
                        if (isTimeOut) {
                            throw TimeoutException("转换时间超时")
                        }
                        throw DraftDataNullException()
                    }
                    val draftEntityDao = DaoManager.getInstance().session.draftEntityDao
                    val getDraftData = it.data as DraftData
                    // The draft payload is a JSON string; a missing "id" or "optimized" key throws
                    // JSONException, which is not retried.
                    val draftJson = JSONObject(getDraftData.data)
                    val projectID = draftJson.getString("id")
                    val isHorizontalPPT = draftJson.getString("optimized") == "Horizontal"
                    // "Horizontal" gives ratio 1, any other value gives 2.
                    val projectRatio = if (isHorizontalPPT) 1 else 2
                    val localTemplatePath = StorageConstants.getWorkDataPath(projectID)
                    // The path is the work data directory for projectID followed by
                    // "template.json".
                    val localPath = String.format("%s%s", localTemplatePath, "template.json")
                    val isSaveSuccess = FileTools.saveToFile(getDraftData.data, localPath)
                    // If saving fails, no entity is written, but projectID is still emitted and
                    // handled as a success.
                    if (isSaveSuccess) {
                        val appUserId = AccountUtils.getUserId()
                        val title = getDraftData.title
                        val thumbnailUrl = getDraftData.thumbnailUrl
                        // An empty or null thumbnail is stored as "" rather than passed to
                        // getRealUrl.
                        val realThumbnailUrl = if (thumbnailUrl.isNullOrEmpty()) "" else getRealUrl(getDraftData.thumbnailUrl)
                        // The server date is in seconds; for example 1,000 becomes 1,000,000
                        // milliseconds.
                        val createTime = getDraftData.date * 1000L
                        val entity = DraftEntity(
                                projectID, //草稿Id
                                appUserId,
                                title,
                                realThumbnailUrl,
                                0,
                                createTime,
                                localPath,
                                "0",
                                true,
                                true,
                                0f,
                                0,
                                1,
                                0,
                                0,
                                "",
                                projectRatio
                        )
                        // insertOrReplace overwrites any existing row with the same key, so
                        // converting the same draft again does not add a duplicate.
                        draftEntityDao.insertOrReplace(entity)
                    }
                    projectID
                }.retryWhen {
                    it.flatMap { error ->
                        if (error is DraftDataNullException) {
                            JalvetecLogger.d(TAG, "PPT转换中")
                            Flowable.timer(5000, TimeUnit.MILLISECONDS)
                        } else {
                            JalvetecLogger.d(TAG, "PPT转换其他错误:" + error.message)
                            throw error
                        }
                    }
                }.schedule()
                .subscribe({
                    JalvetecLogger.d(TAG, "PPT转换完成")
                    // Resetting the saved id and start time to "" and 0 means a later resume will
                    // not pick up this finished draft.
                    SPUtils.putString(KEY_DRAFT_ID, "")
                    SPUtils.putLong("key_start_translate_time", 0)
                    RxBus.getDefault().send(1689)
                    finishTranslate(it)
                }, {
                    JalvetecLogger.d(TAG, "PPT转换失败")
                    // Failure clears the same saved state as success and also sends event 1689
                    // before stopping.
                    SPUtils.putString(KEY_DRAFT_ID, "")
                    SPUtils.putLong("key_start_translate_time", 0)
                    ToastUtils.show(resId = R.string.ppt_translate_failure)
                    RxBus.getDefault().send(1689)
                    stopSelf()
                })
        mCompositeDisposable.add(disposable)
    }

    /**
     * Polls for the converted images using the comma-joined ids, posts the result with the
     * original file name on RxBus, then stops the service whether it succeeds or fails.
     */
    private fun ppt2ImgPolling(imgUrlString: String, fileName: String) {
        mCompositeDisposable.add(
                mPresenter.requestPPTImgPolling(imgUrlString)
                        .subscribe({
                            RxBus.getDefault().post(PPT2ImgEventBean(it, fileName))
                            stopSelf()
                        }, {
                            ToastUtils.show(resId = R.string.ppt_translate_failure)
                            stopSelf()
                        })
        )
    }

    /**
     * Marks a non-200 response; retryWhen does not retry it.
     */
    inner class DraftTranslateErrorException(msg: String) : IllegalStateException(msg)
    /**
     * Marks a response with no data yet; it is the only error that retryWhen retries.
     */
    inner class DraftDataNullException : NullPointerException()


    private fun finishTranslate(draftId: String) {

    }

    /**
     * Image mode stops locally without a server call. Draft mode asks the server to cancel only if
     * a draft id is known, clears the saved state only when that call succeeds, and stops the
     * service in every case.
     */
    private fun cancelTranslate() {
        if (mTranslateType == TRANSLATE_TYPE_PPT_TO_IMG) {
            mCancelPPT2Img = true
            mCompositeDisposable.clear()
            stopSelf()
        } else {
            if (!mDraftId.isNullOrEmpty()) {
                val disposable = mPresenter.loadCancelPPTTranslate(mDraftId!!)
                        .subscribe({
                            SPUtils.putString(KEY_DRAFT_ID, "")
                            SPUtils.putLong("key_start_translate_time", 0)
                            stopSelf()
                        }, {
                            ToastUtils.show("取消转换失败")
                            stopSelf()
                        })
                mCompositeDisposable.add(disposable)
            } else {
                stopSelf()
            }
        }
    }

    /**
     * Builds an ongoing notification that opens PPTTranslateActivity with fromType 2 and promotes
     * the service to the foreground.
     */
    private fun showNotify() {
        val intent = Intent(this, PPTTranslateActivity::class.java)
        val bundle = Bundle()
        bundle.putInt("fromType", 2)
        intent.putExtras(bundle)
        val pendingIntent = PendingIntent.getActivity(this,
                REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val notification: Notification
        // From Android O a notification channel must exist before it is used, so a low-importance
        // channel without vibration is created under the id TAG; older versions ignore the channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = TAG
            val channelName = "PPT转视频"
            val importance = NotificationManager.IMPORTANCE_LOW
            val notificationChannel = NotificationChannel(channelId, channelName, importance)
            notificationChannel.description = "显示转视频进度"
            notificationChannel.enableVibration(false)
            val service = (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            service.createNotificationChannel(notificationChannel)
            notification = NotificationCompat.Builder(this, channelId)
                    .setContentTitle(String.format(getString(R.string.ppt_translate_notification_title), getString(R.string.app_name)))
                    .setOngoing(true)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentText(getString(R.string.ppt_translate_notification_content))
                    .setContentIntent(pendingIntent)
                    .build()
        } else {
            notification = NotificationCompat.Builder(this, TAG)
                    .setContentTitle(String.format(getString(R.string.ppt_translate_notification_title), getString(R.string.app_name)))
                    .setOngoing(true)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentText(getString(R.string.ppt_translate_notification_content))
                    .setContentIntent(pendingIntent)
                    .build()
        }
        startForeground(NOTIFICATION_ID, notification)
    }


    /**
     * Maps the two local broadcast actions to cancelTranslate and showNotify; any other action is
     * ignored.
     */
    private val mBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_CANCEL_TRANSLATE -> {
                    cancelTranslate()
                }
                ACTION_START_FRONT_SERVICE -> {
                    isShowNotify = true
                    showNotify()
                }
            }
        }

    }
}
