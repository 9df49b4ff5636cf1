/*
 * Hosts the video editing screen, which ties together a preview player (pv_edit_player), a
 * timeline track (vEditVideo) and a panel of operation controls (videoOperationFunctionLayout).
 * When the user picks an operation, videoOperationFunction seeds a bean from the committed state
 * in EditVideoInfoMgr and opens the panel. The panel reports back through operationVideo with use
 * and review flags: review previews on the player, use commits to EditVideoInfoMgr and notifies
 * the track, and neither restores the committed state. ViewModel LiveData for total duration and
 * frame bitmaps drives the track's time and thumbnails. EditVideoInfoMgr holds state shared across
 * all steps and is reset in onDestroy.
 */
package com.jalvetec.video.vc

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.business.creative.recorder.RecordViewModel
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.imgselector.PictureSelector
import com.jalvetec.laihuabase.base.ActivityConfig
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.creative.EditVideoInfoMgr
import com.jalvetec.laihuabase.model.Sound
import com.jalvetec.laihuabase.model.getPath
import com.jalvetec.laihuabase.render.util.CutInfoModel
import com.jalvetec.laihuabase.utils.getFile
import com.jalvetec.laihuabase.utils.getPathName
import com.jalvetec.laihuabase.utils.isFileExists
import com.jalvetec.laihuabase.utils.TimestampUtils
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.utils.setVisible
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.video.R
import com.jalvetec.video.vc.vm.VideoEditViewModel
import com.jalvetec.video.vc.widget.OperationTypeEnum
import com.jalvetec.video.vc.widget.listener.IChildLayoutOperationListener
import com.jalvetec.video.vc.widget.listener.IOperationData
import com.jalvetec.video.vc.widget.operation.bean.ChangeCoverBean
import com.jalvetec.video.vc.widget.operation.bean.FrameBgBean
import com.jalvetec.video.vc.widget.operation.bean.PlayBackBean
import com.jalvetec.video.vc.widget.operation.bean.VideoCutBean
import com.jalvetec.video.vc.widget.operation.bean.VideoMusicBean
import com.jalvetec.video.vc.widget.operation.bean.VideoRecordBean
import com.jalvetec.video.vc.widget.operation.bean.VideoReviewBean
import com.jalvetec.video.vc.widget.operation.bean.VideoSpeedBean
import com.jalvetec.video.vc.widget.operation.bean.VideoVolumeBean
import com.jalvetec.video.vm.Injection
import com.linx.mediakit.VideoDemuxer
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

import io.reactivex.Single
import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.activity_video_edit.*

import org.json.JSONArray
import org.json.JSONObject

class VideoEditActivity : BaseVMActivity<VideoEditViewModel>(), View.OnClickListener {

    /**
     * Read once from the launching intent and defaults to 0, which showToolOperation treats as "no
     * tool", so no operation panel opens automatically.
     */
    private val mFromToolId by lazy { intent.getIntExtra("TOOLS_ID", 0) }//工具箱id

    /**
     * 如果从工具箱进来，点击完成的时候，需要亮一下导出按钮
     */
    private var isExportNeedLight = false

    override fun getLayoutResId(): Int {
        return R.layout.activity_video_edit
    }

    override fun initVM(): VideoEditViewModel {
        return ViewModelProvider(this, Injection.provideViewModelFactory())
            .get(VideoEditViewModel::class.java)
    }

    /**
     * Initialised in initView from the same factory as the main ViewModel, so it must not be
     * touched before initView runs.
     */
    private lateinit var mRecordViewModel: RecordViewModel
    /**
     * Lazily taken from EditVideoInfoMgr. calcOriginRatio reads element 0, so the list needs at
     * least one video before the activity starts.
     */
    private val mVideoPathList by lazy { EditVideoInfoMgr.getVideoList() }

    /**
     * Recomputed each time play state toggles, at the current speed.
     */
    private var mTotalDuration = 0L

    /*演示时间戳*/
    private val mTimestampUtils: TimestampUtils by lazy {
        TimestampUtils().apply {
            setData(mVideoPathList)
        }
    }


    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        with(activityConfig) {
            // Subscribes to the app event bus, keeps the screen on while editing and enables the
            // permission helper that requestRecordPermission reads through getMRxPermissions.
            isApplyRxBus = true
            keepScreenOn = true
            isPermissions = true
        }
    }


    override fun initView() {

        // Applies the toolbar as a title bar, with a black status bar and light icons.
        ImmersionBar.with(this)
            .titleBar(R.id.clToolBar)
            .statusBarColor(R.color.black)
            .statusBarDarkFont(false)
            .init()

        mRecordViewModel =
            ViewModelProvider(this, Injection.provideViewModelFactory())
                .get(RecordViewModel::class.java)



        //计算原始比例 重新计算
        calcOriginRatio()

        iv_back.setOnClickListener(this)
        tv_export.setOnClickListener(this)

        // The first callback mirrors the track's play button onto the player. The second fires
        // when the track's progress moves; it seeks only while paused, because during playback the
        // player's own progress callback drives the track.
        vEditVideo.addOnVideoPlayListener(
            {
                if (it) pv_edit_player.start()
                else pv_edit_player.pause()
                mTotalDuration = mTimestampUtils.getTotalVideoDurationMs(EditVideoInfoMgr.getCurrSpeed(), true)
            },
            { progress, _ ->
                //如果视频正在播放，那么我们移动进度条就什么都不用做，由播放进度来驱动进度条
                if (!pv_edit_player.isPlaying()) {
                    pv_edit_player.seekTo(progress)
                }
            })

        vEditVideo.addOnVideoOperationListener {
            videoOperationFunction(it)
        }

        // Each view receives the other as its listener, so panel and track can talk to each other
        // directly as well as through this activity.
        videoOperationFunctionLayout.initListener(vEditVideo)
        vEditVideo.initListener(videoOperationFunctionLayout)

        // Every panel result is forwarded to operationVideo; the panel is expected to always
        // supply operation data, since the !! throws on null.
        videoOperationFunctionLayout.addOnVideoOperationListener { operationData, use, review ->
            operationVideo(operationData!!, use, review)
        }
        videoOperationFunctionLayout.addOnChildLayoutOperationListener(object : IChildLayoutOperationListener {
            // Starting a recording plays the video muted so the microphone does not pick up the
            // soundtrack; pausing stops both the recorder and playback.
            override fun onRecordOperation(record: Boolean) {
                if (record) {
                    mRecordViewModel.startRecord()
                    pv_edit_player.startMute()
                } else {
                    mRecordViewModel.pauseRecord()
                    pv_edit_player.pause()
                }
            }

            override fun onRecordSave() {
                mRecordViewModel.saveRecord()
            }

            override fun onRecordDelete() {
                mRecordViewModel.deleteRecord()
            }

            override fun onCutVideoArea(area: Int) {
                vEditVideo.setTrackSelectedArea(area)
            }

        })

        // Keeps the track's play indicator in sync and holds audio focus only while the player is
        // actually playing.
        pv_edit_player.setPlayEventCallback {
            vEditVideo.updateVideoPlayStatus(it)
            if (it) {
                requestAudioFocus()
            } else {
                abandonAudioFocus()
            }
        }

        pv_edit_player.setProgressCallback {
            vEditVideo.updateVideoPlayingProgress(it)
        }
        //首次进来需要检测有无需要执行的操作
        Handler().postDelayed({ showToolOperation() }, 500)
    }


    //显示工具对应的操作
    private fun showToolOperation() {
        // Set before the branch so every matched tool keeps it true; only the else branch clears
        // it again.
        isExportNeedLight = true
        when (mFromToolId) {
            //添加音乐
            5 -> videoOperationFunction(OperationTypeEnum.ADD_MUSIC)
            //录音
            6 -> videoOperationFunction(OperationTypeEnum.ADD_RECORD)
            //裁剪
            7 -> videoOperationFunction(OperationTypeEnum.CUT)
            //变速
            9 -> videoOperationFunction(OperationTypeEnum.CHANGE_SPEED)
            //缩放
            10 -> videoOperationFunction(OperationTypeEnum.VIDEO_FRAME_BG)
            //其他工具不操作
            else -> isExportNeedLight = false
        }
    }


    /**
     * 根据第一个视频的高宽比物理尺寸来计算初始的比例
     */
    private fun calcOriginRatio() {
        //目前认为只有一个视频
        val videoRatio = VideoDemuxer.getVideoRatio(mVideoPathList[0].path)

        EditVideoInfoMgr.originRatio = videoRatio
        EditVideoInfoMgr.ratio = videoRatio

        pv_edit_player.changeRatio(
            videoRatio.first,
            videoRatio.second,
            videoRatio.first,
            videoRatio.second
        ) { _, _ ->

        }
    }

    override fun initData() {

        // The player needs the timestamp helper before sources are added and prepared.
        pv_edit_player.setTimestampUtils(mTimestampUtils)
        mViewModel.initVideoEdit(mTimestampUtils)
        //设置原视频资源

        mVideoPathList.forEach { pv_edit_player.addVideoSource(it.path) }

        //开始准备播放
        pv_edit_player.prepare()
        //加载视频总时间
        mViewModel.loadVideoTotalTime(EditVideoInfoMgr.getCurrSpeed())

    }


    /**
     * Shows or hides back and export together. The one-time highlight starts only on a show call
     * while the flag is still set.
     */
    private fun changeBackExport(show: Boolean) {
        iv_back.setVisible(show)
        tv_export.setVisible(show)
        if (isExportNeedLight && tv_export.visibility == View.VISIBLE) {
            isExportNeedLight = false
            startExportAnimation()
        }
    }


    /**
     * Handles the panel's result. use true commits the edit, review true previews it without
     * committing, and both false cancels and restores the committed state from EditVideoInfoMgr.
     */
    private fun operationVideo(
        operationData: IOperationData?,
        use: Boolean = true,
        review: Boolean = false
    ) {

        // Back/export reappear whenever the panel closes, that is, when use is true or when both
        // flags are false; a review alone keeps them hidden.
        if (use) changeBackExport(true)
        else if (!review) changeBackExport(true)

        // Every result rewinds the player to the start, so both previews and commits play from
        // time zero.
        pv_edit_player.pause()
        pv_edit_player.seekTo(0L)

        when (operationData?.getOperationType()) {

            OperationTypeEnum.CUT -> {
                operationData as VideoCutBean
                if (use) {
                    // Only warns when the thumbnails are still loading; the cut is committed
                    // anyway.
                    if (!(mViewModel.mLoadVideoFrameFinish.value as Boolean))
                        ToastUtils.show(R.string.video_frame_unload_finish)

                    EditVideoInfoMgr.addCutInfo(
                        CutInfoModel(
                            operationData.startPCT,
                            operationData.endPCT,
                            operationData.area
                        )
                    )
                    // Leaves cut mode and reloads the source so the player plays the newly
                    // committed cut.
                    pv_edit_player.isCutMode = false
                    pv_edit_player.setDataSource()
                    pv_edit_player.seekTo(0L)

                    // Recomputes the visible duration from the speed-adjusted total saved by the
                    // total-time observer; the committed cut is read back from EditVideoInfoMgr.
                    doCutInfoChangeVideoTime(vEditVideo.getCurrentSpeedVideoTotalTime())
                    doCutInfoChangeVideoFrame(
                        EditVideoInfoMgr.getCuteInfo().start,
                        EditVideoInfoMgr.getCuteInfo().end,
                        EditVideoInfoMgr.getCuteInfo().area,
                        EditVideoInfoMgr.getCurrSpeed()
                    )


                    vEditVideo.notifyOperationFunction(operationData)
                } else if (review) {
                    vEditVideo.setTrackSelectedArea(operationData.area)
                } else {
                    //回到最初状态的时候
                    if (EditVideoInfoMgr.getCuteInfo().start != 0f || EditVideoInfoMgr.getCuteInfo().end != 1f) {
                        pv_edit_player.isCutMode = false
                        pv_edit_player.setDataSource()
                    }

                    doCutInfoChangeVideoTime(vEditVideo.getCurrentSpeedVideoTotalTime())
                    doCutInfoChangeVideoFrame(
                        EditVideoInfoMgr.getCuteInfo().start,
                        EditVideoInfoMgr.getCuteInfo().end,
                        EditVideoInfoMgr.getCuteInfo().area,
                        EditVideoInfoMgr.getCurrSpeed()
                    )
                }
            }

            OperationTypeEnum.CHANGE_SPEED -> {
                operationData as VideoSpeedBean
                if (use) {
                    if (!(mViewModel.mLoadVideoFrameFinish.value as Boolean))
                        ToastUtils.show(R.string.video_frame_unload_finish)
                    // setSpeed then applySpeedSet commits the speed. Reloading the total time
                    // re-runs the observer, which updates the track time and thumbnails for the
                    // new speed.
                    EditVideoInfoMgr.setSpeed(operationData.speed)
                    EditVideoInfoMgr.applySpeedSet()
                    mViewModel.loadVideoTotalTime(operationData.speed)
                    vEditVideo.notifyOperationFunction(operationData)
                } else if (review) {
                    // A preview stores the speed with setSpeed but skips applySpeedSet, and
                    // applies it to the player directly.
                    EditVideoInfoMgr.setSpeed(operationData.speed)
                    pv_edit_player.changeSpeed(operationData.speed)
                    mViewModel.loadVideoTotalTime(operationData.speed)
                } else {
                    // On cancel, player and total time go back to whatever getCurrSpeed reports.
                    val currSpeed = EditVideoInfoMgr.getCurrSpeed()
                    pv_edit_player.changeSpeed(currSpeed)
                    mViewModel.loadVideoTotalTime(currSpeed)
                }
            }

            OperationTypeEnum.VIDEO_FRAME_BG -> {
                operationData as FrameBgBean

                //状态回到初始化 并且不是在预览，就给一个默认的初始数据
                if (!use && !review) {
                    operationData.pair = (EditVideoInfoMgr.ratio)
                    operationData.tiledStyle = (EditVideoInfoMgr.fillType)
                    operationData.bgColor = (EditVideoInfoMgr.bgColor)
                }

                val originRatio = EditVideoInfoMgr.originRatio

                // The player works out scale factors from the target ratio against the original
                // video ratio, and hands them to the callback. The callback then applies the
                // background colour and fill style with those factors.
                pv_edit_player.changeRatio(
                    operationData.pair.first,
                    operationData.pair.second,
                    originRatio.first,
                    originRatio.second
                ) { scaleX, scaleY ->

                    pv_edit_player.changeBackgroundColor(operationData.bgColor)
                    pv_edit_player.changeScaleType(
                        operationData.tiledStyle,
                        scaleX.toFloat(),
                        scaleY.toFloat()
                    )

                }
                //如果在改变比例这个操作下，则将视频播放器的播放设置为开始
                if (review && vEditVideo.mCurrentOperationType == OperationTypeEnum.VIDEO_FRAME_BG) {
                    pv_edit_player.start()
                }
                if (use) {
                    EditVideoInfoMgr.ratio = operationData.pair
                    EditVideoInfoMgr.bgColor = operationData.bgColor
                    EditVideoInfoMgr.fillType = operationData.tiledStyle
                    vEditVideo.notifyOperationFunction(operationData)
                }
            }

            OperationTypeEnum.VIDEO_VOLUME -> {
                operationData as VideoVolumeBean
                // The panel works in percent and the player in 0..1; for example 80 becomes 0.8f.
                val volume = operationData.volume / 100.0f
                if (use) {
                    pv_edit_player.setVideoVolume(volume)
                    EditVideoInfoMgr.setVideoVolume(volume)
                    vEditVideo.notifyOperationFunction(operationData)
                } else if (review) {
                    pv_edit_player.setVideoVolume(volume)
                } else {
                    // Cancel restores the committed volume instead of the previewed one.
                    pv_edit_player.setVideoVolume(EditVideoInfoMgr.getVideoVolume())
                }
            }

            OperationTypeEnum.CHANGE_COVER -> {
            }

            OperationTypeEnum.PLAY_BACK -> {
            }
            OperationTypeEnum.ADD_RECORD -> {
                // Committing saves the take through the record ViewModel; cancelling deletes it.
                if (use) {
                    mRecordViewModel.saveRecord()
                    vEditVideo.notifyOperationFunction(VideoRecordBean("only_view_selected"))
                } else {
                    mRecordViewModel.deleteRecord()
                }
            }
            OperationTypeEnum.ADD_MUSIC -> {
                operationData as VideoMusicBean
                // Commit and preview both replace the player's music with the chosen track. Only
                // commit also replaces the stored background music. An empty URL means no music,
                // so commit then simply clears it.
                if (use || review) {
                    val sound = Sound(url = operationData.musicUrl, volume = operationData.volume)
                    if (use) {
                        vEditVideo.notifyOperationFunction(operationData)
                        pv_edit_player.clearMusic()
                        EditVideoInfoMgr.deleteBackgroundMusic()
                        if (operationData.musicUrl.isNotEmpty()) {
                            EditVideoInfoMgr.addBackgroundMusic(sound)
                            addVideoPlayerAudio(operationData)
                        }
                    } else {
                        pv_edit_player.clearMusic()
                        if (operationData.musicUrl.isNotEmpty()) addVideoPlayerAudio(operationData)
                    }
                    // Returns early so the restore logic below runs only on cancel.
                    return
                }
                // On cancel, brings the player's music back in line with the first stored
                // background track: with several tracks it clears and re-adds; with one that
                // differs it swaps it; with none it adds. With no stored music it clears the
                // player.
                if (EditVideoInfoMgr.getBackgroundMusicList().isNotEmpty()) {
                    val backgroundMusic = EditVideoInfoMgr.getBackgroundMusicList()[0]
                    if (pv_edit_player.getMusic().isNotEmpty()) {
                        //如果有多个就直接清空重新添加当前的
                        if (pv_edit_player.getMusic().size > 1) {
                            pv_edit_player.clearMusic()
                            addVideoPlayerAudio(VideoMusicBean(musicUrl = backgroundMusic.url, volume = backgroundMusic.volume))
                        } else {
                            if (!pv_edit_player.containsMusic(backgroundMusic.url)) {
                                pv_edit_player.clearMusic()
                                addVideoPlayerAudio(VideoMusicBean(musicUrl = backgroundMusic.url, volume = backgroundMusic.volume))
                            }
                        }
                    } else {
                        addVideoPlayerAudio(VideoMusicBean(musicUrl = backgroundMusic.url, volume = backgroundMusic.volume))
                    }
                } else {
                    if (pv_edit_player.getMusic().isNotEmpty()) {
                        pv_edit_player.clearMusic()
                    }
                }
            }
            else -> ToastUtils.show(R.string.operation_failure)
        }
    }

    /**
     * Copies the track to the local path from Sound.getPath when no file is there yet, then adds
     * it to the player. The work runs through the schedule() extension. A failed copy reaches the
     * error consumer, which shows a toast. The subscription is handed to the ViewModel's
     * addDisposable.
     */
    private fun addVideoPlayerAudio(videoMusicBean: VideoMusicBean) {
        val singleSound = Single.create<Sound> { emitter ->
            val sound = Sound(url = videoMusicBean.musicUrl, volume = videoMusicBean.volume)
            val tempFile = sound.getPath()
            if (!tempFile.isFileExists()) {
                FileTools.copyFile(sound.url, tempFile)
            }
            emitter.onSuccess(sound)
        }

        val disposable = singleSound.schedule()
            .subscribe(Consumer {
                pv_edit_player.addMusic(it)
            }, Consumer {
                ToastUtils.show("添加音乐失败")
            })
        mViewModel.addDisposable(disposable)
    }

    override fun initObserve() {
        // Shows or hides the loading dialog from each UI state, and toasts any error text it
        // carries.
        mViewModel.mUiState.observe(this, Observer {
            if (it.showLoading)
                showLoadingDialog()
            else
                dismissLoadingDialog()
            it.showError?.let { str -> ToastUtils.show(str) }
        })

        //视频总时长改变了
        mViewModel.mVideoTotalTimeCurrentSpeed.observe(this, Observer {
            //视频总时长
            val perMs = it.first
            //对应的播放速度
            val speed = it.second

            //当前裁剪数据为空，就设置为默认值
            if (EditVideoInfoMgr.getCuteInfo().start == 0f && EditVideoInfoMgr.getCuteInfo().end == 1f) {
                vEditVideo.setVideoTime(perMs)
                mRecordViewModel.setRecordMaxTime(perMs)
            } else {                                         //否则说明有数据的变化
                doCutInfoChangeVideoTime(perMs)
            }
            //我们首先需要在操作这里面保存改变速度对应变化的前的视频总时间
            vEditVideo.saveCurrentSpeedVideoTotalTime(perMs)
            //我们需要重新加载一次对应的视频帧
            if (vEditVideo.getOriginVideoFrame().isEmpty()) {
                // Thumbnails load only on the first emission; after that, the cached originals are
                // re-laid-out for the cut and speed.
                mViewModel.loadVideoFrameBitmap(this, 7)
            }
            //如果当前已经加载了，并且操作单元的数据为空，说明可能是操作后回到起点，就可以用预览那边的
            else {
                doCutInfoChangeVideoFrame(
                    EditVideoInfoMgr.getCuteInfo().start,
                    EditVideoInfoMgr.getCuteInfo().end,
                    EditVideoInfoMgr.getCuteInfo().area,
                    speed
                )
                // While the speed panel is open, a new speed starts playback so the change is
                // heard at once.
                if (vEditVideo.mCurrentOperationType == OperationTypeEnum.CHANGE_SPEED && !pv_edit_player.isPlaying())
                    pv_edit_player.start()

            }

        })
        //视频全部帧的数据改变
        mViewModel.mVideoAllFrameBitmap.observe(this, Observer {
            // Keeps the full thumbnail set on the track so later cut or speed changes can redraw
            // without reloading.
            vEditVideo.saveOriginVideoFrame(it)
        })
        //清除视频帧
        mViewModel.mClearVideoFrame.observe(this@VideoEditActivity, Observer {
            vEditVideo.clearVideoFrame()
        })
        //视频帧列表改变
        mViewModel.mVideoFrameBitmap.observe(this, Observer {
            vEditVideo.setVideoFrame(it)
        })
        //加载视频帧结束
        mViewModel.mLoadVideoFrameFinish.observe(this, Observer {

        })
        //录音状态
        mRecordViewModel.mRecordState.observe(this, Observer {
            videoOperationFunctionLayout.updateRecordState(it)
        })
        //录音结束
        mRecordViewModel.mRecordFilePath.observe(this, Observer {
            // Each finished recording file is added to the player and stored in EditVideoInfoMgr
            // as a Sound with only its URL set.
            val sound = Sound(url = it)
            pv_edit_player.addRecord(sound)
            EditVideoInfoMgr.addRecord(sound)
        })
        //录音进度
        mRecordViewModel.mRecordProgress.observe(this, Observer {
        })
    }

    /**
     * 处理视频总时间改变后的状态
     */
    private fun doCutInfoChangeVideoTime(perMs: Long) {
        // Works out the length that remains after the cut. With perMs 10000, start 0.1 and end
        // 0.7, the bounds are 1000 and 7000. MIDDLE keeps 7000 - 1000 = 6000 ms. Any other area
        // keeps the two outer pieces, 10000 - 7000 + 1000 = 4000 ms.
        var currTimeMs =
            (EditVideoInfoMgr.getCuteInfo().start * perMs).toLong()

        var timeMs =
            (EditVideoInfoMgr.getCuteInfo().end * perMs).toLong()

        currTimeMs = if (EditVideoInfoMgr.getCuteInfo().area == VideoCutBean.MIDDLE) {
            timeMs - currTimeMs
        } else {
            perMs - timeMs + currTimeMs
        }
        // The recording limit follows the cut length, so a recording cannot run past the edited
        // video.
        vEditVideo.setVideoTime(currTimeMs)
        mRecordViewModel.setRecordMaxTime(currTimeMs)
    }

    /**
     * 裁剪改变引起视频帧改变
     */
    private fun doCutInfoChangeVideoFrame(
        cutStart: Float,
        cutEnd: Float,
        area: Int,
        speed: Float
    ) {
        // The track redraws its thumbnails for the given cut range, area and speed.
        vEditVideo.showAllVideoFrame(cutStart, cutEnd, area, speed)
    }


    /**
     * 点击录音按钮
     */
    private fun openRecordFunction() {
        // When a recording already exists, a dialog offers to keep it or replace it; otherwise the
        // recorder opens directly.
        if (EditVideoInfoMgr.hasRecord()) {
            val dialog = AlertDialog.Builder(this).create()
            dialog.setMessage(getString(R.string.current_record_lived))
            dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                getString(R.string.save_record)
            ) { dialog, which ->
                changeBackExport(true)
                dialog.dismiss()
                SensorsDataAutoTrackHelper.trackDialog(dialog, which)
            }
            dialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.delete_and_record)
            ) { dialog, which ->

                vEditVideo.notifyOperationFunction(VideoRecordBean())
                if(EditVideoInfoMgr.getRecordList().isNotEmpty())
                    pv_edit_player.removeRecord(EditVideoInfoMgr.getRecordList()[0].url)
                EditVideoInfoMgr.deleteRecord()
                // The recording file name is the video id plus the current Unix time in seconds.
                mRecordViewModel.setRecordName(EditVideoInfoMgr.getVideoId() + System.currentTimeMillis() / 1000)

                videoOperationFunctionLayout.showOperationLayout(VideoRecordBean())
                dialog.dismiss()
                SensorsDataAutoTrackHelper.trackDialog(dialog, which)
            }
            dialog.show()
        } else {
            mRecordViewModel.setRecordName(EditVideoInfoMgr.getVideoId() + System.currentTimeMillis() / 1000)
            videoOperationFunctionLayout.showOperationLayout(VideoRecordBean())
        }
    }


    override fun onBackPressed() {
        goBack()
    }

    private fun goBack() {
        // Confirms before leaving, since unexported edits are lost. Only the left button reports
        // the tools used and finishes; the other just closes the dialog.
        getDialogInstance(
            "仍然退出",
            "继续编辑",
            "您的视频还未导出，当前所有操作都会丢失"
        )
            .apply {
                leftClick = {
                    trackToolsUse(vEditVideo.getCurrentUsedOperation(), "未导出仍然退出上报")
                    finish()
                }
            }
            .show(supportFragmentManager, "exit_dialog")
    }

    private fun goExport() {
        // Reports tools used, then opens export; a successful result closes this screen in
        // onActivityResult.
        trackToolsUse(vEditVideo.getCurrentUsedOperation(), "导出时上报")
        startActivityForResult(Intent(this, ExportVideoActivity::class.java), RESULT_EXPORT_VIDEO)
    }

    private fun requestRecordPermission() {
        // Does nothing when the base class supplies no permission helper. The recorder opens only
        // if both audio recording and storage write are granted.
        getMRxPermissions()?.let { permissions ->
            val disposable = permissions.request(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe {
                    if (it) {
                        openRecordFunction()
                    } else {
                        Toast.makeText(this, getString(R.string.record_permission_denied), Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            mViewModel.addDisposable(disposable)
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops playback and releases audio focus when the screen leaves the foreground.
        pv_edit_player.pause()
        abandonAudioFocus()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            RESULT_EXPORT_VIDEO -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Passes the export success back to the caller and closes the editor.
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }

            //选择图片返回
            188 -> {
                val selectList = PictureSelector.obtainMultipleResult(data)
                if (selectList.isNotEmpty()) {
                    val media = selectList[0]
                } else {
                    vEditVideo.onVideoOperationMode(VideoReviewBean())
                }
            }

            2049 -> {
                // The file name is taken from the returned path; it falls back to an empty name
                // when getFile returns null.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (data.hasExtra("AUDIO_PATH")) {
                        val audioPath = data.getStringExtra("AUDIO_PATH")
                        val audioFile = audioPath.getFile()
                        val audioName = audioFile?.name ?: ""
                        videoOperationFunctionLayout.setMusicInfo(audioName, audioPath)
                    } else {
                        ToastUtils.show(R.string.material_add_failure)
                    }
                }
            }

            2050 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (data.hasExtra("AUDIO_PATH")) {
                        // This result carries both a display name and a path.
                        val audioName = data.getStringExtra("AUDIO_NAME")
                        val audioPath = data.getStringExtra("AUDIO_PATH")
                        videoOperationFunctionLayout.setMusicInfo(audioName, audioPath)
                    } else {
                        ToastUtils.show(R.string.material_add_failure)
                    }
                }
            }
        }
    }

    /**
     * Every operation starts from a paused player at time zero.
     */
    private fun doPlayIntoOperation() {
        pv_edit_player.pause()
        pv_edit_player.seekTo(0L)
    }

    /**
     *  判断该操作是否需要先暂停音频，对此时音频的处理
     */
    private fun videoOperationFunction(ote: OperationTypeEnum) {

        // Hides back/export while a panel is open; operationVideo or the record dialog shows them
        // again.
        changeBackExport(false)
        doPlayIntoOperation()

        when (ote) {
            OperationTypeEnum.CUT -> {

                // An existing cut puts the player into cut mode and reloads its source before the
                // panel opens; the cancel branch in operationVideo undoes this.
                if (EditVideoInfoMgr.getCuteInfo().start != 0f || EditVideoInfoMgr.getCuteInfo().end != 1f) {
                    pv_edit_player.isCutMode = true
                    pv_edit_player.setDataSource()
                }
                // Seeds the panel with the committed cut, so reopening the panel shows the current
                // range.
                val bean = VideoCutBean(0f, 1f, VideoCutBean.MIDDLE)
                bean.startPCT = EditVideoInfoMgr.getCuteInfo().start
                bean.endPCT = EditVideoInfoMgr.getCuteInfo().end
                bean.area = EditVideoInfoMgr.getCuteInfo().area

                videoOperationFunctionLayout.showOperationLayout(bean)
            }
            OperationTypeEnum.CHANGE_SPEED -> {
                val retBean = VideoSpeedBean(EditVideoInfoMgr.getCurrSpeed())
                videoOperationFunctionLayout.showOperationLayout(retBean)
            }
            OperationTypeEnum.VIDEO_FRAME_BG -> {
                val bgBean = FrameBgBean(
                    EditVideoInfoMgr.ratio,
                    EditVideoInfoMgr.fillType,
                    EditVideoInfoMgr.bgColor,
                    EditVideoInfoMgr.originRatio
                )

                videoOperationFunctionLayout.showOperationLayout(bgBean)
            }
            OperationTypeEnum.VIDEO_VOLUME -> {
                // Converts the stored 0..1 volume to the panel's percent scale, for example 0.8
                // becomes 80.
                val retBean = VideoVolumeBean((EditVideoInfoMgr.getVideoVolume() * 100).toInt())
                videoOperationFunctionLayout.showOperationLayout(retBean)
            }
            OperationTypeEnum.CHANGE_COVER -> {
                videoOperationFunctionLayout.showOperationLayout(ChangeCoverBean(""))
            }
            OperationTypeEnum.PLAY_BACK -> {
                videoOperationFunctionLayout.showOperationLayout(PlayBackBean())
            }
            OperationTypeEnum.ADD_RECORD -> {
                // Recording goes through the permission request and then openRecordFunction, not
                // straight to a panel.
                requestRecordPermission()
            }
            OperationTypeEnum.ADD_MUSIC -> {
                val retBean = VideoMusicBean()
                // Pre-fills the panel with the first stored background track, if there is one.
                if (EditVideoInfoMgr.getBackgroundMusicList().isNotEmpty()) {
                    retBean.musicUrl = (EditVideoInfoMgr.getBackgroundMusicList()[0].url)
                    retBean.musicName = (retBean.musicUrl.getPathName())
                    retBean.volume = (EditVideoInfoMgr.getBackgroundMusicList()[0].volume)
                }
                videoOperationFunctionLayout.showOperationLayout(retBean)
            }
            OperationTypeEnum.REVIEW -> Unit
        }
    }

    private fun startExportAnimation() {
        val animatorSet = AnimatorSet()
        // Each axis pulses from 1 to 1.14 and back. A repeatCount of 3 means four cycles, and the
        // set's 1000 ms duration applies to each cycle.
        val scaleXAnim = ObjectAnimator
            .ofFloat(tv_export, "scaleX", 1f, 1.14f, 1f)
            .apply { repeatCount = 3 }

        val scaleYAnim = ObjectAnimator
            .ofFloat(tv_export, "scaleY", 1f, 1.14f, 1f)
            .apply { repeatCount = 3 }
        animatorSet.play(scaleXAnim).with(scaleYAnim)
        animatorSet.duration = 1000
        // The highlighted background shows only while the pulse runs and is removed when it ends.
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator?) {
                super.onAnimationStart(animation)
                tv_export.setBackgroundResource(R.drawable.bg_blue_15dp)
            }

            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                tv_export.background = null
            }
        })
        animatorSet.start()
    }

    override fun onClick(v: View?) {
        // Clicks that come too fast are still tracked, but they trigger no action.
        if (mTooFastChecker.isTooFast()) {
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
            return
        }
        when (v?.id) {
            R.id.iv_back -> goBack()
            R.id.tv_export -> {
                goExport()
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }


    private fun trackToolsUse(toolsUse: List<String>,reportType :String) {
        // Sends an appToolUse event carrying the list of tools used and the report type.
        val property = JSONObject().apply {
            put(TOOL_USE, JSONArray(toolsUse))
            put(REPORT_TYPE, reportType)
        }
        SensorsDataAPI.sharedInstance().track("appToolUse", property)
    }





    override fun onDestroy() {
        super.onDestroy()
        // Releases the player, resets the shared edit state so the next session starts fresh, and
        // gives up audio focus.
        pv_edit_player.onDestroy()
        EditVideoInfoMgr.reset()
        abandonAudioFocus()
    }

    companion object {
        private const val TOOL_USE = "tool_use"

        private const val REPORT_TYPE = "report_type"

        private const val RESULT_EXPORT_VIDEO = 809

    }


}
