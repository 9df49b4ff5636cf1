/*
 * Shows a bottom-anchored share sheet for content passed in by intent as a ShareBean plus an
 * integer share type, hiding platforms and operation buttons according to that type. Tapping a
 * platform goes through ShareHelper, and the TikTok entry first opens TiktokShareDialog to get a
 * local file. For creation shares it also offers title and cover edits, deletion, saving to the
 * gallery, and a voice/subtitle path that downloads the work through CreationViewModel, extracts
 * its audio and opens SubtitleMainActivity. Network and upload subscriptions go into
 * mCompositeDisposable, which onDestroy clears; the progress helpers check that mLoadingDialog was
 * created in initView before using it.
 */
package com.jalvetec.video.share

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.jalvetec.business.data.VideoData
import com.jalvetec.business.data.rxevent.CreationOperationEvent
import com.jalvetec.business.file.uploadFile
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.file.notifyGallery
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.permissions.RxPermissions
import com.jalvetec.framework.utils.toastS
import com.jalvetec.imgselector.PictureSelector
import com.jalvetec.imgselector.config.PictureMimeType
import com.jalvetec.laihuabase.base.ActivityConfig
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.constants.ValueOf.TemplateOptimized.Orientation
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.executor.ExecutorServiceManager
import com.jalvetec.laihuabase.extension.setVisible
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.UploadFileRequestBody
import com.jalvetec.laihuabase.model.Sound
import com.jalvetec.laihuabase.render.util.detachVideo
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.utils.callBack
import com.jalvetec.laihuabase.utils.getAudioPath
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.saveVideoToGallery
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.widget.dialog.ProgressDialog
import com.jalvetec.laihuabase.widget.dialog.getDescDialogInstance
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.video.R
import com.jalvetec.video.creation.CreationViewModel
import com.jalvetec.video.creation.video.ModifyTitleDialog
import com.jalvetec.video.subtitle.SubtitleMainActivity
import com.jalvetec.video.template.TemplateFactory
import com.jalvetec.video.vm.Injection
import com.jalvetec.xlog.JalvetecLogger
import com.linx.mediakit.VideoDemuxer
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import io.reactivex.disposables.CompositeDisposable
import java.io.File

class ShareActivity : BaseVMActivity<CreationViewModel>() {

    private lateinit var mLoadingDialog: ProgressDialog
    /**
     * Read lazily from the "share_bean" extra that goShareActivity writes; because of the !!, any
     * access throws when the intent carries no extras.
     */
    internal val shareBean: ShareBean by lazy { intent.extras!!.getSerializable("share_bean") as ShareBean }
    private var mCompositeDisposable = CompositeDisposable()

    /**
     * Defaults to 0 when the "share_type" key is absent, but still throws, like shareBean, when
     * there are no extras at all.
     */
    private val shareType by lazy {
        intent.extras!!.getInt("share_type", 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window is sized and the slide-from-bottom transition is set before super.onCreate
        // runs the base activity setup.
        setLayout()
        overridePendingTransition(R.anim.dialog_enter_bottom_anim, R.anim.dialog_exit_bottom_anim)
        super.onCreate(savedInstanceState)
    }

    override fun getStatusBarColor(): Int {
        // Black with alpha 0x88, so the status bar dims the content behind the sheet.
        return Color.parseColor("#88000000")
    }

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.isHideNavigation = false
        activityConfig.isStatusBarTransparent = true
        activityConfig.isSteep = true
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_share
    }

    override fun initView() {
        initGroup()
        // Types not listed here, such as SHARE_TYPE_CREATION, keep every platform visible; Weibo
        // is hidden for every type just below.
        when (shareType) {
            ShareHelper.SHARE_TYPE_TEMPLATE -> {
                findViewById<TextView>(R.id.tvOtherFunction).setVisible(false)
                findViewById<LinearLayout>(R.id.tiktok_tv).setVisible(false)
            }
            ShareHelper.SHARE_TYPE_FIND_DETAIL -> findViewById<LinearLayout>(R.id.tiktok_tv).setVisible(false)
            ShareHelper.SHARE_TYPE_LESSONS, ShareHelper.SHARE_TYPE_H5 -> {
                findViewById<LinearLayout>(R.id.poster_tv).setVisible(false)
                findViewById<LinearLayout>(R.id.tiktok_tv).setVisible(false)
                // Lessons and H5 shares lose the poster and TikTok entries, so the remaining
                // content row is centered horizontally.
                val layout = findViewById<LinearLayout>(R.id.content_layout)
                val layoutParams = layout.layoutParams as FrameLayout.LayoutParams
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL
            }
        }
        findViewById<LinearLayout>(R.id.weibo_tv).setVisible(false)

        // The posted block runs after initView returns, so its visibility choices override the
        // groupOperate visibility that initCreationOperation sets synchronously.
        Handler().post {
            if (null == intent || intent.extras == null) {
                return@post
            }

            // With needOperation set, the edit, voice/subtitle and save controls appear only for
            // creation shares and the report controls only for find-detail shares; otherwise all
            // of them are hidden.
            if (shareBean.needOperation) {
                findViewById<TextView>(R.id.tvOtherFunction).visibility = View.VISIBLE
                findViewById<Group>(R.id.groupOperate).setVisible(shareType == ShareHelper.SHARE_TYPE_CREATION)
                findViewById<ImageView>(R.id.ivVoiceXSubtitle).setVisible(shareType == ShareHelper.SHARE_TYPE_CREATION)
                findViewById<TextView>(R.id.tvVoiceXSubtitle).setVisible(shareType == ShareHelper.SHARE_TYPE_CREATION)
                findViewById<ImageView>(R.id.ivSaveGallery).setVisible(shareType == ShareHelper.SHARE_TYPE_CREATION)
                findViewById<TextView>(R.id.tvDownload).setVisible(shareType == ShareHelper.SHARE_TYPE_CREATION)
                findViewById<TextView>(R.id.tvReport).setVisible(shareType == ShareHelper.SHARE_TYPE_FIND_DETAIL)
                findViewById<ImageView>(R.id.ivReport).setVisible(shareType == ShareHelper.SHARE_TYPE_FIND_DETAIL)
            } else {
                findViewById<Group>(R.id.groupOperate).visibility = View.GONE
                findViewById<ImageView>(R.id.ivVoiceXSubtitle).visibility = View.GONE
                findViewById<TextView>(R.id.tvVoiceXSubtitle).visibility = View.GONE
                findViewById<TextView>(R.id.tvDownload).visibility = View.GONE
                findViewById<ImageView>(R.id.ivSaveGallery).visibility = View.GONE
                findViewById<TextView>(R.id.tvReport).visibility = View.GONE
                findViewById<ImageView>(R.id.ivReport).visibility = View.GONE
            }
        }
        // Success, cancel and platform-error callbacks are left empty, so the sheet gives no
        // feedback of its own after a share.
        val mShareHelper = ShareHelper(this)
        mShareHelper.onSuccess { }
        mShareHelper.onCancel { }
        mShareHelper.errorWithPlatform = { _, _ -> }
        mLoadingDialog = ProgressDialog(this)
        // The lambda receives the SHARE_MEDIA of the tapped platform and sends it to shareItem.
        initShareView(findViewById<ViewGroup>(R.id.share_layout)) {
            JalvetecLogger.t(TAG)
            JalvetecLogger.d(" share item media :" + it.name + " ")
            shareItem(mShareHelper, it)
        }
        initCreationOperation()
    }


    private fun shareItem(mShareHelper: ShareHelper, platform: SHARE_MEDIA) {
        if (platform == TIKTOK) {
            shareTiktok(mShareHelper, platform)
        } else {
            mShareHelper.shareFunction(this, shareType, shareBean, platform)
        }
    }

    private fun shareTiktok(mShareHelper: ShareHelper, platform: SHARE_MEDIA) {
        // The dialog hands back a local file path, which is stored on shareBean before sharing so
        // ShareHelper can use the file; the sheet then closes.
        TiktokShareDialog(shareBean, { localPath ->
            shareBean.localPath = localPath
            mShareHelper.shareFunction(this, shareType, shareBean, platform)
            this.finish()
        }, this).show()
    }

    private fun initGroup() {
        val groupOperate = findViewById<Group>(R.id.groupOperate)
        // Binding these six views to the group means a single visibility change on groupOperate
        // shows or hides the title, cover and delete controls together.
        val referencedIds = intArrayOf(R.id.ivEditTitle, R.id.ivEditCover, R.id.ivDelete, R.id.tvModifyTitle, R.id.tvModifyCover, R.id.tvDelete)
        groupOperate.referencedIds = referencedIds
    }


    private fun initCreationOperation() {
        findViewById<Group>(R.id.groupOperate).visibility = if (shareBean.needOperation) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.ivEditTitle).setOnClickListener {
            modifyVideoTitle()
        }
        findViewById<ImageView>(R.id.ivEditCover).setOnClickListener {
            modifyVideoCover()
        }
        findViewById<ImageView>(R.id.ivVoiceXSubtitle).setOnClickListener {
            // Request code 9 is echoed back through mWorkPathObserver, where initObserve picks it
            // up to start the subtitle flow.
            mViewModel.requestWorksDownloadAndEdit(shareBean.url, 9)
        }
        findViewById<ImageView>(R.id.ivSaveGallery).setOnClickListener { saveToGallery() }
        findViewById<ImageView>(R.id.ivDelete).setOnClickListener { deleteVideo() }
        findViewById<ImageView>(R.id.ivReport).setOnClickListener { report() }
        findViewById<TextView>(R.id.tvCancel).setOnClickListener { this.finish() }
    }

    override fun initData() {

    }

    override fun initVM(): CreationViewModel {
        val viewModelFactory = Injection.provideViewModelFactory()
        return ViewModelProvider(this, viewModelFactory)[CreationViewModel::class.java]
    }

    override fun initObserve() {
        // Emissions are pairs of request code and local file path; only code 9, sent by the
        // voice/subtitle button, is handled here.
        mViewModel.mWorkPathObserver.observe(this, Observer {
            if (it.first == 9) {
                val filepath = it.second
                // The duration is read in whole seconds, truncated by toInt, on the observing
                // thread before the work moves to the common executor.
                var duration = VideoDemuxer.getVideoDurationSec(filepath).toInt()
                ExecutorServiceManager.newInstance().commonExecutor.execute {
                    var videoData = VideoData(null, filepath, "", "", "", 1, playTime = duration)
                    TemplateFactory.createTemplateModel(filepath, videoData)
                    // The audio track is extracted to the path derived by getAudioPath; on success
                    // it is appended as a common Sound only if the template model already has a
                    // sound list, then SubtitleMainActivity opens with source "view_from_work". On
                    // failure only a retry toast is shown.
                    detachVideo(filepath, filepath.getAudioPath()).schedule().subscribe({ result ->
                        SceneEntitySetMgr.mTemplateModel.sound?.run {
                            add(Sound(url = result, type = ValueOf.SoundType.common))
                        }
                        val intent = Intent(this@ShareActivity, SubtitleMainActivity::class.java)
                        intent.putExtras(bundleOf("source" to "view_from_work"))
                        this@ShareActivity.startActivity(intent)
                    }, {
                        "提取音频失败，请重试".toastS()
                    })
                }
            }
        })
    }


    private fun modifyTitleOrCover(id: String, operationType: String, title: String, cover: String) {
        // Only "modify_title" calls the title endpoint; any other value calls the cover endpoint,
        // which receives the cover value in both of its cover arguments.
        val schedule = (if (operationType == "modify_title") {
            RetrofitMgr.commonRetrofit.create(JalveTecApi.CreationApi::class.java).loadModifyTitle(id, title)
        } else {
            RetrofitMgr.commonRetrofit.create(JalveTecApi.CreationApi::class.java).loadModifyCover(id, cover, cover)
        }).schedule()
        // On success, an RxBus CreationOperationEvent carries the new value to other screens and
        // the sheet closes; on failure it stays open so the user can try again.
        mCompositeDisposable.add(schedule.subscribe({
            ToastUtils.show(R.string.modify_success)
            when (operationType) {
                "modify_title" -> {
                    RxBus.getDefault().post(CreationOperationEvent(id, "modify_title", title))
                }
                "modify_cover" -> {
                    RxBus.getDefault().post(CreationOperationEvent(id, "modify_cover", cover))
                }
            }
            finish()
        }, {
            ToastUtils.show(R.string.operation_failure)
        }))
    }

    private fun modifyVideoTitle() {
        if (shareType == ShareHelper.SHARE_TYPE_CREATION) {
            // The dialog returns the edited title, and the current cover is passed along
            // unchanged.
            ModifyTitleDialog(this, shareBean.title) {
                modifyTitleOrCover(shareBean.id, "modify_title", it, shareBean.cover)
            }.show()
        }
    }

    private fun modifyVideoCover() {
        if (shareType == ShareHelper.SHARE_TYPE_CREATION) {
            val widthRatio: Int
            val heightRatio: Int
            // Example: Horizontal gives a 16:9 crop ratio, while Vertical and any other
            // orientation value give 9:16.
            when (shareBean.orientation) {
                Orientation.Horizontal.value -> {
                    widthRatio = 16
                    heightRatio = 9
                }
                Orientation.Vertical.value -> {
                    widthRatio = 9
                    heightRatio = 16
                }
                else -> {
                    widthRatio = 9
                    heightRatio = 16
                }
            }
            // The picker returns through onActivityResult under request code 189, where the
            // compressed image, capped at 512 KB, is uploaded.
            PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .freeStyleCropEnabled(false)
                .isShowOverlay(true)
                .isShowCrop(false)
                .withAspectRatio(widthRatio, heightRatio)
                .compress(true) //是否压缩
                .compressGrade(4)
                .compressMaxKB(512)
                .compressWH(ViewUtils.computeDistanceWithPhoneWidth(2, 1), ViewUtils.computeDistanceWithPhoneHeight(2, 1))
                .forResult(189)
        }
    }

    internal fun saveToGallery() {
        if (shareType == ShareHelper.SHARE_TYPE_CREATION) {
            val videoUrl = getRealUrl(shareBean.url)
            // RxPermissions is created on first use and then reused from the base activity.
            if (getMRxPermissions() == null) {
                setMRxPermissions(RxPermissions(this))
            }
            // If the user denies the permission, a dialog opens whose right button calls
            // saveToGallery again and repeats the whole request.
            getMRxPermissions()?.request(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)?.subscribe {
                if (it) {
                    showProgressDialog()
                    // Progress is done/total as a percentage: 512 of 2048 bytes gives 0.25 × 100 =
                    // 25. The division is done in float, so a total of 0 gives Infinity, or NaN
                    // when done is also 0, which toInt turns into Int.MAX_VALUE or 0.
                    saveVideoToGallery(this, videoUrl, shareBean.title, shareBean.id, success = {
                        hideProgressDialog()
                        this.notifyGallery(it?.first)
                        R.string.publish_save_to_gallery.toastS()
                        finish()
                    }, progress = { done, total ->
                        showProgressDialog(((done * 1f / total) * 100).toInt())
                    }, failed = {
                        hideProgressDialog()
                        it.printStackTrace()
                        ToastUtils.show(R.string.operation_failure)
                    })
                } else {
                    val descDialogInstance = getDescDialogInstance(R.string.cancel.getS(), R.string.permission_deny_retry.getS(), R.string.permission_deny_save_to_gallery.getS(), R.string.permission_deny_title.getS(), false)
                    descDialogInstance.rightClick = { saveToGallery() }
                    descDialogInstance.show(supportFragmentManager, "deny")
                }
            }
        }
    }

    private fun doActionSaveGallery(path: String) {
        R.string.publish_save_to_gallery.toastS()
        notifyGallery(path)
    }

    private fun deleteVideo() {
        if (shareType == ShareHelper.SHARE_TYPE_CREATION) {
            // The confirm action, the only non-null callback, sends the delete request. On success
            // it sends 24580 on RxBus and closes the sheet; on failure it shows a toast and leaves
            // the sheet open.
            val callback = getDialogInstance(R.string.cancel.getS(), R.string.sure.getS(), R.string.del_video.getS(), true)
                .callback(null, {
                    mCompositeDisposable.add(
                        RetrofitMgr.commonRetrofit.create(JalveTecApi.MineApi::class.java).deleteVideo(shareBean.id)
                            .buildScheduler().callBack(success = {
                            RxBus.getDefault().send(24580)
                            finish()
                        }, failed = {
                            ToastUtils.show(R.string.delete_failure)
                        })
                    )
                }, null)
            callback.show(supportFragmentManager, "deleteVideo")
        }
    }

    private fun report() {
        // After confirmation only the report-success toast is shown.
        getDialogInstance(this, R.string.cancel, R.string.report, R.string.do_you_confirm_reporting_the_work)
            .callback(null, {
                ToastUtils.show(R.string.report_success)
            }, null).show(supportFragmentManager, "report")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK results are handled; anything else is ignored, including results meant
        // for the share SDK.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Takes the first picked item's compressed path, and uploads only if that file
                // exists. The uploaded filename then becomes the new cover through
                // modifyTitleOrCover, which closes the sheet on success.
                189 -> {
                    val selectList = PictureSelector.obtainMultipleResult(data)
                    val path = selectList[0].compressPath
                    val file = File(path)
                    if (file.exists()) {
                        val disposable = uploadFile(file,
                            object : UploadFileRequestBody.UploadListener {
                                override fun onUpload(progress: Int, total: Long) {

                                }
                            })
                            .subscribe({ uploadData ->
                                modifyTitleOrCover(shareBean.id, "modify_cover", "", uploadData.data.filename)
                            }, {
                                ToastUtils.show(R.string.operation_failure)
                            })
                        mCompositeDisposable.add(disposable)
                    }
                }
                else -> {
                    // Every other request code goes to UMShareAPI so the share SDK can finish its
                    // platform authorization or share flow.
                    UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
                }
            }
        }
    }


    override fun onPause() {
        super.onPause()
        // The same bottom animation pair is applied when the sheet leaves the foreground.
        overridePendingTransition(R.anim.dialog_enter_bottom_anim, R.anim.dialog_exit_bottom_anim)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the share SDK's hold on this activity and disposes of any pending requests and
        // uploads, so their callbacks cannot call finish or show toasts after destruction.
        UMShareAPI.get(this).release()
        mCompositeDisposable.clear()
    }

    companion object {

        /**
         * Does nothing when activity is null. It writes the two extras that the lazy shareType and
         * shareBean read, so the key names must match theirs.
         */
        fun goShareActivity(activity: Activity?, shareType: Int, shareBean: ShareBean) {
            activity?.run {
                val intent = Intent(this, ShareActivity::class.java)
                val bundle = bundleOf("share_type" to shareType, "share_bean" to shareBean)
                intent.putExtras(bundle)
                startActivity(intent)
                overridePendingTransition(R.anim.dialog_enter_bottom_anim, R.anim.dialog_exit_bottom_anim)
            }
        }
    }

    /**
     * Each new operation starts the dialog at 0 %; the isInitialized check guards against calls
     * made before initView has created it.
     */
    internal fun showProgressDialog() {
        if (this::mLoadingDialog.isInitialized) {
            mLoadingDialog.setProgress(0)
            mLoadingDialog.show()
        }
    }

    internal fun hideProgressDialog() {
        if (this::mLoadingDialog.isInitialized) {
            mLoadingDialog.hide()
        }
    }

    /**
     * Updates only while the dialog is showing, so progress that arrives after hideProgressDialog
     * does not reopen it.
     */
    internal fun showProgressDialog(progress: Int) {
        if (this::mLoadingDialog.isInitialized && mLoadingDialog.isShowing) {
            mLoadingDialog.setProgress(progress)
        }
    }

    /**
     * Zero decor padding, full width, content height and bottom gravity make the window act as an
     * edge-to-edge bottom sheet; the soft keyboard is kept hidden.
     */
    private fun setLayout() {
        val window = window
        window?.run {
            decorView.setPadding(0, 0, 0, 0)
            val lp = attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            attributes = lp
            setGravity(Gravity.BOTTOM)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        }
    }

}
