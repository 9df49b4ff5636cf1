/*
 * Shows a preview of the edited video on a canvas of the chosen ratio, lets the user pick an
 * output resolution and whether to keep the watermark, then exports the video and saves it. The
 * clip list, ratios, background colour, cover and fill mode all come from the shared
 * EditVideoInfoMgr state. goExport builds an export model from that state, sends an analytics
 * event and hands the clips to a VideoEditExportMgr, which then calls back into this activity
 * through the IEncodeEventCallback methods. onEncodeStart opens a progress dialog that blocks back
 * navigation. onEncodeEnd saves the file to the gallery, records it in the local database and
 * deletes the temporary export and cover files. mEditUtils is assigned only in goExport, so the
 * encode callbacks and cleanup depend on goExport having run first.
 */
package com.jalvetec.video.vc

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.business.data.VideoEditEntity
import com.jalvetec.business.data.dao.DaoManager
import com.jalvetec.business.data.dao.VIPMgr
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.file.notifyGallery
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.time.DateTools
import com.jalvetec.laihuabase.base.ActivityConfig
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.base.EmptyViewModel
import com.jalvetec.laihuabase.base.GlideApp
import com.jalvetec.laihuabase.creative.EditVideoInfoMgr
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.render.util.VideoEditExportMgr
import com.jalvetec.laihuabase.render.util.VideoInfoModel
import com.jalvetec.laihuabase.utils.isFileExists
import com.jalvetec.laihuabase.utils.plusAssign
import com.jalvetec.laihuabase.utils.saveVideoToGallery
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.utils.setVisible
import com.jalvetec.laihuabase.widget.dialog.ImportDialog
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.video.R
import com.jalvetec.video.vip.VipCenterActivity
import com.jalvetec.video.vm.Injection
import com.jalvetec.xlog.JalvetecLogger
import com.linx.mediakit.VideoDemuxer
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File

class ExportVideoActivity : BaseVMActivity<EmptyViewModel>(), View.OnClickListener, VideoEditExportMgr.IEncodeEventCallback {

    /**
     * A new instance is created for each export in goExport. It is later read for dstPath and
     * cancelEncode, so it must not be touched before the first export starts.
     */
    private lateinit var mEditUtils: VideoEditExportMgr
    /**
     * Loaded on first access from EditVideoInfoMgr. Its paths feed the duration, the cover
     * fallback, the original-resolution size and the splicing call.
     */
    private val datas: ArrayList<VideoInfoModel> by lazy { EditVideoInfoMgr.getVideoList() }
    private var mTotalDuration: Float = 0f
    /**
     * Uses the saved cover if that file exists, otherwise the first clip's path, so the clip list
     * must hold at least one entry.
     */
    private val mCoverPath by lazy {
        val path = EditVideoInfoMgr.getCoverPath()
        if (path.isFileExists()) {
            path
        } else {
            datas[0].path
        }
    }
    private val REQUEST_VIP = 1
    private val BIT_RATE = 2500000
    /**
     * Holds the cleanup deletions so they can be disposed in onDestroy.
     */
    private val mDisposables: CompositeDisposable = CompositeDisposable()

    override fun getLayoutResId(): Int {
        return R.layout.activity_video_export
    }

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.isUseStatusBar = true
        activityConfig.keepScreenOn = true
    }

    override fun initView() {
        ImmersionBar.with(this).apply {
            titleBar(R.id.cl_topbar)
            statusBarColor("#1f1f1f")
            statusBarDarkFont(false)
            init()
        }
        findViewById<RadioButton>(R.id.rb_watermark_off).setOnClickListener(this)
        findViewById<RadioButton>(R.id.rb_watermark_on).setOnClickListener(this)

        findViewById<TextView>(R.id.btn_export).round(22f, Color.parseColor("#42ccff"))
        findViewById<TextView>(R.id.btn_export).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_thumb).round(6f, Color.parseColor("#1f1f1f"))

        // Memory and disk caching are both skipped, so the cover is always read fresh from its
        // path.
        GlideApp.with(this)
            .load(mCoverPath)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(findViewById(R.id.iv_thumb))

        // Computed once here and reused by goExport, both for the analytics duration and as the
        // total passed to splicingVideos.
        mTotalDuration = getTotalDuration()
        calcFileSize()
        setRatio()
        initWatermark()
    }

    private fun initWatermark() {
        findViewById<ImageView>(R.id.iv_watermakr_status).setImageResource(R.drawable.iv_export_wm_free)
        // Only a video VIP starts with the watermark-off option selected; everyone else starts
        // with the watermark on.
        setWaterMarkOff(canOffWaterMark())
    }

    /**
     * Sizes the background view to the canvas ratio, then constrains the thumbnail to it using the
     * clip's original ratio.
     */
    private fun setRatio() {
        val ratio = EditVideoInfoMgr.ratio
        val originRatio = EditVideoInfoMgr.originRatio
        findViewById<View>(R.id.iv_video_background).setBackgroundColor(Color.parseColor(EditVideoInfoMgr.bgColor))
        val params = findViewById<View>(R.id.iv_video_background).layoutParams as ConstraintLayout.LayoutParams
        // Square canvases keep the full height, and width follows the ratio. Portrait canvases
        // (first < second) set width to 0, which is match-constraint, and derive it with "W".
        // Landscape canvases set height to 0 and derive it with "H".
        if (ratio.first == ratio.second) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            params.dimensionRatio = "H,${ratio.first}:${ratio.second}"
        } else if (ratio.first < ratio.second) {
            params.width = 0
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            params.dimensionRatio = "W,${ratio.first}:${ratio.second}"
        } else {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT
            params.height = 0
            params.dimensionRatio = "H,${ratio.first}:${ratio.second}"
        }
        findViewById<View>(R.id.iv_video_background).layoutParams = params

        val set = ConstraintSet()
        set.connect(R.id.iv_thumb, ConstraintSet.START, R.id.iv_video_background, ConstraintSet.START)
        set.connect(R.id.iv_thumb, ConstraintSet.END, R.id.iv_video_background, ConstraintSet.END)
        set.connect(R.id.iv_thumb, ConstraintSet.TOP, R.id.iv_video_background, ConstraintSet.TOP)
        set.connect(R.id.iv_thumb, ConstraintSet.BOTTOM, R.id.iv_video_background, ConstraintSet.BOTTOM)
        // The thumbnail keeps the source clip's ratio inside the canvas, so it can leave bars of
        // the background colour around it.
        set.setDimensionRatio(R.id.iv_thumb, "W,${originRatio.first}:${originRatio.second}")
        set.applyTo(findViewById(R.id.cl_thumb_parent))
        // Measured sizes only exist after layout, so this waits for the first global layout pass.
        // The listener then removes itself, so the fill adjustment runs once.
        findViewById<View>(R.id.iv_video_background).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (EditVideoInfoMgr.fillType != EditVideoInfoMgr.EDGE_ALIGNMENT) {
                    setFill(findViewById<View>(R.id.iv_video_background).measuredWidth.toFloat(), findViewById<View>(R.id.iv_video_background).measuredHeight.toFloat(), ratio)
                }
                findViewById<View>(R.id.iv_video_background).viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    /**
     * Stretches the thumbnail to the background view's current width and height, so it covers the
     * whole canvas instead of keeping its own ratio.
     */
    private fun setFill(canvasW: Float, canvasH: Float, ratio: Pair<Int, Int>) {
        val layoutParams = findViewById<ImageView>(R.id.iv_thumb).layoutParams
        layoutParams.width = findViewById<View>(R.id.iv_video_background).width
        layoutParams.height = findViewById<View>(R.id.iv_video_background).height
        findViewById<ImageView>(R.id.iv_thumb).layoutParams = layoutParams
    }

    /**
     * Sums the durations of every clip path through VideoEditExportMgr. The result is in seconds.
     */
    private fun getTotalDuration(): Float {
        val list = datas.map {
            it.path
        }
        return VideoEditExportMgr.getTotalDurationSec(list)
    }

    override fun initVM(): EmptyViewModel {
        return ViewModelProvider(this, Injection.provideViewModelFactory()).get(EmptyViewModel::class.java)
    }

    override fun initData() {

    }

    override fun initObserve() {

    }

    override fun getStatusBarColor(): Int {
        return Color.WHITE
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_export -> {
                goExport()
            }
            R.id.rb_watermark_off -> {
                handleWatermarkCheck()
            }
            R.id.rb_watermark_on -> {
                setWaterMarkOff(false)
            }
            R.id.iv_back -> {
                onBackPressed()
            }
        }
    }

    private fun canOffWaterMark(): Boolean {
        return VIPMgr.instance.isVideoVip(AccountUtils.getUserId())
    }

    /**
     * A non-VIP who taps the watermark-off option gets a toast and is sent to the VIP center. The
     * selection is forced back to watermark-on, so a non-VIP never starts an export without the
     * watermark.
     */
    private fun handleWatermarkCheck() {
        if (canOffWaterMark()) {
            setWaterMarkOff(true)
        } else {
            ToastUtils.show("VIP功能")
            startActivity(Intent(this, VipCenterActivity::class.java).apply {
                putExtras(bundleOf("source" to "视频剪辑导出"))
            })
            setWaterMarkOff(false)
        }
    }

    /**
     * The button is disabled here and re-enabled by the cancel, failure and end callbacks.
     */
    private fun goExport() {
        setExportBtnEnable(false)
        val resolution = getResolution()
        val model = EditVideoInfoMgr.getInfoModel(resolution)
        // The watermark is kept unless the watermark-off radio button is checked.
        model.enableWaterMark = !findViewById<RadioButton>(R.id.rb_watermark_off).isChecked

        // This duration goes only to analytics. Speed divides it: 60 s at speed 2 gives 30 s.
        var duration = mTotalDuration / model.speed
        val cutRangeList = model.cutRangeList
        if (cutRangeList != null && cutRangeList.isNotEmpty()) {
            val cuteModel = cutRangeList.first()
            // Only the first cut range is used, with start and end treated as fractions. With
            // start 0.2 and end 0.5 on 30 s: the center branch gives 0.3 × 30 = 9 s, and the other
            // branch gives (0.2 + 0.5) × 30 = 21 s.
            duration = if (cuteModel.isCenterCute) (cuteModel.end - cuteModel.start) * duration else (cuteModel.start + (1f - cuteModel.end)) * duration
        }
        // getResolution runs before this line, so mVideoDefinition already reflects the radio
        // button chosen for this export.
        trackToolsExport(duration, mVideoDefinition, if (model.enableWaterMark) "来画默认水印" else "无水印")
        mEditUtils = VideoEditExportMgr(this, model, this)
        mEditUtils.splicingVideos(datas, mTotalDuration)
    }

    /**
     * Posted to the button's queue so the encode callbacks can call it. A disabled button is drawn
     * at half opacity.
     */
    private fun setExportBtnEnable(enable: Boolean) {
        findViewById<TextView>(R.id.btn_export).post {
            findViewById<TextView>(R.id.btn_export).isEnabled = enable
            val alpha = if (enable) 1.0F else 0.5F
            findViewById<TextView>(R.id.btn_export).alpha = alpha
        }
    }

    private var mDiaolog: ImportDialog? = null
    /**
     * The dialog reference also acts as a flag: while it is non-null, onBackPressed ignores the
     * back key.
     */
    override fun onEncodeStart() {
        mDiaolog = ImportDialog()
        mDiaolog?.apply {
            setTitle("正在处理视频")
            setSecTitle("请勿关闭屏幕或者切换应用")
            // Cancelling closes the progress dialog first and then asks the exporter to stop.
            // onEncodeCancel re-enables the button afterwards.
            setCancelCallback {
                hideProgressDialog()
                mEditUtils.cancelEncode()
            }
            show(supportFragmentManager, "export")
        }
    }

    override fun onEncodeProgress(progress: Int) {
        mDiaolog?.setProgress(progress)
    }

    override fun onEncodeCancel() {
        setExportBtnEnable(true)
    }

    /**
     * Shows the failure message twice: once as a toast and once in a dialog that the user must
     * dismiss.
     */
    override fun onEncodeFailure(msg: String) {
        hideProgressDialog()
        setExportBtnEnable(true)
        ToastUtils.show("导出失败:$msg")
        getDialogInstance("确定", "导出失败:$msg").apply {
            centerClick = {
                dismissAllowingStateLoss()
            }
            show(supportFragmentManager, "failure")
        }
    }

    /**
     * The progress dialog stays open here. showSuccess or showFailure closes it once the gallery
     * save finishes.
     */
    override fun onEncodeEnd() {
        setExportBtnEnable(true)
        val file = File(mEditUtils.dstPath)
        // The gallery file name comes from the hash of the exported file's name. The callback's
        // pair carries a value for the gallery notification (first) and the saved path (second).
        saveVideoToGallery(this, file.absolutePath, "", "${file.name.hashCode()}", {
            it?.let {
                this@ExportVideoActivity.notifyGallery(it.first)
                showSuccess(it.second)
            }
            // Runs even when the save callback gets null. It deletes the temporary export in any
            // case, while the failure callback does not run it.
            cleanup()
        }, { _, _ ->
            // 保存进度不显示
        }, {
            showFailure()
        })
    }

    /**
     * Deletes both the exported file and the cover through an Rx Single. The subscription is kept
     * so that onDestroy can dispose it.
     */
    private fun cleanup() {
        val disposable = Single.create<Void> {
            FileTools.delete(mEditUtils.dstPath)
            FileTools.delete(EditVideoInfoMgr.getCoverPath())
        }.schedule().subscribe()
        mDisposables += disposable
    }

    /**
     * The database insert runs on the calling thread. The dialog changes are launched on the main
     * dispatcher because they touch fragments.
     */
    private fun showSuccess(savePath: String) {
        saveToDB(savePath)
        GlobalScope.launch(Dispatchers.Main) {
            hideProgressDialog()
            successDialog.show(supportFragmentManager, "success")
        }
    }

    private fun saveToDB(savePath: String) {
        val dao = DaoManager.instance.session.videoEditEntityDao
        val createTime = System.currentTimeMillis()
        // insertOrReplace keys the row on the current video ID, so exporting the same edit again
        // replaces the earlier row. The returned row ID is only logged.
        JalvetecLogger.d(
            "保存到数据库ID ${
                dao.insertOrReplace(
                    VideoEditEntity(
                        EditVideoInfoMgr.getVideoId(),
                        createTime,
                        savePath,
                        "",
                        "来画视频" + DateTools.formatTimeDefault(createTime),
                        VideoDemuxer.getVideoDurationMs(savePath), AccountUtils.getUserId(), ""
                    )
                )
            }"
        )
    }

    /**
     * Built once on first use. Pressing its button sets RESULT_OK and finishes the activity.
     */
    private val successDialog: ImportDialog by lazy {
        ImportDialog().apply {
            setTitle("完成")
            setSecTitle("视频已保存到相册")
            setBtnText("完成")
            setProgressShow(false)
            setCancelCallback {
                dismissAllowingStateLoss()
                setResult(Activity.RESULT_OK)
                goBack()
            }
        }
    }

    internal fun goBack() {
        finish()
    }

    private fun showFailure() {
        findViewById<TextView>(R.id.btn_export).post {
            hideProgressDialog()
            ImportDialog().apply {
                setTitle("失败")
                setSecTitle("导出视频失败")
                setBtnText("确定")
                setProgressShow(false)
                setCancelCallback {
                    dismissAllowingStateLoss()
                }
                show(supportFragmentManager, "faliure")
            }
        }
    }

    private fun hideProgressDialog() {
        mDiaolog?.dismissAllowingStateLoss()
        mDiaolog = null
    }

    companion object {
        private val VIDEO_DURATION = "video_duration"
        private val VIDEO_DEFINITION = "video_definition"
        private val VIDEO_WATERMARK = "video_watermark"
    }

    /**
     * While the progress dialog exists, the back key does nothing; the dialog's cancel callback is
     * the way out.
     */
    override fun onBackPressed() {
        if (mDiaolog == null) {
            super.onBackPressed()
        }
    }

    /**
     * Re-reads VIP status when a REQUEST_VIP result arrives, so a user who just bought VIP gets
     * the watermark-off option selected.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_VIP) {
            if (canOffWaterMark()) {
                setWaterMarkOff(true)
            } else {
                setWaterMarkOff(false)
            }
        }
    }

    private fun getResolution(): Resolution {
        val ratio = EditVideoInfoMgr.ratio
        // The original option uses the first clip's decoded size and ignores the canvas ratio. It
        // also leaves mVideoDefinition unchanged.
        if (findViewById<RadioButton>(R.id.rb_resolution_origin).isChecked) {
            val dimens = VideoDemuxer.getVideoSize(datas[0].path)
            return Resolution(dimens.width.toFloat(), dimens.height.toFloat())
        }
        // 480 is the fallback when none of the three preset buttons is checked.
        var wantedSize = 480
        when {
            findViewById<RadioButton>(R.id.rb_resolution_480p).isChecked -> {
                mVideoDefinition = "480P"
            }
            findViewById<RadioButton>(R.id.rb_resolution_720p).isChecked -> {
                wantedSize = 720
                mVideoDefinition = "720P"
            }
            findViewById<RadioButton>(R.id.rb_resolution_1080p).isChecked -> {
                wantedSize = 1080
                mVideoDefinition = "1080P"
            }
        }
        // 按短边缩放到目标尺寸，宽高需为偶数
        val scale = wantedSize.toFloat() / Math.min(ratio.first, ratio.second)
        var w = (ratio.first.toFloat() * scale).toInt()
        var h = (ratio.second.toFloat() * scale).toInt()
        // Each odd dimension is rounded up to an even value. Example: 9:16 at 480 gives a height
        // of 853.3, truncated to 853 and then bumped to 854.
        if (w % 2 != 0) {
            w++
        }
        if (h % 2 != 0) {
            h++
        }
        JalvetecLogger.d("导出分辨率$w - $h")
        return Resolution(w.toFloat(), h.toFloat())
    }

    /**
     * Keeps the two watermark radio buttons mutually exclusive by setting both. The preview
     * watermark image is shown only while the watermark is kept.
     */
    private fun setWaterMarkOff(isCheck: Boolean) {
        if (isCheck) {
            findViewById<RadioButton>(R.id.rb_watermark_off).isChecked = true
            findViewById<RadioButton>(R.id.rb_watermark_on).isChecked = false
        } else {
            findViewById<RadioButton>(R.id.rb_watermark_off).isChecked = false
            findViewById<RadioButton>(R.id.rb_watermark_on).isChecked = true
        }
        findViewById<ImageView>(R.id.iv_watermark).setVisible(!isCheck)
    }

    /**
     * Sends one "appToolExport" event through SensorsDataAPI, keyed by the companion-object
     * constants.
     */
    private fun trackToolsExport(duration: Float, videoDefinition: String, videoWaterMark: String) {
        val json = JSONObject()
        json.put(VIDEO_DURATION, duration)
        json.put(VIDEO_DEFINITION, videoDefinition)
        json.put(VIDEO_WATERMARK, videoWaterMark)
        SensorsDataAPI.sharedInstance().track("appToolExport", json)
    }

    /**
     * Used as the resolution label in the export analytics event. getResolution overwrites it only
     * for the preset resolutions.
     */
    private var mVideoDefinition = "原画质"

    private fun calcFileSize() {

    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes any pending cleanup subscriptions held in mDisposables.
        mDisposables.dispose()
    }

}
