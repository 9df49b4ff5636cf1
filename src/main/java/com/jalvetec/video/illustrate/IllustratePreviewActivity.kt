/*
 * Runs a landscape camera preview that overlays illustrated scenes, and records it to a video that
 * can then be deleted, saved to the gallery, turned into subtitles or synced to the cloud. Two
 * view models drive it: the setting view model's LiveData values (lens, preview mode, beauty,
 * filter, watermark, virtual background, volume, remote control) are observed and pushed into the
 * preview layout, and the operate view model supplies scene thumbnails, delete results and saved
 * video entities. Recording starts with a resolution dialog, then a countdown, then the record
 * view and the shared RecordManger. The recorder's end hook opens the finish dialog. Headset,
 * Bluetooth media buttons and rx bus codes share one set of play, pause, next and previous
 * handlers, all gated by the remote-control switch. Settings are written to shared preferences as
 * JSON on every pause. Several top-level helper classes hold this activity and reach back into its
 * internal members.
 */
package com.jalvetec.video.illustrate

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.session.MediaSession
import android.os.Build
import android.os.CountDownTimer
import android.os.Parcelable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.appcompat.app.AlertDialog
import androidx.core.widget.PopupWindowCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.gyf.immersionbar.ktx.hideStatusBar
import com.jalvetec.business.data.VideoEditEntity
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.data.dao.VIPMgr
import com.jalvetec.framework.utils.AppUtils
import com.jalvetec.framework.utils.NetworkUtils
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.toastS
import com.jalvetec.framework.utils.file.notifyGallery
import com.jalvetec.laihuabase.base.ActivityConfig
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.executor.ExecutorServiceManager
import com.jalvetec.laihuabase.extension.dp2px
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.illustrate.IllustrateMgr
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr
import com.jalvetec.laihuabase.illustrate.manger.RecordManger
import com.jalvetec.laihuabase.model.illustrate.IllustrateScene
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.laihuabase.rxbus2.event.RxbusSoomCommonEvent
import com.jalvetec.laihuabase.statics.StatisHelper
import com.jalvetec.laihuabase.utils.saveVideoToGalleryAndroidQ
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.video.R
import com.jalvetec.video.account.LoginActivity
import com.jalvetec.video.illustrate.adapter.IllustrateViewAdapter
import com.jalvetec.video.illustrate.bean.IllustratePreviewSettingBean
import com.jalvetec.video.illustrate.bluetooth.MediaButtonBroadcastReceiver
import com.jalvetec.video.illustrate.vm.IllustrateOperateViewModel
import com.jalvetec.video.illustrate.vm.IllustrateSettingViewModel
import com.jalvetec.video.illustrate.widget.AnimationDraftPlayView
import com.jalvetec.video.illustrate.widget.IllustrateRecordView
import com.jalvetec.video.illustrate.widget.IllustrateViewModePopupWindow
import com.jalvetec.video.illustrate.widget.PaintFunctionLayout
import com.jalvetec.video.illustrate.widget.RecordFinishDialog
import com.jalvetec.video.illustrate.widget.RecordFinishStep2Dialog
import com.jalvetec.video.subtitle.SubtitleMainActivity
import com.jalvetec.video.subtitle.VIEW_FROM_CREATIVE
import com.jalvetec.video.template.TemplateFactory
import com.jalvetec.business.data.VideoData
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.Sound
import com.jalvetec.laihuabase.render.util.detachVideo
import com.jalvetec.laihuabase.utils.getAudioPath
import com.jalvetec.video.illustrate.widget.RecordSettingFragment
import com.jalvetec.video.illustrate.widget.ResolutionSelectDialog
import com.jalvetec.video.illustrate.widget.SynCloudDialog
import com.jalvetec.video.service.FileBlockUploadService
import com.jalvetec.video.vip.VipCenterActivity
import com.jalvetec.video.vm.Injection
import com.jalvetec.xlog.JalvetecLogger
import com.linx.mediakit.VideoDemuxer
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.activity_illustrate_previews.*

class IllustratePreviewActivity : BaseVMActivity<IllustrateSettingViewModel>(), View.OnClickListener {

    companion object {
        //设置面板 碎片标签
        private const val SETTING_FRAGMENT = "setting_fragment"
        /**
         * Not read anywhere in this class.
         */
        private const val KEY_DOWN_TIME_INTERVAL = 300

        const val ILLUSTRATE_TYPE = 1
        //从动画草稿列表进入预览页面
        const val ANIMATION_DRAFT_TYPE = 2
    }

    // Read once, on first use, from the launching intent; a missing extra counts as
    // ILLUSTRATE_TYPE, so only an explicit ANIMATION_DRAFT_TYPE turns on the draft play controls.
    private val mIntoType: Int by lazy { intent.getIntExtra("KEY_INTO_TYPE", ILLUSTRATE_TYPE) }

    // Any orientation asked for, from any caller, is replaced by landscape, so the screen stays
    // landscape whatever is passed in.
    override fun setRequestedOrientation(requestedOrientation: Int) {
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
    }

    // The activity handles this change itself; the posted runnable only runs while recreation is
    // still allowed and the new configuration is landscape.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Once forbidRecreate has cleared the flag, no later configuration change posts the
        // runnable.
        if(!mIsRecreateSelf) return
        if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){
            // Posting to the decor view defers the runnable until after the current layout pass.
            window.decorView.post(OnConfigurationChangedRunnable(this@IllustratePreviewActivity))
        }
    }

    // The user leaving the app through the home key or a similar action clears the recreation
    // flag.
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        forbidRecreate()
    }

    private fun forbidRecreate(){
        mIsRecreateSelf = false
    }

    // An rx bus event of type 1 clears the recreation flag the same way leaving the app does;
    // other types are ignored.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun setDefaultLesson(event: RxbusSoomCommonEvent) {
        when (event.type) {
            1 -> forbidRecreate()
        }
    }

    override fun getLayoutResId(): Int = R.layout.activity_illustrate_previews

    // Keeps the screen on, hides the status bar, leaves orientation unlocked from portrait and
    // subscribes the activity to the rx bus, so the @Subscribe methods below receive events.
    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.keepScreenOn = true
        activityConfig.isUseStatusBar = false
        activityConfig.isPortraitScreenOrientation = false
        activityConfig.isApplyRxBus = true
        ImmersionBar.with(this).apply {
            this@IllustratePreviewActivity.hideStatusBar()
            init()
        }
    }

    override fun initData() {

    }

    // The factory comes from Injection, so the setting view model survives configuration changes
    // together with this activity.
    override fun initVM(): IllustrateSettingViewModel {
        return ViewModelProvider(this, Injection.provideViewModelFactory())
                .get(IllustrateSettingViewModel::class.java)
    }

    // Sets mIllustrateOperateViewModel and, through initRcv, mAdapter; both are lateinit, so
    // initObserve and the click handlers throw if they run before this method.
    override fun initView() {
        // Same factory as initVM, but a separate view model for scene bitmaps, deletion and saved
        // entities.
        mIllustrateOperateViewModel = ViewModelProvider(this, Injection.provideViewModelFactory())
                .get(IllustrateOperateViewModel::class.java)

        // A recreated activity already has the fragment restored by the fragment manager under
        // this tag; adding it only when absent avoids a second settings panel.
        if (supportFragmentManager.findFragmentByTag(SETTING_FRAGMENT) == null) {
            supportFragmentManager.beginTransaction().apply {
                add(R.id.flRecordSetting, RecordSettingFragment(), SETTING_FRAGMENT)
            }.commit()
        }

        //预览模型相关
        initPreviews()
        // With no argument, shows every control (View.VISIBLE).
        operationMode()

        //倒计时中涉及控件组
        groupCountDown.referencedIds = intArrayOf(
                R.id.tvCountDownTips,
                R.id.tvFreeLimit,
                R.id.tvFreeLimitTips
        )

        ivBack.setOnClickListener(this)
        ivPreviewMode.setOnClickListener(this)
        ivBeautySwitch.setOnClickListener(this)
        ivSetting.setOnClickListener(this)
        tvRecordVideo.setOnClickListener(this)
        ivPaint.setOnClickListener(this)
        paintFunctionLayout.setOnPaintClickListener { paintFunction(it) }
        // The record view reports its own start, resume, pause and stop; each callback is
        // translated into recorder and preview layout calls here.
        recordView.setOnRecordListener(object : IllustrateRecordView.RecordListener {
            override fun onStart() {
                ivBack.visibility = View.GONE
                // The encoder is handed the shared recorder, whose time updates and end hook were
                // wired in initPreviews.
                illustrate_previews_layout.startEncoder(mRecorderManger)
            }

            override fun onResume() {
                // Resuming goes through the same countdown as a first start; when it ends,
                // recordVideo sees the recorder is running and resumes it instead of starting
                // again.
                startRecordCountDown()
            }

            override fun onPause() {
                mRecorderManger.pause()
                // handleAnimPlay(true) is also what the draft player's pause uses, so pausing a
                // recording pauses the animation too.
                illustrate_previews_layout.handleAnimPlay(true)
            }

            override fun onStop() {
                ivBack.visibility = View.VISIBLE
                recordView.visibility = View.GONE
                tvRecordVideo.visibility = View.VISIBLE
                if(pvAnimDraft.visibility == View.VISIBLE){
                    pvAnimDraft.showViewInRight()
                }
                illustrate_previews_layout.handleAnimPlay(true)
                pvAnimDraft.showViewInRight()
                // Finishing the recorder leads to its onEnd hook, EndCallback, which opens the
                // finish dialog.
                mRecorderManger.done()
            }
        })

        initRcv()
        initAnimation()
        initAnimationDraftPlay()

        // Setting bean 1 is the same bean the watermark observers in initObserve write to; pushing
        // its stored position into the LiveData makes the position observer apply it to the
        // preview.
        val settingBean =  IllustrateMgr.getSettingBean(1)
        mViewModel.mWatermarkPositionObserver.value = settingBean.waterMarkPos
    }

    // Wires the recorder's time and resume hooks, the preview's tap and swipe gestures and the
    // surface-ready callback.
    private fun initPreviews() {
        illustrate_previews_layout.setViewTag(1)
        // The subscription is held by the view model's disposables rather than this activity.
        mViewModel.addDisposable(mRecorderManger.onTimeUpdate().schedule().subscribe(Consumer {
            // Worked case: with a limit of 300, an update of 300 while running stops the
            // recording; the time is still shown for that update.
            if (it >= mRecordLimitTime && mRecorderManger.isRunning()) {
                //录制时长 达到 限制后 停止录制
                recordView.stopRecord()
            }
            recordView.setRecordTime(it)
        }))
        // Called by the recorder after resume, so the record view only leaves its paused state
        // once recording really continues.
        mRecorderManger.onResume = {
            recordView.resumeRecord()
        }
        mRecorderManger.onEnd = EndCallback(this)
        // A tap on the preview swaps between all controls shown and only the paint button shown,
        // judged by whether the settings button is visible now.
        illustrate_previews_layout.bindSettingShowCallback {
            if (ivSetting.visibility == View.VISIBLE) {
                operationMode(View.GONE)
                ivPaint.visibility = View.VISIBLE
            } else {
                ivPaint.visibility = View.GONE
                operationMode(View.VISIBLE)
            }
        }
        // A swipe left moves the scene list to the previous item and any other swipe to the next.
        illustrate_previews_layout.bindSwipeCallback { swipLeft ->
            if (swipLeft) {
                mAdapter.previous()
            } else {
                mAdapter.next()
            }
        }
        // The callback holds this activity; on the first surface it only clears mIsFirstStart, and
        // on later surfaces it reloads the watermark.
        illustrate_previews_layout.setOnSurfaceReadyCallback(SurfaceReadyCallback(this@IllustratePreviewActivity))
    }

    // Connects each LiveData to the preview layout; all observers are bound to this activity's
    // lifecycle.
    override fun initObserve() {
        mViewModel.mUiState.observe(this, Observer {
            if (it.showLoading) {
                val msg = it.msg
                // A message in the state picks the loading dialog with text; otherwise the plain
                // one is shown.
                if (msg != null) showLoadingDialog(msg) else showLoadingDialog()
            } else {
                dismissLoadingDialog()
                dismissProgressDialog()
            }
            it.showError?.let { msg -> ToastUtils.show(msg) }
        })

        mViewModel.mCloseSettingViewObserver.observe(this, Observer {
            changeRecordSettingVisibility()
        })

        // A null settings bean is ignored; otherwise the stored paint colour, alpha and size
        // preset the paint panel.
        mViewModel.mIllustratePreviewSettingObserver.observe(this, Observer {
            it?.let { bean ->
                paintFunctionLayout.setInitPaintSetting(bean.paintColorIndex, bean.paintAlphaIndex, bean.paintSize)
            }
        })

        //数据变化 切换摄像头
        mViewModel.mLensObserver.observe(this, Observer {
            illustrate_previews_layout.switchCamera(it)
        })

        mViewModel.mPreviewModeObserver.observe(this, Observer {
            // Mode 4 is the only mode without the camera; every other mode keeps it on.
            val enableCamera = it != 4
            // The lens-status LiveData is set the first time and afterwards only when the camera
            // flag really changes, since each new value rebuilds every scene bitmap. Example: mode
            // 1 to 2 keeps true and writes nothing; mode 2 to 4 writes false.
            if (mViewModel.mOpenLensStatusChangeObserver.value == null) {
                mViewModel.mOpenLensStatusChangeObserver.value = enableCamera
            } else {
                if (mViewModel.mOpenLensStatusChangeObserver.value != enableCamera) {
                    mViewModel.mOpenLensStatusChangeObserver.value = enableCamera
                }
            }
            // Modes are numbered from 1, so the icon list is indexed by mode minus one.
            ivPreviewMode.setImageResource(getPreviewModeImgRes(it))
            illustrate_previews_layout.setFillType(it, true)
        })


        mViewModel.mOpenLensStatusChangeObserver.observe(this, Observer {
            // Thumbnails are built at 90 by 50 dp for the current camera flag; the last argument
            // tells the view model the list is still empty.
            mIllustrateOperateViewModel.requestCreateAllSceneBitmap(this@IllustratePreviewActivity, dp2px(90f), dp2px(50f), it, mAdapter.itemCount == 0)
            illustrate_previews_layout.enableCamera(it)
        })

        // The toggle alone sets matting here, while VirtualBgUrlObserver turns it off again when
        // no background URL is chosen.
        mViewModel.mIsVirtualBg.observe(this, Observer {
            illustrate_previews_layout.setMattingEnable(it)
        })

        mViewModel.mVirtualBgUrl.observe(this, VirtualBgUrlObserver(mViewModel, this))

        mViewModel.mBeautyOpenObserver.observe(this, Observer {
            ivBeautySwitch.isSelected = it
            illustrate_previews_layout.setBeautifyEnable(it)
        })

        mViewModel.mWebGlowObserver.observe(this, Observer {
            // Each of the four beauty observers passes its own fixed key together with the new
            // value to updateBeautify.
            illustrate_previews_layout.updateBeautify(65792, it)
        })

        mViewModel.mBeautyWhiteObserver.observe(this, Observer {
            illustrate_previews_layout.updateBeautify(66048, it)
        })

        mViewModel.mBigEyeObserver.observe(this, Observer {
            illustrate_previews_layout.updateBeautify(131584, it)
        })

        mViewModel.mFaceLiftObserver.observe(this, Observer {
            illustrate_previews_layout.updateBeautify(131328, it)
        })

        mViewModel.mFilterOpenObserver.observe(this, FilterOpenObserver(mViewModel, this))

        mViewModel.mFilterTypeObserver.observe(this, Observer {
            illustrate_previews_layout.setFilterResource(it)
        })

        mViewModel.mWatermarkUrlObserver.observe(this, WatermarkUrlObserver(mViewModel, this))

        //水印相关
        mViewModel.mNetUrlLocalPath.observe(this, Observer {
            // The second member is the downloaded local path; a null path leaves the watermark
            // unchanged.
            it.second?.let { path ->
                IllustrateMgr.getSettingBean(1).waterMarkUrl = path
                // The watermark is reloaded asynchronously; errors are only printed.
                illustrate_previews_layout.updateWatermark()
                        .schedule()
                        .subscribe({}, { it.printStackTrace() })
            }
        })
        // Alpha and position are written both to setting bean 1 and to the live preview, so the
        // bean stays current for later watermark reloads.
        mViewModel.mWatermarkAlphaObserver.observe(this, Observer {
            IllustrateMgr.getSettingBean(1).waterMarkAlpha = it
            illustrate_previews_layout.setWatermarkAlpha(it)
        })
        mViewModel.mWatermarkPositionObserver.observe(this, Observer {
            IllustrateMgr.getSettingBean(1).waterMarkPos = it
            illustrate_previews_layout.setWatermarkPos(it)
        })

        //蓝牙遥控开关
        mViewModel.mBluetoothControlOpenObserver.observe(this, Observer {
            // Turning the switch on claims media buttons at once; turning it off releases the
            // session, the player and audio focus.
            if (it) {
                requestMediaButtonEvent()
            } else {
                releaseMediaButtonEvent()
            }
        })

        mViewModel.mVideoVolumeObserver.observe(this, Observer {
            IllustrateMgr.videoVolume = it
            illustrate_previews_layout.setVideoVolume(it)
        })

        //内存分析
        mViewModel.mSDCardMemoryObserver.observe(this, Observer {
            // Worked ranges: 20 and 30 take the first branch, since a when takes the first match;
            // 80 takes the second; anything above 100, or a negative value, changes nothing and
            // the query keeps running.
            it.second.let { avail ->
                when {
                    // A running recording is stopped; otherwise only a warning is shown.
                    avail in 0..30 -> {
                        //内存严重不足 停止内存查询
                        mViewModel.requestCancelSDCardMemory()
                        //是否正在录制？
                        if (mRecorderManger.isRunning()) {
                            recordView.stopRecord()
                            ToastUtils.show("手机内存不足，已经帮您停止录制")
                        } else {
                            ToastUtils.show("手机内存不足，无法进行录制")
                        }
                    }
                    // Only warnings here; a running recording continues.
                    30 <= avail && 100 >= avail -> {
                        //内存即将不足 停止内存查询
                        mViewModel.requestCancelSDCardMemory()
                        //是否正在录制？
                        if (mRecorderManger.isRunning()) {
                            ToastUtils.show("手机内存即将不足，请停止停止录制")
                        } else {
                            ToastUtils.show("手机内存不足，只能录制较短时长")
                        }
                    }
                }
            }
        })

        // Unlike the setting view model's state, a message in this state is never shown in the
        // loading dialog.
        mIllustrateOperateViewModel.mUiState.observe(this, Observer {
            if (it.showLoading) {
                showLoadingDialog()
            } else {
                dismissLoadingDialog()
                dismissProgressDialog()
            }
            it.showError?.let { msg -> ToastUtils.show(msg) }
        })
        mIllustrateOperateViewModel.mIllustrateRecordVideoEntityObserver.observe(this, RecordVideoEntityObserver(this))
        //文件删除
        mIllustrateOperateViewModel.mFileDeleteObserver.observe(this, FileDeleteObserver)

        //合成位图生成
        mIllustrateOperateViewModel.mIllustrateSceneListObserver.observe(this, Observer {
            // The whole list is replaced and redrawn on every new scene list.
            mAdapter.clearData()
            mAdapter.addData(it)
            mAdapter.notifyDataSetChanged()
        })
    }

    // Sets up the horizontal scene strip; clicks and the swipe and media-button handlers move
    // through it via mAdapter.
    private fun initRcv() {
        // viewPretty becomes the saved strip position on every click; the preview only jumps to
        // originIndex when realDrawBitmap is true.
        val mItemClickCallback = { scene: IllustrateScene, viewPretty: Int, originIndex: Int, realDrawBitmap: Boolean ->
            mCurrentPosition = viewPretty
            if (realDrawBitmap) {
                illustrate_previews_layout.changeIndex(originIndex, mCurrentPosition)
            }
        }
        mAdapter = IllustrateViewAdapter(this, mItemClickCallback)

        // The cast assumes the default animator is a SimpleItemAnimator; turning off change
        // animations keeps changed items from cross-fading when redrawn.
        val itemAnimator = rcv.itemAnimator
        (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        rcv.layoutManager = LinearLayoutManager(this@IllustratePreviewActivity, RecyclerView.HORIZONTAL, false)
        rcv.adapter = mAdapter
    }

    // Only pages opened from the animation draft list show the draft player; for the illustrate
    // type it stays as laid out.
    private fun initAnimationDraftPlay(){
        //初始化 动画草稿预览播放控制器
        if(mIntoType == ANIMATION_DRAFT_TYPE){
            pvAnimDraft.visibility = View.VISIBLE
            pvAnimDraft.showViewInRight()
            IllustrateMgr.templateModel?.let {
                // The end time is the first scene's duration times 1000, so 2.5 becomes 2500; no
                // scenes, or no template, gives 0 or leaves the time unset.
                pvAnimDraft.setTime(0,  if(it.scenes.isNotEmpty()) (it.scenes[0].duration * 1000).toInt() else 0)
            }
            pvAnimDraft.setOnPlayListener(object : AnimationDraftPlayView.PlayListener{
                override fun onStart() {
                    illustrate_previews_layout.handleAnimPlay(false)
                }

                override fun onPause() {
                    illustrate_previews_layout.handleAnimPlay(true)
                }

                override fun onStop() {
                    illustrate_previews_layout.stopAnimPlay()
                }

            })
        }
    }

    //调整页面播放/录制区域
    private fun operationMode(type: Int = View.VISIBLE) {
        // The top controls and the scene strip follow type directly.
        ivPreviewMode.visibility = type
        ivBeautySwitch.visibility = type
        ivSetting.visibility = type
        rcv.visibility = type
        // The record button stays hidden for as long as the record view is on screen, whatever
        // type is.
        val showOperate = if (recordView.visibility == View.VISIBLE) View.GONE else type
        tvRecordVideo.visibility = showOperate
        //录制按钮
        if (recordView.visibility == View.VISIBLE) {
            // The record view's buttons and the draft player's position follow the strip: strip
            // shown puts the player on the right, strip hidden centres it.
            if (rcv.visibility == View.VISIBLE) {
                recordView.showOperationBtn()
            } else {
                recordView.hideOperationBtn()
            }
        }
        if (pvAnimDraft.visibility == View.VISIBLE) {
            if (rcv.visibility == View.VISIBLE) {
                pvAnimDraft.showViewInRight()
            } else {
                pvAnimDraft.showViewInCenter()
            }
        }
    }

    // Set when recording first starts and never cleared in this class.
    private var isRecording = false
    private fun recordVideo() {
        isRecording = true
        recordView.setVisibility(View.VISIBLE)
        //录制按钮
        recordView.showOperationBtn()
        // The first pass starts the record view; after a pause the recorder is running, so it is
        // resumed and its onResume hook resumes the record view.
        if (!mRecorderManger.isRunning()) {
            recordView.startRecord()
        } else {
            mRecorderManger.resume()
        }
    }

    // Only the close action is handled; other paint actions do nothing here.
    private fun paintFunction(functionType: Int) {
        when (functionType) {
            PaintFunctionLayout.PAINT_FUNCTION_TYPE_CLOSE -> changePaintFunctionVisibility()
        }
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.ivBack-> finish()
            R.id.ivPreviewMode-> {
                // The popup starts from the current preview mode, which must be set, and its
                // choice is written back to the LiveData, triggering the preview-mode observer.
                val window = IllustrateViewModePopupWindow(this, mViewModel.mPreviewModeObserver.value!!) {
                    mViewModel.mPreviewModeObserver.value = it
                }
                val popupHeight = window.height
                // Pulls the popup up so its centre lines up with the button's centre: with a popup
                // height of 200 and a button height of 60, offsetY is -130.
                val offsetY = -(popupHeight + ivPreviewMode.height) / 2
                PopupWindowCompat.showAsDropDown(window, ivPreviewMode, dp2px(58f),
                        offsetY, Gravity.START)
            }
            R.id.ivBeautySwitch-> {
                // Beauty is a video-VIP feature: VIP users toggle it; others are sent to login
                // when logged out, or to the VIP centre when logged in.
                if (VIPMgr.instance.isVideoVip(AccountUtils.userId)) {
                    // A null beauty value is left unchanged.
                    mViewModel.mBeautyOpenObserver.let {
                        it.value?.let { isOpen ->
                            it.value = !isOpen
                        }
                    }
                } else {
                    if (!AccountUtils.hasLogined()) {
                        toastS(R.string.vip_function_please_login)
                        startActivity(Intent(this, LoginActivity::class.java).putExtras(bundleOf("source" to "演示预览美颜开关")))
                    } else {
                        startActivity(Intent(this, VipCenterActivity::class.java).putExtras(bundleOf("source" to "演示预览美颜开关")))
                    }
                }
            }
            R.id.ivSetting-> changeRecordSettingVisibility()
            R.id.tvRecordVideo-> {
                // The storage check starts before the resolution is picked, so a low-space warning
                // can appear while the dialog is open.
                mViewModel.requestSDCardMemory()
                // Recording only begins after a resolution is chosen: the value is stored, applied
                // to the recorder and the countdown starts.
                ResolutionSelectDialog(this) {
                    mViewModel.mVideoRecordResolution.value = it
                    mRecorderManger.setResolutionSize(it)
                    startRecordCountDown()
                }.show()
            }
            R.id.ivPaint -> {
                StatisHelper.trackEvent("paintBrush")
                changePaintFunctionVisibility()
            }
        }
        // Every click is reported to the analytics helper, including ids not handled above.
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }


    // Opening hides the back button and the controls at once; closing only starts the slide-out,
    // whose end listener hides the panel and restores the controls.
    private fun changeRecordSettingVisibility() {
        if (flRecordSetting.visibility != View.VISIBLE) {
            ivBack.visibility = View.GONE
            operationMode(View.GONE)
            if(pvAnimDraft.visibility == View.VISIBLE) {
                pvAnimDraft.changeOperateEnable(false)
            }
            flRecordSetting.visibility = View.VISIBLE
            flRecordSetting.startAnimation(mAnimVisibleLeft)
        } else {
            flRecordSetting.startAnimation(mAnimGoneLeft)
            // The back button stays hidden while a recording is running.
            ivBack.visibility = if (mRecorderManger.isRunning()) View.GONE else View.VISIBLE
        }
    }

    // Opening also pauses the video with the same call illustratePause uses; closing lets the
    // slide-out's end listener hide the panel.
    private fun changePaintFunctionVisibility() {
        if (paintFunctionLayout.visibility != View.VISIBLE) {
            ivBack.visibility = View.GONE
            if (pvAnimDraft.visibility == View.VISIBLE) {
                pvAnimDraft.changeOperateEnable(false)
            }
            paintFunctionLayout.visibility = View.VISIBLE
            paintFunctionLayout.startAnimation(mAnimVisibleTop)
            illustrate_previews_layout.handleVideo(true)
        } else {
            paintFunctionLayout.startAnimation(mAnimGoneTop)
            ivBack.visibility = View.VISIBLE
        }
    }

    /**
     * 3秒倒计时
     */
    private var mRecordCountDown = 3
    // Runs for 3 seconds with 1-second ticks; when it finishes, recording starts through
    // recordVideo.
    private val mRecordCountDownTimer: CountDownTimer = object : CountDownTimer(1000 * 3, 1000) {
        override fun onTick(l: Long) {
            // Each tick shows the current number and then lowers it.
            tvCountDownNum.text = mRecordCountDown.toString()
            mRecordCountDown--
        }

        override fun onFinish() {
            // Reset to 3 so the next countdown, such as after a pause, starts from 3 again.
            mRecordCountDown = 3
            tvCountDownNum.text = mRecordCountDown.toString()
            groupCountDown.visibility = View.GONE
            recordView.visibility = View.VISIBLE
            recordVideo()
        }
    }

    // Hides the back, record and record-view controls while the countdown group is shown.
    private fun startRecordCountDown() {
        ivBack.visibility = View.GONE
        tvRecordVideo.visibility = View.GONE
        recordView.visibility = View.GONE
        groupCountDown.visibility = View.VISIBLE

        // Shows the starting number before the first tick.
        tvCountDownNum.text = mRecordCountDown.toString()
        mRecordCountDownTimer.start()
    }

    /**
     * 动画
     */
    private lateinit var mAnimGoneTop: Animation
    // Set in initAnimation; used only by the paint panel.
    private lateinit var mAnimVisibleTop: Animation

    // The left pair slides the settings panel in and out.
    private lateinit var mAnimGoneLeft: Animation
    private lateinit var mAnimVisibleLeft: Animation

    //初始化动画
    private fun initAnimation() {
        mAnimVisibleTop = AnimationUtils.loadAnimation(this, R.anim.anim_top_in)
        mAnimGoneTop = AnimationUtils.loadAnimation(this, R.anim.anim_top_out)
        mAnimVisibleTop.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                // The paint button disappears as soon as the panel starts sliding in.
                ivPaint.visibility = View.GONE
            }

            override fun onAnimationEnd(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        mAnimGoneTop.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            // Only after the slide-out ends is the panel removed and the paint button and the
            // draft controls restored.
            override fun onAnimationEnd(animation: Animation) {
                ivPaint.visibility = View.VISIBLE
                paintFunctionLayout.visibility = View.GONE
                if(pvAnimDraft.visibility == View.VISIBLE){
                    pvAnimDraft.changeOperateEnable(true)
                }
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })

        mAnimVisibleLeft = AnimationUtils.loadAnimation(this, R.anim.anim_left_in)
        mAnimGoneLeft = AnimationUtils.loadAnimation(this, R.anim.anim_left_out)

        mAnimVisibleLeft.setAnimationListener(LeftInAnimationListener())
        mAnimGoneLeft.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            // Hides the panel and restores the controls only after the slide-out ends, so they do
            // not reappear while the panel is still leaving.
            override fun onAnimationEnd(animation: Animation) {
                flRecordSetting.visibility = View.GONE
                operationMode(View.VISIBLE)
                if(pvAnimDraft.visibility == View.VISIBLE){
                    pvAnimDraft.changeOperateEnable(true)
                }
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
    }

    // Stops the preview and animation, resets the shared animation time and index to 0, releases
    // the record view, cancels the recorder and both timers, and frees the template model only
    // when it came from the app's own template.
    override fun onDestroy() {
        super.onDestroy()
        illustrate_previews_layout.stopAnimation()
        illustrate_previews_layout.onDestroy()
        // IllustrateMgr outlives this activity, so the animation position is reset for the next
        // page that uses it.
        IllustrateMgr.mAnimCurrTime = 0
        IllustrateMgr.mAnimCurrIndex = 0
        if(recordView !=null) recordView.onRelease()
        mRecorderManger.cancel()
        mCountDownTimer.cancel()
        mRecordCountDownTimer.cancel()

        //销毁模型管理类  在页面结束时 释放模型
        if (IllustrateMgr.isUseFromJalvetecTemplate()) {
            IllustrateModelMgr.release()
            IllustrateMgr.releaseTemplate()
        }
    }

    // Only a change to the display the preview is on passes its new rotation to the preview.
    override fun onViewDisplayChanged(displayId: Int) {
        if (illustrate_previews_layout.display.displayId == displayId) {
            val rotation = illustrate_previews_layout.display.rotation
            illustrate_previews_layout.onScreenRotate(rotation)
        }
    }

    // The preview runs from onStart to onStop, so it keeps running while another window only
    // partly covers the activity.
    override fun onStart() {
        super.onStart()
        illustrate_previews_layout.onResume()
    }

    override fun onResume() {
        super.onResume()
        //账号信息 影响录制最大时长
        val userInfo = AccountMgr.getAccountInfo()
        // With no account info, the previous limit stays, starting at 20.
        userInfo?.let {
            val recordLimitTime = it.soomVideoRecording
            // The limit is never below 300: an account value of 120 becomes 300, while 600 stays
            // 600.
            mRecordLimitTime = if(recordLimitTime < 300) 300 else recordLimitTime
        }

        //蓝牙遥控事件
        mViewModel.mBluetoothControlOpenObserver.value?.let {
            if (it) {
                requestMediaButtonEvent()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        illustrate_previews_layout.onPause()
    }

    override fun onPause() {
        super.onPause()
        // Pausing goes through the record view so its state and the recorder stay in step.
        if (mRecorderManger.isRunning()) {
            recordView.pauseRecord()
        }

        if(pvAnimDraft.visibility == View.VISIBLE){
            pvAnimDraft.pausePlay()
        }

        // Every value read with !! in saveSettingParams must already be set, or this pause throws.
        saveSettingParams()
        releaseMediaButtonEvent()
    }

    private var mVideoDuration = 0L
    // Called on the UI thread by EndCallback with the recorder's output path; the dialog's delete
    // choice goes to the view model and its save choice to saveVideo.
    fun recordFinish(path: String) {
        mVideoDuration = VideoDemuxer.getVideoDurationMs(path)
        RecordFinishDialog(this, path, mVideoDuration) { actionType: Int, _path: String ->
            when (actionType) {
                RecordFinishDialog.RECORD_FINISH_DELETE -> {
                    mIllustrateOperateViewModel.requestDeleteFile(_path)
                }
                RecordFinishDialog.RECORD_FINISH_SAVE -> saveVideo(_path)
            }
        }.show()
    }

    private fun saveVideo(path: String) {
        // The name suffix is in whole seconds, so 1234567890123 ms becomes JalveTecVideo1234567890.
        // Saves made within the same second get the same name.
        saveVideoToGalleryAndroidQ(path, "JalveTecVideo${System.currentTimeMillis().div(1000)}", this@IllustratePreviewActivity, {
            ToastUtils.show(R.string.save_video_success)
            this.notifyGallery(it.first)
            // The saved entry keeps the first scene's bitmap when there is one, and the original
            // path.
            mIllustrateOperateViewModel.requestSaveDbVideo(it.second, mAdapter.getFirstData()?.localJudgeBean?.bitmap, path)
        }, IllustratePreviewActivitySaveVideoErrorHandler)
    }

    /**
     * 语音生字幕
     */
    internal val REQUEST_SUBTITLE_MAIN = 305
    // Requires login; otherwise it opens the login page and returns. The loading dialog shown here
    // is dismissed by the runnable on every outcome.
    internal fun goVoiceXSubtitle(bean: VideoEditEntity) {
        if (!AccountUtils.hasLogined()) {
            toastS("需要云端转换，请先登录")
            startActivity(Intent(this, LoginActivity::class.java).putExtras(bundleOf("source" to "演示录制完成 - 同步到云端")))
            return
        }
        showLoadingDialog()
        ExecutorServiceManager.newInstance().commonExecutor.execute(GoVoiceXSubtitleRunnable(this@IllustratePreviewActivity, bean))
    }

    // Requires login. While the upload service runs, only a toast is shown; off Wi-Fi the user
    // confirms first; on Wi-Fi the sync dialog opens at once.
    internal fun synVideoToCloud(bean: VideoEditEntity) {
        if (!AccountUtils.hasLogined()) {
            toastS("需要同步云端，请先登录")
            startActivity(Intent(this, LoginActivity::class.java).putExtras(bundleOf("source" to "演示录制完成 - 同步到云端")))
            return
        }
        if (!AppUtils.isServiceRunning(this, FileBlockUploadService::class.java.name)) {
            if (!NetworkUtils.isWifiConnected()) {
                AlertDialog.Builder(this@IllustratePreviewActivity)
                        .setTitle(getS(R.string.tips))
                        .setMessage(getS(R.string.suggest_start_translate_in_wifi))
                        .setPositiveButton(getS(R.string.confirm)) { dialog, which ->
                            startSyn(bean)
                            SensorsDataAutoTrackHelper.trackDialog(dialog, which)
                        }
                        .setNegativeButton(getS(R.string.cancel), null).show()
            } else {
                startSyn(bean)
            }
        } else {
            ToastUtils.show("请稍后，已有视频正在同步云端")
        }
    }

    // The dialog's private choice becomes 1, public 0, for the upload service.
    private fun startSyn(bean: VideoEditEntity) {
        SynCloudDialog(this) { isPrivate ->
            FileBlockUploadService.startFileUploadService(this@IllustratePreviewActivity, bean.save_path,
                    bean.id, 1, if (isPrivate) 1 else 0, bean.thumb_path, bean.title)
        }.show()
    }

    // Four icons for preview modes 1 to 4; a mode outside that range goes past the list.
    private val previewModeImgResList = arrayListOf(
            R.drawable.ic_preview_mode_1,
            R.drawable.ic_preview_mode_2,
            R.drawable.ic_preview_mode_3,
            R.drawable.ic_preview_mode_4
    )

    // Mode 1 maps to index 0 and mode 4 to index 3.
    private fun getPreviewModeImgRes(previewMode: Int): Int {
        return previewModeImgResList[previewMode - 1]
    }

    //耳机按键事件处理 单击/双击/三连击
    private var mHeadsetHookClickTimes = 0   //单位时间内点击的耳机按钮次数
    // One-second window in which headset presses are counted; when it ends, the count so far is
    // handled.
    private val mCountDownTimer: CountDownTimer = object : CountDownTimer(1000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            JalvetecLogger.d("millisUntilFinished = $millisUntilFinished")
        }

        override fun onFinish() {
            JalvetecLogger.d("onFinish")
            onHeadsetHookControl()
        }
    }

    // Set the first time media buttons are requested; abandoning focus uses the same manager.
    private var mAudioManger: AudioManager? = null
    private var mMediaPlayer: MediaPlayer? = null
    private var mSession: MediaSession? = null

    // Takes audio focus where the platform supports a focus request object, and then sets up the
    // media session.
    @SuppressLint("RestrictedApi")
    private fun requestMediaButtonEvent() {
        val systemService = getSystemService(Context.AUDIO_SERVICE)
        if (systemService != null) {
            mAudioManger = systemService as AudioManager
            mAudioRequest?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mAudioManger?.requestAudioFocus(it)
                }
            }
            setMediaButtonEvent()
        }
    }

    // Safe to call repeatedly: each field is cleared after release, so a second call only finds
    // nulls.
    private fun releaseMediaButtonEvent() {
        mAudioRequest?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mAudioManger?.abandonAudioFocusRequest(it)
            }
        }
        mSession?.release()
        mSession = null
        mMediaPlayer?.pause()
        mMediaPlayer?.release()
        mMediaPlayer = null
    }

    // The first headset press starts the window; the third is handled at once and the window
    // cancelled; one or two presses are handled when the window ends. Other keys pass straight to
    // the superclass.
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (event != null && event.keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            if (mHeadsetHookClickTimes == 0) {
                mHeadsetHookClickTimes++
                mCountDownTimer.start()
            } else {
                mHeadsetHookClickTimes++
                if (mHeadsetHookClickTimes >= 3) {
                    //取消计时器并做处理
                    onHeadsetHookControl()
                    mCountDownTimer.cancel()
                }
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    // 1 press toggles play and pause, 2 go to the next scene, 3 to the previous. The count is
    // reset to 0 in every case, including counts that match no branch.
    private fun onHeadsetHookControl() {
        when (mHeadsetHookClickTimes) {
            1 -> {
                //单击 播放或暂停
                illustrate_previews_layout.videoPlayStatus()?.let {
                    if (it) {
                        illustratePause()
                    } else {
                        illustratePlay()
                    }
                }
            }

            2 -> {
                //双击 后翻页
                illustrateListNext()
            }

            3 -> {
                //三连击 前翻页
                illustrateListPrevious()
            }
        }
        mHeadsetHookClickTimes = 0
    }

    // Also reached from the rx bus with this code; like the other remote handlers it throws if the
    // remote-control value is null and does nothing when it is false.
    @Subscribe(code = 87)
    fun illustrateListNext() {
        //蓝牙遥控开关必须打开 才使用遥控功能
        if (!mViewModel.mBluetoothControlOpenObserver.value!!) return
        mAdapter.next()
    }

    @Subscribe(code = 88)
    fun illustrateListPrevious() {
        //蓝牙遥控开关必须打开 才使用遥控功能
        if (!mViewModel.mBluetoothControlOpenObserver.value!!) return
        mAdapter.previous()
    }

    //播放
    @Subscribe(code = 126)
    fun illustratePlay() {
        //蓝牙遥控开关必须打开 才使用遥控功能
        if (!mViewModel.mBluetoothControlOpenObserver.value!!) return
        illustrate_previews_layout.handleVideo(false)
    }

    //暂停
    @Subscribe(code = 127)
    fun illustratePause() {
        //蓝牙遥控开关必须打开 才使用遥控功能
        if (!mViewModel.mBluetoothControlOpenObserver.value!!) return
        illustrate_previews_layout.handleVideo(true)
    }

    // Back is refused while recording, with a toast asking to stop first.
    override fun onBackPressed() {
        if (!mRecorderManger.isRunning()) {
            super.onBackPressed()
        } else {
            ToastUtils.show("请先停止录制")
        }
    }

    //录屏支持类
    internal val mRecorderManger = RecordManger(false)
    // Compared with the recorder's time updates; onResume raises it to at least 300 when account
    // info exists.
    private var mRecordLimitTime = 20

    //保存当前滑动条列表的坐标
    internal var mCurrentPosition = 0

    //屏幕旋转后是否允许重建自身
    internal var mIsRecreateSelf = true

    //标识当前页面是否是第一次启动
    internal var mIsFirstStart = true


    // Maps preview modes to tracking labels, with any mode other than 1, 3 or 4 reported as the
    // full-screen camera with graphics.
    private fun getPreviewModeTrackString(): String {
        return when (mViewModel.mPreviewModeObserver.value) {
            1 -> "全屏摄像头"
            3 -> "小窗摄像头+图文"
            4 -> "仅图文"
            else -> "全屏摄像头+图文"
        }
    }

    private fun getWatermarkTrackString() {
        val url = mViewModel.mWatermarkUrlObserver.value
        if (!url.isNullOrEmpty()) {
            url == "jalveTecWatermark.jpg"
        }
    }

    // Gathers the live settings and the paint panel's values into one bean and stores it as JSON
    // under a fixed shared-preference key; the virtual background and watermark URLs are the only
    // values read without !!, so they may be null.
    private fun saveSettingParams() {
        val switchLen = mViewModel.mLensObserver.value!!
        val switchMattingCategery = mViewModel.mPreviewModeObserver.value!!
        val isVirtualBg = mViewModel.mIsVirtualBg.value!!            //虚拟背景
        val virtualBg = mViewModel.mVirtualBgUrl.value            //绿幕图片 选中项
        val mVirtualBgIndex = mViewModel.mVirtualBgUrlIndex.value!!   //绿幕图 选中项 背景图中的索引
        val isBeautyOpen = mViewModel.mBeautyOpenObserver.value!!
        //美颜参数设置
        val smoothBlur = mViewModel.mWebGlowObserver.value!!         //磨皮
        val skinWhiting = mViewModel.mBeautyWhiteObserver.value!!    //美白
        val enlargeEye = mViewModel.mBigEyeObserver.value!!            //眼睛
        val faceSmallV = mViewModel.mFaceLiftObserver.value!!          //瘦脸
        val isFitlerOpen = mViewModel.mFilterOpenObserver.value!!
        val curFilter = mViewModel.mFilterTypeObserver.value!!
        val isBluetoothControlOpen = mViewModel.mBluetoothControlOpenObserver.value!!
        val waterMarkUrl = mViewModel.mWatermarkUrlObserver.value
        val waterMarkAlpha = mViewModel.mWatermarkAlphaObserver.value!!
        val waterMarkPos = mViewModel.mWatermarkPositionObserver.value!!
        val videoVolume = mViewModel.mVideoVolumeObserver.value!!
        val paintColorIndex = paintFunctionLayout.colorIndex
        val paintAlphaIndex = paintFunctionLayout.alphaIndex
        val paintSize = paintFunctionLayout.paintSize
        val settingParams = IllustratePreviewSettingBean(switchLen, switchMattingCategery, isVirtualBg, virtualBg, mVirtualBgIndex,
                isBeautyOpen, smoothBlur, skinWhiting, enlargeEye, faceSmallV,
                isFitlerOpen, curFilter, isBluetoothControlOpen, waterMarkUrl, waterMarkAlpha, waterMarkPos, videoVolume,
                paintColorIndex, paintAlphaIndex, paintSize)
        // A new Gson instance is made on each save.
        val settingStr = Gson().toJson(settingParams)
        SPUtils.putString("SP_KEY_ILLUSTRATE_PREVIEW_SETTING", settingStr)
    }

    /**
     * 通过 MediaSession 拦截蓝牙事件
     */
    private fun setMediaButtonEvent() {
        // Any earlier session and player are released first, so calling this again from onResume
        // or from the observer replaces them rather than adding a second pair.
        mSession?.release()
        mMediaPlayer?.release()
        mSession = MediaSession(this, javaClass.name)
        val intent = Intent(Intent.ACTION_MEDIA_BUTTON)
        intent.setClass(this, MediaButtonBroadcastReceiver::class.java)
        // The session's media button intent targets MediaButtonBroadcastReceiver.
        val broadcast = PendingIntent.getBroadcast(this, 0, intent, 0)
        mSession?.setMediaButtonReceiver(broadcast)
        mSession?.setCallback(object : MediaSession.Callback() {
            override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                if (Intent.ACTION_MEDIA_BUTTON == mediaButtonIntent.action) {
                    val event = mediaButtonIntent.getParcelableExtra<Parcelable>(Intent.EXTRA_KEY_EVENT) as KeyEvent
                    // Each button press arrives as down and up; only the down event is acted on,
                    // so one press triggers one action.
                    if (event.action == KeyEvent.ACTION_UP) {
                        return super.onMediaButtonEvent(mediaButtonIntent)
                    }
                    when (event.keyCode) {
                        //下一首
                        KeyEvent.KEYCODE_MEDIA_NEXT -> illustrateListNext()
                        //上一首
                        KeyEvent.KEYCODE_MEDIA_PREVIOUS -> illustrateListPrevious()
                        //播放
                        KeyEvent.KEYCODE_MEDIA_PLAY -> illustratePlay()
                        //暂停
                        KeyEvent.KEYCODE_MEDIA_PAUSE -> illustratePause()
                    }
                }
                return super.onMediaButtonEvent(mediaButtonIntent)
            }
        })
        // The session must be active to receive button events.
        mSession?.isActive = true
        mMediaPlayer = MediaPlayer()
        // The silent asset is only set up on N and above; below that no player is prepared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            assets.openFd("silent.m4a").use { mMediaPlayer?.setDataSource(it) }
            mMediaPlayer?.isLooping = true
            // Playback starts once preparation finishes, and looping keeps the silent track going.
            mMediaPlayer?.setOnPreparedListener { it.start() }
            mMediaPlayer?.prepareAsync()
        }
    }

    // Set in initView; read by initObserve, recordFinish and saveVideo.
    private lateinit var mIllustrateOperateViewModel: IllustrateOperateViewModel
    // Internal so that the helper classes below can reach the scene list.
    internal lateinit var mAdapter: IllustrateViewAdapter

}

/**
 * The recorder has finished writing: the recording is offered to the user on the main thread.
 */
internal class EndCallback(private val activity: IllustratePreviewActivity) : () -> Unit {
    /**
     * The recorder may call this from any thread, so recordFinish is run on the UI thread with the
     * recorder's output path.
     */
    override fun invoke() {
        activity.runOnUiThread {
            activity.recordFinish(activity.mRecorderManger.outputPath)
        }
    }
}

/**
 * The preview's surface is (re)created: the first time only marks the start; after a recreation
 * (rotation) the watermark is loaded into the new surface again.
 */
internal class SurfaceReadyCallback(private val activity: IllustratePreviewActivity) : () -> Unit {
    /**
     * Hops to the UI thread before touching the flag and the preview.
     */
    override fun invoke() {
        activity.runOnUiThread {
            if (activity.mIsFirstStart) {
                activity.mIsFirstStart = false
            } else {
                activity.illustrate_previews_layout.updateWatermark().schedule().subscribe({}, { it.printStackTrace() })
            }
        }
    }
}

/** A chosen virtual background is stored in the settings and drawn behind the person. */
internal class VirtualBgUrlObserver(private val viewModel: IllustrateSettingViewModel,
                                    private val activity: IllustratePreviewActivity) : Observer<String> {
    /**
     * The URL is stored in setting bean 1 whether or not it is empty. Matting stays on only with a
     * URL and the toggle on, so an empty URL turns it off even with the toggle on.
     */
    override fun onChanged(url: String?) {
        IllustrateMgr.getSettingBean(1).virtualBgUrl = url
        activity.illustrate_previews_layout.setMattingEnable(!url.isNullOrEmpty() && viewModel.mIsVirtualBg.value == true)
        activity.illustrate_previews_layout.updateVirtualBackground()
    }
}

/** Turning the filter on applies the filter last chosen. */
internal class FilterOpenObserver(private val viewModel: IllustrateSettingViewModel,
                                  private val activity: IllustratePreviewActivity) : Observer<Boolean> {
    /**
     * A null value counts as off.
     */
    override fun onChanged(open: Boolean?) {
        val isOpen = open == true
        activity.illustrate_previews_layout.setFilterEnable(isOpen)
        val filter = viewModel.mFilterTypeObserver.value
        // With no filter chosen, turning on only enables filtering and sets no filter resource.
        if (isOpen && !filter.isNullOrEmpty()) {
            activity.illustrate_previews_layout.setFilterResource(filter)
        }
    }
}

/**
 * An empty watermark turns it off. A web address is downloaded first (the mNetUrlLocalPath
 * observer then applies the file); a local file or the built-in watermark is applied at once.
 */
internal class WatermarkUrlObserver(private val viewModel: IllustrateSettingViewModel,
                                    private val activity: IllustratePreviewActivity) : Observer<String> {
    /**
     * Any URL starting with http counts as remote; anything else is written to the bean and
     * applied at once.
     */
    override fun onChanged(url: String?) {
        if (url.isNullOrEmpty()) {
            activity.illustrate_previews_layout.setWatermarkEnable(false)
            return
        }
        activity.illustrate_previews_layout.setWatermarkEnable(true)
        if (url.startsWith("http")) {
            // The file name comes from the URL's hash, so the same URL always maps to the same
            // cached file.
            val localPath = StorageConstants.IMAGE_CACHE_PATH + "/watermark_" + url.hashCode() + ".png"
            viewModel.requestVirtualBgNetUrl(url, localPath, 1)
        } else {
            IllustrateMgr.getSettingBean(1).waterMarkUrl = url
            activity.illustrate_previews_layout.updateWatermark().schedule().subscribe({}, { it.printStackTrace() })
        }
    }
}

/** The saved recording: the user picks voice-to-subtitles or sync to the cloud next. */
internal class RecordVideoEntityObserver(private val activity: IllustratePreviewActivity) : Observer<VideoEditEntity> {
    /**
     * A null entity is ignored; the second dialog offers subtitles or cloud sync for the saved
     * path.
     */
    override fun onChanged(bean: VideoEditEntity?) {
        bean ?: return
        RecordFinishStep2Dialog(activity, bean.save_path) { type ->
            when (type) {
                RecordFinishDialog.RECORD_FINISH_VOICE_X_SUBTITLE -> activity.goVoiceXSubtitle(bean)
                RecordFinishDialog.RECORD_FINISH_SYN_CLOUD -> activity.synVideoToCloud(bean)
            }
        }.show()
    }
}

/** Result of deleting a recording. */
internal object FileDeleteObserver : Observer<Boolean> {
    /**
     * A null result counts as failure.
     */
    override fun onChanged(deleted: Boolean?) {
        ToastUtils.show(if (deleted == true) "已删除" else "删除失败")
    }
}

/** The settings panel sliding in needs nothing further; the controls were hidden before it starts. */
internal class LeftInAnimationListener : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationEnd(animation: Animation) {}
    override fun onAnimationRepeat(animation: Animation) {}
}

/**
 * Off the main thread: makes a work from the recording, extracts its sound and opens the
 * voice-to-subtitles screen with it.
 */
internal class GoVoiceXSubtitleRunnable(private val activity: IllustratePreviewActivity,
                                        private val bean: VideoEditEntity) : Runnable {
    /**
     * Runs on the common executor started by goVoiceXSubtitle; each path out ends by dismissing
     * the loading dialog.
     */
    override fun run() {
        val videoPath = bean.save_path
        // Integer division drops the remainder: 65400 becomes 65.
        val duration = (bean.video_duration / 1000).toInt()
        val data = VideoData(null, videoPath, "", "", "", 1, 0, duration,
            null, 0, false, false, 0, 0, 0, null)
        // If no template model can be built from the video, the loading dialog closes with a
        // failure toast and nothing else runs.
        if (!TemplateFactory.createTemplateModel(videoPath, data)) {
            activity.runOnUiThread {
                activity.dismissLoadingDialog()
                ToastUtils.show(R.string.material_add_failure)
            }
            return
        }
        // The sound is extracted next to the video, added as a common sound to the shared template
        // model, and then the subtitle screen opens for a result.
        detachVideo(videoPath, videoPath.getAudioPath()).schedule().subscribe({ audioPath ->
            SceneEntitySetMgr.mTemplateModel.sound?.add(Sound(relativeUrl = audioPath, type = ValueOf.SoundType.common))
            activity.dismissLoadingDialog()
            val intent = Intent(activity, SubtitleMainActivity::class.java)
            intent.putExtras(bundleOf("source" to VIEW_FROM_CREATIVE))
            activity.startActivityForResult(intent, activity.REQUEST_SUBTITLE_MAIN)
        }, {
            // On failure the loading dialog closes and the user is asked to retry.
            activity.dismissLoadingDialog()
            ToastUtils.show("提取音频失败，请重试")
            it.printStackTrace()
        })
    }
}
