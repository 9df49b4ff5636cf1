/*
 * Drives the export-and-publish pipeline for an edited video. postWork writes the shared template
 * model to a JSON file and starts RenderingService, and the caller passes render events back
 * through onRenderProgressUpdate. On a successful render a cover frame is drawn, the video goes to
 * the gallery and the local video table, and a completion dialog opens. A second chain uploads the
 * video and cover, publishes the work, then may publish a template or upload and link a draft,
 * with every stage feeding one percentage that never goes down. bindCallback must run before any
 * result is reported, and ExportData keeps uploaded URLs so a retry picks up where it stopped.
 */
package com.jalvetec.video.creation

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentManager

import com.google.gson.GsonBuilder
import com.jalvetec.business.data.DraftEntity
import com.jalvetec.business.data.VideoEditEntity
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.data.dao.DaoManager
import com.jalvetec.business.data.dao.DraftEntityDao
import com.jalvetec.business.data.dao.VIPMgr
import com.jalvetec.business.file.uploadFileMain
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.inject.Injection
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.toastS
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.file.notifyGallery
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.calculateOutward
import com.jalvetec.laihuabase.creative.renderer.GlobalRenderer
import com.jalvetec.laihuabase.dialog.CommonHintDialog
import com.jalvetec.laihuabase.dialog.CommonProgressLoadDialog
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.getUserKey
import com.jalvetec.laihuabase.model.isSuccess
import com.jalvetec.laihuabase.render.RenderingService
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.rxbus2.event.RenderStopEvent
import com.jalvetec.laihuabase.rxbus2.event.RenderUpdateEvent
import com.jalvetec.laihuabase.utils.callBack
import com.jalvetec.laihuabase.utils.saveVideoToGalleryAndroidQ
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.video.R
import com.jalvetec.video.application.JalveTecApplication
import com.jalvetec.video.competition.CompetitionMgr
import com.jalvetec.video.mine.UploadDraftMgr
import com.jalvetec.video.publish.PublishProgressDialog
import com.jalvetec.video.subtitle.SubtitleMainActivity
import com.jalvetec.xlog.JalvetecLogger
import com.linx.mediakit.VideoDemuxer

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 控制发布上传的逻辑，包含视频发布到广场与上传模板
 */
class PublishUploadMgr(val context: Context, val fragmentManger: FragmentManager) {
    private val TAG = this.javaClass.simpleName
    /**
     * Last shown percentage, 0 to 100. setProgress only raises it, tryShowProgressDialogNew sets
     * it straight to 90, and only a newly built dialog in showProgressDialogNew puts it back to 0.
     */
    private var mProgress: Int = 0
    /**
     * Used only for the retry/cancel UI in showExportFailure and showUploadFailure. While it is
     * null those methods only show their toast.
     */
    private var mProgressDialog: PublishProgressDialog? = null
    private var mProgressDialogNew: CommonProgressLoadDialog? = null
    /**
     * Set by uploadVideo and tryUploadVideo. handleFailure reads it to decide whether to call the
     * save callback, and showUploadSuccess reads it to decide whether to show the completion
     * dialog.
     */
    private var mExportData: ExportData? = null
    /**
     * Holds the cover-render subscription and the draft-association request. Other subscriptions
     * in this class are not added here, so disposed() does not cancel them.
     */
    private val mDisposable = CompositeDisposable() //管理器
    private lateinit var mEndCallback: (ExportData?) -> Unit
    private var mProgressCallback: ((Int) -> Unit)? = null
    private val mUploadDraftMgr = UploadDraftMgr()
    /**
     * Built on first use and then reused by both the local-save path and the upload-success path.
     */
    private val mCompleteDialog: CommonHintDialog by lazy {
        CommonHintDialog(context)
                .setTitle(getS(R.string.record_to_text_module_complete))
                .setContentText(getS(R.string.record_to_text_save_module_to_camera))
                .setOprationText(getS(R.string.record_to_text_module_complete))
                .setCommonClickListener(object : CommonHintDialog.CommonClickListener {
                    override fun click(dialog: CommonHintDialog, view: View) {
                        dialog.hide()
                        // The screen is finished only when the context is a SubtitleMainActivity.
                        // Any other host just sees the dialog hide.
                        if(context is SubtitleMainActivity){
                            RxBus.getDefault().send(24580)
                            context.finish()
                        }
                    }
                })

    }

    /**
     * Returns this so it can be chained. mEndCallback is lateinit, so handleFailure and
     * handleSuccess throw UninitializedPropertyAccessException if this was never called.
     */
    fun bindCallback(progress: (Int) -> Unit, end: (ExportData?) -> Unit, save: (ExportData?) -> Unit): PublishUploadMgr {
        mProgressCallback = progress
        mEndCallback = end
        mSaveCallback = save
        return this
    }

    /**
     * Saves the current export to the gallery. On success it shows a toast, lowers the
     * application's save-gallery count and asks the media scanner to index the URI in the first
     * element of the result pair.
     */
    private fun saveToGallery() {
        mExportData?.apply {
            saveVideoToGalleryAndroidQ(videoPath, title, context, {
                ToastUtils.show(R.string.save_video_success)
                JalveTecApplication.getInstance().reduceSaveGalleryCount()
                val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, it.first)
                context.sendBroadcast(intent)
            }, {
                ToastUtils.show(R.string.mine_video_save_failed)
                it.printStackTrace()
            })
        }

    }

    /**
     * handleFailure checks isInitialized before calling this, so unlike mEndCallback it is
     * optional.
     */
    internal lateinit var mSaveCallback: (ExportData?) -> Unit

    /**
     * id is a fresh UUID per export, not the template id. coverUrl, videoUrl and videoId start
     * null and are filled in as each upload or publish call succeeds, so the object records how
     * far the chain got.
     */
    data class ExportData(
            val id: String,
            val title: String,
            val times: Int,
            val tempJson: String,
            var coverPath: String,
            var coverUrl: String?,
            var videoPath: String,
            var videoUrl: String?,
            var videoId: String?,
            val configData: ConfigData
    )

    /**
     * Choices for one export. allowPublishTemplate is checked before isAssociateDraft in
     * publishSimpleTemplate, so when both are true no draft is linked.
     */
    data class ConfigData(

            val allowPublishWork: Boolean,
            val joinCompetition: Boolean,
            val allowPublishTemplate: Boolean,
            val isShowChat: Boolean,   //设置聊天
            val isRemoveWatermark: Boolean = false,     //是否去水印
            val isAssociateDraft: Boolean               //是否关联草稿
    )

    /**
     * Set by postWork. getTotalSept tests isInitialized before reading it, but
     * initPublishProgressDialog and showExportFailure read it directly.
     */
    internal lateinit var mConfigData: ConfigData

    /**
     * Builds the dialog only once and passes isShowChat to it as a fragment argument.
     */
    private fun initPublishProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = PublishProgressDialog()
            val bundle = Bundle()
            bundle.putBoolean("isShowChat", mConfigData.isShowChat)
            mProgressDialog?.arguments = bundle
            mProgressDialog?.hideSystemUI(true)
        }
    }

    /**
     * Re-arms cancellation and sends the render job to RenderingService through intent extras. The
     * render result comes back later through onRenderProgressUpdate, not through a return value.
     */
    fun postWork(configData: ConfigData) {
        mConfigData = configData //获取配置
        mIsAllow.set(true)
        val intent = Intent(context, RenderingService::class.java)
        var userName = "我"
        // A non-null nickname goes into the intent even if it is empty, but it replaces the
        // default "我" in the title prefix only when it is not empty.
        AccountMgr.getAccountInfo()?.nickname?.let {
            intent.putExtra("username", it)
            if (it.isNotEmpty()) {
                userName = it
            }
        }
        // This changes the title of the shared template model in place, adding the name prefix
        // only when it is not already there.
        val prefix = "${userName}的"
        // The retry in showExportFailure calls postWork again. Without this check each retry would
        // add the prefix once more.
        if (!SceneEntitySetMgr.mTemplateModel.title.startsWith(prefix)) {
            SceneEntitySetMgr.mTemplateModel.title = "$prefix${SceneEntitySetMgr.mTemplateModel.title}"
        }
        calculateOutward(SceneEntitySetMgr.mTemplateModel)
        // By default Gson throws on NaN or Infinity floats. This builder writes them out instead,
        // so odd numbers in the model do not stop serialization.
        val json = GsonBuilder().serializeSpecialFloatingPointValues().create().toJson(SceneEntitySetMgr.mTemplateModel)
        val path = CacheMgr.getFileLocalFilePath(SceneEntitySetMgr.mTemplateModel.id, "json", false)
        // The result of the file write is only logged. The path goes to the service whether or not
        // the write succeeded.
        JalvetecLogger.d("save json to $path result ${FileTools.saveToFile(json, path)}")
        intent.putExtra("jsonPath", path)
        intent.putExtra("title", SceneEntitySetMgr.mTemplateModel.title)
        // The watermark is removed if the config asks for it or if the current user is a video
        // VIP.
        intent.putExtra("removeWaterMark", configData.isRemoveWatermark || VIPMgr.instance.isVideoVip(AccountUtils.getUserId()))
        context.startService(intent)
        showProgressDialogNew()
    }

    /**
     * Shows the render-stage dialog. It reuses an existing instance when there is one, otherwise
     * it builds one and starts the progress at 0.
     */
    private fun showProgressDialogNew() {
        mProgressDialogNew?.apply {
            if (!this.isShow()) {
                mProgressDialogNew?.show()
            }
            // apply is inline, so this return leaves showProgressDialogNew itself and skips the
            // build and reset below.
            return
        }
        mProgressDialogNew = CommonProgressLoadDialog(context)
                .setTitle(getS(R.string.record_to_text_handing_vedio))
                .setContentText(getS(com.jalvetec.video.R.string.record_to_text_module_not_close_dialog))
                .setCommonClickListener(object : CommonProgressLoadDialog.CommonClickListener {
                    override fun click(dialog: CommonProgressLoadDialog, view: View) {
                        dialog.hide()
                        // In this dialog a click hides it and posts the stop event without
                        // clearing mIsAllow.
                        if (mIsAllow.get()) {
                            RxBus.getDefault().post(RenderStopEvent(true))
                        }
                    }
                })
        mProgressDialogNew?.show()
        mProgress = 0
        mProgressDialogNew?.updateProgress(0)
    }


    /**
     * True while the user may still cancel. postWork sets it, and it is cleared when rendering
     * finishes and saving starts, or by a cancel click in the dialog built by
     * tryShowProgressDialogNew.
     */
    private val mIsAllow = AtomicBoolean(true)
    private val mStopLock = Any()
    /**
     * Moves the progress to 90 for the post-render stage. If a dialog already exists it is shown
     * again and updated, so the listener below applies only to a dialog built here.
     */
    private fun tryShowProgressDialogNew() {
        mProgress = 90
        mProgressDialogNew?.apply {
            if (!this.isShow()) {
                mProgressDialogNew?.show()
            }
            mProgressDialogNew?.updateProgress(mProgress)
            return
        }
        mProgressDialogNew = CommonProgressLoadDialog(context)
                .setTitle(getS(R.string.record_to_text_handing_vedio))
                .setContentText(getS(com.jalvetec.video.R.string.record_to_text_module_not_close_dialog))
                .setCommonClickListener(object : CommonProgressLoadDialog.CommonClickListener {
                    override fun click(dialog: CommonProgressLoadDialog, view: View) {
                        // The check and the clear happen together under the lock. Only the first
                        // click that finds the flag set posts RenderStopEvent; any later click
                        // gets the "still processing" toast.
                        synchronized(mStopLock) {
                            if (mIsAllow.get()) {
                                mIsAllow.set(false)
                                dialog.hide()
                                RxBus.getDefault().post(RenderStopEvent(true))
                            } else {
                                ToastUtils.show("处理中不能退出")
                            }
                        }
                    }
                })
        mProgressDialogNew?.show()
        mProgressDialogNew?.updateProgress(mProgress)
    }

    /**
     * Entry point for render events, which the owner must forward. Progress events count as step
     * 1, and a finished event starts cover rendering and the local save.
     */
    fun onRenderProgressUpdate(event: RenderUpdateEvent) {
        JalvetecLogger.d("onRenderProgressUpdate isFinish = ${event.isFinish}")
        if (event.isFinish) {
            // A finished event without a bundle is ignored, so the dialog stays open.
            val data = event.bundle ?: return
            if (data.getBoolean("renderRes")) {
                // getCoverPath waits on renderer preloading, which is why it runs inside
                // fromCallable under schedule rather than in place.
                mDisposable.add(schedule(Observable.fromCallable {
                    getCoverPath(SceneEntitySetMgr.mTemplateModel.id)
                }).subscribe({
                    val templateId = UUID.randomUUID().toString()
                    val title = data.getString("title")
                    val times = data.getInt("videoDuration")
                    val tempJson = data.getString("TemplateJson")
                    val videoFilePath = data.getString("videoFilePath")
                    val coverUrl: String? = null
                    val videoUrl: String? = null
                    val videoId: String? = null
                    // If title, TemplateJson or videoFilePath is missing, !! throws here. RxJava's
                    // lambda observer then sends the error to the error consumer below, which
                    // calls handleFailure.
                    val exportData = ExportData(templateId, title!!, times, tempJson!!, it, coverUrl, videoFilePath!!, videoUrl, videoId, mConfigData)
                    // The user cancelled while rendering was running, so the result is dropped and
                    // the dialog is discarded.
                    if (!mIsAllow.get()) {
                        mProgressDialogNew?.hide()
                        mProgressDialogNew = null
                        return@subscribe
                    }
                    // Cleared before the 90% dialog appears, so a stop can no longer be posted
                    // once saving starts.
                    mIsAllow.set(false)
                    tryShowProgressDialogNew()
                    trySaveVideoToDB(exportData)
                }, {
                    it.printStackTrace()
                    handleFailure()
                }))

            } else {
                showExportFailure()
            }
        } else {
            setProgress(1, event.progress)
        }
    }

    /**
     * Maps a step and that step's 0 to 100 progress onto one bar. With 2 steps, step 1 at 60 gives
     * 0 + 30 = 30 and step 2 at 100 gives 50 + 50 = 100. With 3 steps, step 3 at 100 gives 66 + 33
     * = 99.
     */
    private fun setProgress(step: Int, progress: Int) {
        val totalCount = getTotalSept()
        // The log prints a separately computed float next to the step values. Only the integer
        // below drives the dialog.
        JalvetecLogger.d("导出进度" + step + "-" + progress + "-" + mProgress + "-" + ((step.toFloat() * (step.toFloat() / (totalCount.toFloat())) * (100 / totalCount.toFloat())) + (progress.toFloat() * (totalCount.toFloat() / 100f))))
        // Integer division drops fractions: 100 / 3 is 33, and a progress of 59 over 2 steps adds
        // 29.
        var newProgress = (step - 1) * (100 / totalCount) + (progress / totalCount)
        // Keeps the bar from going back, for example when a later step reports low progress after
        // tryShowProgressDialogNew has set 90.
        if (newProgress <= mProgress) {
            newProgress = mProgress
        }
        mProgress = if (newProgress > 100) 100 else newProgress
        mProgressDialogNew?.updateProgress(mProgress)
    }

    /**
     * Three steps (render, upload, draft) when a draft is to be linked. Otherwise two, including
     * when mConfigData was never set.
     */
    private fun getTotalSept(): Int {
        if (this::mConfigData.isInitialized) {
            if (mConfigData.isAssociateDraft) {
                return 3
            }
        }
        return 2
    }

    /**
     * Entry point for retries from showUploadFailure. uploadVideo skips any file whose URL was
     * already stored.
     */
    private fun tryUploadVideo(exportData: ExportData) {
        mExportData = exportData
        tryShowProgressDialogNew()
        uploadVideo(exportData)
    }

    /**
     * 把导出的视频保存到相册，并写入本地视频库
     */
    private fun trySaveVideoToDB(exportData: ExportData) {
        // The first callback receives a pair: the first element is sent to the gallery scanner and
        // the second is the path stored in the database.
        saveVideoToGalleryAndroidQ(exportData.videoPath, exportData.title, context, {
            context.notifyGallery(it.first)
            requestSaveDbVideo(it.second, exportData.coverPath, "(字幕)${exportData.title}", exportData)
        }, {
            // On a gallery failure the dialog is dropped and the exception message is shown.
            // Nothing is written to the database.
            mProgressDialogNew?.hide()
            mProgressDialogNew = null
            ToastUtils.show(it.message)
        })
    }

    /**
     * Writes a VideoEditEntity on the schedule scheduler. insertOrReplace overwrites a row with
     * the same key, but each call makes a new UUID key.
     */
    private fun requestSaveDbVideo(videoPath: String, coverPath: String, title: String, exportData: ExportData) {
        var ds: Disposable? = null
        ds = schedule(Single.create<VideoEditEntity> {
            val videoEditEntityDao = DaoManager.getInstance().session.videoEditEntityDao
            // The duration is read from the saved file through VideoDemuxer, and the last argument
            // is passed as the literal text "videoType = 3".
            val videoEditEntity = VideoEditEntity(UUID.randomUUID().toString(), System.currentTimeMillis(), videoPath, coverPath, title, VideoDemuxer.getVideoDurationMs(videoPath), AccountUtils.getUserId(), "videoType = 3")
            videoEditEntityDao.insertOrReplace(videoEditEntity)
            it.onSuccess(videoEditEntity)
        }).subscribe({
            // With 2 steps, (2 - 1) * 50 + 100 / 2 = 100. With 3 steps the result is 66, which
            // stays under the 90 already set, so the bar does not move.
            setProgress(2, 100)
            ds?.dispose()
            mProgressDialogNew?.hide()
            mProgressDialogNew = null
            mCompleteDialog.show()
        }, {
            // On failure the progress dialog stays open and no completion dialog is shown.
            toastS("保存失败")
            ds?.dispose()
        })
    }

    /**
     * Draws the frame at the middle of the template at full resolution onto a transparent bitmap
     * and saves it under the work-cover path for the given id.
     */
    private fun getCoverPath(id: String): String {

        val path = StorageConstants.getWorkVideoCoverPath(id)
        val bitmap = ImageUtils.createTransparentBitmap(SceneEntitySetMgr.mTemplateModel.resolution.width.toInt(), SceneEntitySetMgr.mTemplateModel.resolution.height.toInt())
        val canvas = Canvas(bitmap)
        val renderer = GlobalRenderer(SceneEntitySetMgr.mTemplateModel)
        // For a duration of 10001 this gives round(5000.5) = 5001. preLoad(...).blockingGet()
        // waits until assets for that time are ready before render draws.
        val renderTime = Math.round(renderer.duration * 0.5f)
        renderer.preLoad(renderTime, true).blockingGet()
        renderer.render(renderTime, canvas)
        // The path is returned even when the bitmap fails the check and nothing is written.
        if (ImageUtils.isValidateBitmap(bitmap)) {
            FileTools.saveToFile(bitmap, path)
        }
        return path
    }

    private fun showUploadSuccess() {
        mProgressDialogNew?.hide()
        mProgressDialogNew = null
        Injection.getAppInject().notifyMineVideoUpdate()
        mExportData?.apply {
            mCompleteDialog.show()
        }
    }

    /**
     * The retry action runs postWork again with the same config. The cancel action sends code 1537
     * on RxBus and drops the progress dialog.
     */
    fun showExportFailure() {
        ToastUtils.show(R.string.publish_export_failed)
        mProgressDialog?.showFailStatus({ postWork(mConfigData) }) {
            RxBus.getDefault().send(1537)
            mProgressDialogNew?.hide()
            mProgressDialogNew = null
        }
    }

    /**
     * The retry goes back through tryUploadVideo with the stored ExportData, so uploads that
     * already succeeded are not repeated.
     */
    private fun showUploadFailure() {
        ToastUtils.show(R.string.upload_video_failure)
        mProgressDialog?.showUploadStatus({
            mExportData?.let { tryUploadVideo(it) }
        }) {
            RxBus.getDefault().send(1537)
            mProgressDialogNew?.hide()
            mProgressDialogNew = null
        }
    }

    /**
     * Uploads the video only when no URL is stored yet. Upload progress is shown as step 2, and on
     * success the returned filename becomes videoUrl before the cover upload.
     */
    fun uploadVideo(data: ExportData) {
        mExportData = data
        if (data.videoUrl == null) {
            uploadFileMain(File(data.videoPath), {
                data.videoUrl = it.data.filename
                uploadThumbnailPath(data)
            }, {
                it.printStackTrace()
                handleFailure()
            }, { percent, _ ->
                //只记录上传当前进度
                setProgress(2, percent)
            })
        } else {
            uploadThumbnailPath(data)
        }
    }

    /**
     * Same pattern for the cover: upload only when coverUrl is null, store the returned filename,
     * then publish.
     */
    internal fun uploadThumbnailPath(data: PublishUploadMgr.ExportData) {
        data.apply {
            if (data.coverUrl == null) {
                uploadFileMain(File(data.coverPath), {
                    data.coverUrl = it.data.filename
                    publishVideo(this)
                }, {
                    it.printStackTrace()
                    handleFailure()
                })
            } else {
                data.apply {
                    publishVideo(data)
                }
            }
        }
    }

    private fun getFileSize(path: String): Long {
        val file = File(path)
        val fileSize = if (file.exists()) {
            file.length()
        } else {
            0L
        }
        JalvetecLogger.d("getFileSize $path -> $fileSize")
        return fileSize
    }

    /**
     * Builds the publish request from ExportData and the shared template state. On success it
     * stores the server id as videoId and moves on to the template or draft stage.
     */
    internal fun publishVideo(data: PublishUploadMgr.ExportData) {
        // A null videoUrl or coverUrl makes !! throw while the map is built. The catch turns that,
        // and any other error thrown while building, into handleFailure. Errors from the request
        // itself go to the callBack error lambda.
        try {
            val allowPublishWork = data.configData.allowPublishWork
            val api = RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.MineApi::class.java)
            var map = HashMap<String, Any>()
            map["projectId"] = data.id
            map["times"] = data.times
            map["isTmp"] = if (SceneEntitySetMgr.isFromTemplate) {
                1
            } else {
                0
            }
            map["shareToSquare"] = if (allowPublishWork) {
                1
            } else {
                0
            }
            map["url"] = data.videoUrl!!
            map["thumbnailUrl"] = data.coverUrl!!
            map["title"] = data.title
            var tempJson = data.tempJson
            map["data"] = tempJson
            map["size"] = getFileSize(data.videoPath)
            // videoType is "1" for a recording with subtitles and "2" for a recording without
            // them. It is left out when there is no recording.
            if (SceneEntitySetMgr.hasRecord()) {
                if (SceneEntitySetMgr.hasSubtitle()) {
                    map["videoType"] = "1"
                } else {
                    map["videoType"] = "2"
                }
            }

            SceneEntitySetMgr.mTemplateModel.templateId?.apply {
                map["templateId"] = this
            }

            // 2 means vertical and 1 means anything else. publishSimpleTemplate sends the same
            // mapping as strings.
            map["direction"] = if (SceneEntitySetMgr.isVertical()) 2 else 1
            if (data.configData.joinCompetition) {
                map["activityId"] = CompetitionMgr.getCompetitionId()
            }
            callBack(schedule(api.publishVideo(map)), {
                val userKey = "video_local"
                data.videoId = it.id
                // Maps the server video id to the local file path under a per-user key with the
                // prefix video_local.
                SPUtils.putString(getUserKey(userKey) + it.id, data.videoPath)
                publishSimpleTemplate(data)
            }, {
                it.printStackTrace()
                handleFailure()
            })
        } catch (e: Exception) {
            e.printStackTrace()
            handleFailure()
        }
    }

    /**
     * Final stage after publishing. It publishes a template, uploads and links a draft, or
     * finishes directly, in that order of precedence.
     */
    private fun publishSimpleTemplate(data: PublishUploadMgr.ExportData) {
        data.apply {
            fun commonFailure(err: Throwable) {
                handleFailure()
                err.printStackTrace()
            }

            // The draft resources are uploaded first. Their resulting JSON becomes the template's
            // data field, and the template is published only after that.
            if (configData.allowPublishTemplate) {
                mUploadDraftMgr.bindEvnet({ jsonData ->
                    var map = HashMap<String, String>()
                    map["title"] = SceneEntitySetMgr.mTemplateModel.title
                    map["thumbnailUrl"] = coverUrl!!
                    map["data"] = jsonData
                    map["videoUrl"] = videoUrl!!
                    map["platform"] = "2"
                    map["templateType"] = "2"
                    map["direction"] = if (SceneEntitySetMgr.isVertical().not()) "1" else "2"
                    schedule(RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.MineApi::class.java).publishTemplate(map))
                            .subscribe({
                        // Only HTTP 200 counts as success. Any other status goes to handleFailure
                        // even if the body reports success.
                        if (it.code() == 200) {
                            handleSuccess(data)
                        } else {
                            handleFailure()
                        }
                    },
                            {
                                commonFailure(it)
                            })
                }, {
                    it.printStackTrace()
                    ToastUtils.show("上传资源失败")
                    handleFailure()
                })
                        .uploadDraftResource(tempJson)
            } else if (configData.isAssociateDraft) {
                // Draft linking needs videoId, which publishVideo set just before this call.
                uploadDraft(this)
            } else {
                handleSuccess(this)
            }
        }
    }


    /**
     * Hands the partial ExportData to the save callback when there is one, reports null to the end
     * callback, then offers the upload retry.
     */
    internal fun handleFailure() {
        val exportData = mExportData
        if (exportData != null && this::mSaveCallback.isInitialized) {
            mSaveCallback.invoke(exportData)
        }
        mEndCallback.invoke(null)
        showUploadFailure()
    }


    /**
     * Reports the finished ExportData, including URLs and videoId, to the end callback, then
     * closes the progress dialog.
     */
    internal fun handleSuccess(it: PublishUploadMgr.ExportData) {
        trackExportVideo(it)
        mEndCallback.invoke(it)
        showUploadSuccess()
    }

    /**
     * Returns the newest draft (ordered by Date, descending) whose TemplateId matches the current
     * template model id, or null when there is none. The session is cleared before the query runs.
     */
    fun getDraftEntity(): DraftEntity? {
        DaoManager.getInstance().clearSession()
        val session = DaoManager.getInstance().session
        val list = session.draftEntityDao.queryBuilder()
                .where(DraftEntityDao.Properties.TemplateId
                        .eq(SceneEntitySetMgr.mTemplateModel.id))
                .orderDesc(DraftEntityDao.Properties.Date).list()
        if (list.isEmpty()) {
            return null
        }
        return list[0]
    }

    /**
     * With 3 steps, draft upload progress is step 3: at 50 it gives 66 + 25 = 91. A successful
     * upload passes the new draft id to associateDraft.
     */
    private fun uploadDraft(data: ExportData) {
        val draft = getDraftEntity()
        // With no draft for this template, there is nothing to associate and handleSuccess runs.
        if (draft != null) {
            mUploadDraftMgr.bindEvent({}, { progress, _ ->
                setProgress(3, progress)
            }, {
                associateDraft(data.videoId!!, it.id, data)
            }, {
                JalvetecLogger.e("上传草稿失败${it.localizedMessage}")
                it.printStackTrace()
                handleFailure()
            })
            mUploadDraftMgr.uploadDraft(draft, true)
        } else {
            handleSuccess(data)
        }
    }

    /**
     * Links the published video to the uploaded draft. A response that fails isSuccess shows the
     * server message and goes to handleFailure.
     */
    private fun associateDraft(videoId: String, draftId: String, exportData: ExportData) {
        // This request goes through commonRetrofit, while the publish calls use jalvetecRetrofit.
        val api = RetrofitMgr.commonRetrofit.create(JalveTecApi.MineApi::class.java)
        val params = HashMap<String, String>()
        params["videoId"] = videoId
        params["draftId"] = draftId
        mDisposable.add(schedule(api.associateDraft(params)).subscribe({
            if (it.isSuccess()) {
                handleSuccess(exportData)
            } else {
                ToastUtils.show(it.msg)
                handleFailure()
            }
        }, {
            it.printStackTrace()
            handleFailure()
        }))
    }

    /**
     * Cancels only what is held in mDisposable. A CompositeDisposable cannot be reused after
     * dispose, so subscriptions added to it later are disposed at once.
     */
    fun disposed() {
        if (!mDisposable.isDisposed) {
            mDisposable.dispose()
        }
    }

    private fun trackExportVideo(it: ExportData) {

    }


}
