/*
 * Drives the voice-to-subtitle screen from one shared source, the Subtitle held by
 * SceneEntitySetMgr. init wires the clicks, the style list, a looping TextureViewPlayer and the
 * line list. loadSubtitle then either shows stored lines or has the presenter upload the
 * recording, whose answer comes back through uploadSussecc or uploadError. mShowType gates the
 * player's time updates, so the list follows the video only once loading is over. Edits from
 * SubtitleEditActivity are copied into the stored Subtitle, a new VIP status clears it and uploads
 * again, and export checks its text for sensitive words before PublishUploadMgr renders, with
 * progress arriving through RxBus.
 */
package com.jalvetec.video.subtitle

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.view.Surface
import android.view.TextureView
import android.view.View

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager

import com.jalvetec.business.data.SubtitleModel
import com.jalvetec.business.data.dao.VIPMgr
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.base.ActivityConfig
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.dialog.CommonRingLoadDialog
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.model.Subtitle
import com.jalvetec.laihuabase.model.hasSubtitle
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.laihuabase.rxbus2.event.RenderUpdateEvent
import com.jalvetec.laihuabase.utils.SubtitleStyleData
import com.jalvetec.laihuabase.utils.SubtitleStyleMgr
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.video.R
import com.jalvetec.video.account.LoginActivity
import com.jalvetec.video.creation.PublishUploadMgr
import com.jalvetec.video.subtitle.widgets.BTN_TYPE_EDIT
import com.jalvetec.video.videoplayer.IVideoPlayer
import com.jalvetec.video.videoplayer.TextureViewPlayer
import com.jalvetec.video.videoplayer.VideoState
import com.jalvetec.video.vip.VipCenterActivity
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

import kotlinx.android.synthetic.main.activity_subtitle_main.*

/**
 * Voice to subtitles. The work's recording (SceneEntitySetMgr's template, made by the caller from
 * a video) is uploaded and turned into timed subtitle lines by the presenter; this screen then
 * plays the video with the current line drawn over it, lists the lines (tap to jump, the edit
 * button opens SubtitleEditActivity), lets the user pick a style and exports the video with its
 * subtitles. Without video VIP only the first 5 seconds are recognised; the list then ends with the
 * VIP tips line, which opens the VIP centre.
 */
class SubtitleMainActivity : BaseActivity<SubtitleMainPresenter>(), SubtitleMainPresenter.SubtitleMainView,
    View.OnClickListener {

    /** Where the screen was opened from: VIEW_FROM_WORK or VIEW_FROM_CREATIVE. */
    private val mSource: String by lazy { intent.getStringExtra("source") ?: VIEW_FROM_WORK }

    // Set by initPlayer during init. Code that uses it still checks ::videoPlayer.isInitialized
    // first.
    lateinit var videoPlayer: IVideoPlayer
    // Created in init, recreated by exportVideo if missing and disposed in onDestroy. It is
    // public, as the property-reference helpers read and write it.
    lateinit var mSensitiveWordMgr: SensitiveWordMgr
    // Public so SubtitleMainActivityGetStyleAdapter1 can reload it after a style is picked. It
    // stays null until initStyleList runs.
    var mStyleAdapter: AcrobatAdapter<SubtitleStyleData>? = null

    // Built on first use by SubtitleMainActivityMLoadingDialog2. Its button cancels the upload and
    // finishes the screen.
    private val mLoadingDialog: CommonRingLoadDialog by lazy(SubtitleMainActivityMLoadingDialog2(this))
    // Set in initUploadManger. exportVideo posts the render to it and onRenderUpdate passes it
    // render progress.
    private lateinit var mUploadMgr: PublishUploadMgr
    // Either SHOW_TYPE_MAIN or SHOW_TYPE_LOADING, kept by showType. While loading, player time
    // updates leave the list alone.
    private var mShowType = SHOW_TYPE_MAIN
    // Wraps the texture's SurfaceTexture and is kept so it can be released when the texture is
    // destroyed.
    private var mSurface: Surface? = null

    // Portrait, with a transparent status bar. isApplyRxBus is set because onRenderUpdate
    // subscribes to RxBus events.
    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.apply {
            isHideNavigation = false
            isStatusBarTransparent = true
            isPortraitScreenOrientation = true
            isApplyRxBus = true
        }
    }

    override fun getResId(): Int = R.layout.activity_subtitle_main

    override fun getStatusBarColor(): Int = Color.WHITE

    // Order matters. The presenter must exist before loadSubtitle may call handleUploadFile. The
    // upload manager, style adapter and player must be set before any lines are shown, since list
    // callbacks, style clicks and export use them.
    override fun init(savedInstanceState: Bundle?) {
        mPresenter = SubtitleMainPresenter(this)
        mSensitiveWordMgr = SensitiveWordMgr()
        iv_subtitle_back.setOnClickListener(this)
        tv_subtitle_export.setOnClickListener(this)
        iv_subtitle_play.setOnClickListener(this)
        tv_subtitle_vip_tips.setOnClickListener(this)
        initUploadManger()
        initStyleList()
        initPlayer()
        initSubtitleList()
        loadSubtitle()
    }

    // All three callbacks given to bindCallback do nothing. The two ExportData ones run only for
    // non-null data.
    private fun initUploadManger() {
        mUploadMgr = PublishUploadMgr(this, supportFragmentManager)
            .bindCallback(SubtitleMainActivityInitUploadManger1,
                { data -> data?.let(SubtitleMainActivityInitUploadManger2) },
                { data -> data?.let(SubtitleMainActivityInitUploadManger3) })
    }

    // Item layout and binding come from SubtitleMainActivityGetStyleAdapter1, which keeps this
    // activity so it can refresh the list and overlay on a click.
    private fun getStyleAdapter(): AcrobatAdapter<SubtitleStyleData> {
        return AcrobatAdapter(SubtitleMainActivityGetStyleAdapter1(this))
    }

    private fun initStyleList() {
        // Styles are loaded from the template before styleDataList is read, so the list starts
        // with them.
        SubtitleStyleMgr.instance.loadStyleFromTemplate()
        mStyleAdapter = getStyleAdapter()
        rv_subtitle_style.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rv_subtitle_style.adapter = mStyleAdapter
        mStyleAdapter?.setData(SubtitleStyleMgr.instance.styleDataList)
        mStyleAdapter?.notifyDataSetChanged()
    }

    /**
     * The template's video plays on the texture; the subtitle list and the overlay follow its
     * time.
     */
    private fun initPlayer() {
        // Plays the template held by SceneEntitySetMgr, which is the same work whose recording is
        // recognised, with sound on and looping.
        val player = TextureViewPlayer(SceneEntitySetMgr.getMTemplateModel())
        player.mEnableSound = true
        player.setLooper(true)
        // Time updates are moved onto the UI thread. The list follows the time only on the main
        // view and only when subtitles exist, so it stays still while the loading dialog is up.
        player.onTimeUpdate { time ->
            runOnUiThread {
                if (mShowType == SHOW_TYPE_MAIN && SceneEntitySetMgr.hasSubtitle()) {
                    subtitle_main_scroll.setCurrTime(time.toLong())
                }
            }
        }
        player.setOnStateChangeListener { state ->
            runOnUiThread {
                // The play button is visible in every state but Started, so tapping it can start
                // playback again.
                iv_subtitle_play.visibility = if (state == VideoState.Started) View.GONE else View.VISIBLE
            }
        }
        videoPlayer = player
        texture_subtitle_video.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            // The player can prepare only once the texture has a surface, so prepare waits for
            // this callback.
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                val s = Surface(surface)
                mSurface = s
                player.setSurface(s)
                player.prepare()
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

            // Stops the player, then drops and releases the Surface. A later
            // onSurfaceTextureAvailable builds a new Surface and prepares again.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                player.stop()
                player.setSurface(null)
                mSurface?.release()
                mSurface = null
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
    }

    private fun initSubtitleList() {
        // The list's current line index decides which line the overlay draws.
        subtitle_main_scroll.setIndexChangeCallback { index, _ ->
            sw_subtitle_widget.setSubtitleIndex(index)
        }
        // Only taps on a line's edit button open the editor; other taps do nothing in this
        // callback.
        subtitle_main_scroll.setSubtitleClickCallback { index, isClickBtn ->
            if (isClickBtn) openSubtitleEdit(index)
        }
        subtitle_main_scroll.setVIPClickCallback { openVip() }
    }

    /**
     * A work that already has subtitles shows them; otherwise its recording is uploaded and the
     * loading dialog stays up until the presenter answers.
     */
    private fun loadSubtitle() {
        val subtitle = SceneEntitySetMgr.getSubtitleData()
        if (subtitle.hasSubtitle()) {
            showType(SHOW_TYPE_MAIN)
            showSubtitle(subtitle!!)
        } else if (SceneEntitySetMgr.getRecordSound() == null) {
            // There are neither stored subtitles nor a recording, so there is nothing to recognise
            // and the screen closes.
            toastS("没有可识别的声音")
            finish()
        } else {
            // The upload's answer arrives in uploadSussecc or uploadError, and each of them closes
            // the loading dialog.
            showType(SHOW_TYPE_LOADING)
            mPresenter.handleUploadFile()
        }
        // Scrolling the list by hand moves the video to the line's start.
        subtitle_main_scroll.setTimeChangeCallback { time, isFromUser ->
            if (isFromUser && ::videoPlayer.isInitialized) {
                // The list reports time as a Long, which is narrowed to Int for seek.
                // IgnoreSeekComplete is subscribed so that nothing is done when the seek
                // completes.
                videoPlayer.seek(time.toInt()).subscribe(IgnoreSeekComplete)
            }
        }
    }

    private fun showSubtitle(subtitle: Subtitle) {
        // The overlay gets the data at once, while the list is filled later inside post.
        sw_subtitle_widget.setSubtitleData(subtitle)
        subtitle_main_scroll.post {
            subtitle_main_scroll.setStartOffsetY(ViewUtils.dip2pxReal(20F))
            subtitle_main_scroll.reset()
            subtitle_main_scroll.setDataset(subtitle.contents, BTN_TYPE_EDIT)
            subtitle_main_scroll.setCurrIndex(0)
            sw_subtitle_widget.setSubtitleIndex(0)
            updateSubtitleStyle()
        }
        // The VIP tips line is shown to anyone who is not a video VIP.
        tv_subtitle_vip_tips.visibility =
            if (VIPMgr.instance.isVideoVip(AccountUtils.userId)) View.GONE else View.VISIBLE
    }

    // Only SHOW_TYPE_LOADING shows the dialog; any other value hides it.
    private fun showType(type: Int) {
        mShowType = type
        if (type == SHOW_TYPE_LOADING) {
            mLoadingDialog.show()
        } else {
            mLoadingDialog.hide()
        }
    }

    /** Redraws the overlay with the style picked in the list. */
    fun updateSubtitleStyle() {
        sw_subtitle_widget.updateStyle()
    }

    // data is not read. The lines are taken from SceneEntitySetMgr, and if there are none the user
    // is told but the screen stays open.
    override fun uploadSussecc(data: ResultData<List<SubtitleModel>>) {
        showType(SHOW_TYPE_MAIN)
        val subtitle = SceneEntitySetMgr.getSubtitleData()
        if (subtitle.hasSubtitle()) {
            showSubtitle(subtitle!!)
        } else {
            toastS("没有识别到字幕")
        }
    }

    // Any failure closes the screen after a toast, and msg is not shown.
    override fun uploadError(msg: String) {
        showType(SHOW_TYPE_MAIN)
        ToastUtils.show("字幕识别失败，请重试")
        finish()
    }

    private fun openSubtitleEdit(index: Int) {
        // Nothing happens without subtitle data. The video is paused while the editor is open.
        val subtitle = SceneEntitySetMgr.getSubtitleData() ?: return
        if (::videoPlayer.isInitialized) videoPlayer.pause()
        val intent = Intent(this, SubtitleEditActivity::class.java)
        // The whole Subtitle and the tapped index are passed. onActivityResult reads back Data and
        // Index under REQUEST_SUBTITLE_EDIT.
        intent.putExtras(bundleOf("Data" to subtitle, "Index" to index))
        startActivityForResult(intent, REQUEST_SUBTITLE_EDIT)
    }

    private fun openVip() {
        // Logged-out users are sent to login with no result awaited, so nothing is uploaded again
        // when they come back.
        if (!AccountUtils.hasLogined()) {
            toastS(R.string.vip_function_please_login)
            startActivity(Intent(this, LoginActivity::class.java))
            return
        }
        val vipIntent = Intent(this, VipCenterActivity::class.java)
        vipIntent.putExtras(bundleOf("source" to "语音转字幕"))
        // The result is handled in onActivityResult under REQUEST_VIP_OPEN, whatever resultCode
        // the VIP centre returns.
        startActivityForResult(vipIntent, REQUEST_VIP_OPEN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_SUBTITLE_EDIT -> {
                // A cancelled editor, or one that returns no extras, leaves the list unchanged.
                if (resultCode != Activity.RESULT_OK) return
                val extras = data?.extras ?: return
                val current = SceneEntitySetMgr.getSubtitleData() ?: return
                // "Data" is there only when lines were changed; the matrix is not serialized, so
                // the current one is kept.
                if (extras.containsKey("Data")) {
                    val edited = extras.getSerializable("Data") as Subtitle
                    // Contents are replaced inside the stored Subtitle rather than by swapping the
                    // object, so anything else holding that Subtitle sees the edit.
                    current.contents.clear()
                    current.contents.addAll(edited.contents)
                    showSubtitle(current)
                }
                val index = extras.getInt("Index", 0)
                subtitle_main_scroll.post { subtitle_main_scroll.setCurrIndex(index, true) }
            }
            REQUEST_VIP_OPEN -> {
                // A user who has become VIP gets the whole recording recognised again.
                if (VIPMgr.instance.isVideoVip(AccountUtils.userId)) {
                    // The stored lines are cleared before uploading, so the new answer replaces
                    // them.
                    SceneEntitySetMgr.setSubtitleData(null)
                    showType(SHOW_TYPE_LOADING)
                    mPresenter.handleUploadFile()
                }
            }
        }
    }

    override fun onClick(v: View?) {
        // v can be null. It then matches no branch but is still passed to the click tracker.
        when (v?.id) {
            R.id.iv_subtitle_back -> handleBack()
            R.id.iv_subtitle_play -> {
                if (::videoPlayer.isInitialized) {
                    // Toggles by the player's state: Started pauses, and any other state starts.
                    if (videoPlayer.currState == VideoState.Started) videoPlayer.pause() else videoPlayer.start()
                }
            }
            R.id.tv_subtitle_vip_tips -> openVip()
            R.id.tv_subtitle_export -> {
                if (!SceneEntitySetMgr.hasSubtitle()) {
                    toastS("还没有字幕")
                } else if (!VIPMgr.instance.isVideoVip(AccountUtils.userId)) {
                    // Without VIP only the first 5 seconds carry subtitles; the user confirms.
                    val dialog = getDialogInstance(getS(R.string.cancel), getS(R.string.confirm), getS(R.string.subtitle_vip_tips))
                    // Cancel does nothing, and confirm exports.
                    dialog.callback(SubtitleMainActivityOnClick11, { exportVideo() })
                    dialog.show(supportFragmentManager, "subtitle_vip")
                } else {
                    exportVideo()
                }
            }
        }
        // Every click reaches SensorsDataAutoTrackHelper, whether it was handled or not.
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    /**
     * The subtitle text is checked for sensitive words first; the video is rendered with the
     * subtitles only when none is found (the check shows the words otherwise).
     */
    private fun exportVideo() {
        // The checker is recreated here if it has not been set yet.
        if (!::mSensitiveWordMgr.isInitialized) {
            mSensitiveWordMgr = SensitiveWordMgr()
        }
        // Lines are joined by newlines into one text for a single check, so the lines Hi and Bye
        // become Hi, a newline, then Bye. Without subtitle data nothing happens.
        val text = SceneEntitySetMgr.getSubtitleData()?.contents?.joinToString("\n") { it.text } ?: return
        mSensitiveWordMgr.sensitiveCheck(supportFragmentManager, text) { abuse ->
            if (!abuse) {
                if (::videoPlayer.isInitialized) videoPlayer.pause()
                // The video is paused first, then the work is posted with every ConfigData flag
                // set to false.
                mUploadMgr.postWork(PublishUploadMgr.ConfigData(
                    allowPublishWork = false,
                    joinCompetition = false,
                    allowPublishTemplate = false,
                    isShowChat = false,
                    isRemoveWatermark = false,
                    isAssociateDraft = false))
            }
        }
    }

    /** Render progress and its end reach the upload manager, which saves the video. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRenderUpdate(event: RenderUpdateEvent) {
        mUploadMgr.onRenderProgressUpdate(event)
    }

    // The system back button goes through the same discard check as the back icon.
    override fun onBackPressed() {
        handleBack()
    }

    /** Leaving a screen with recognised subtitles asks first, since they are not saved. */
    private fun handleBack() {
        // When opened from VIEW_FROM_CREATIVE, or when there are no subtitles, the screen closes
        // without asking. Choosing cancel in the dialog keeps the screen open.
        if (SceneEntitySetMgr.hasSubtitle() && mSource == VIEW_FROM_WORK) {
            val dialog = getDialogInstance(getS(R.string.cancel), getS(R.string.confirm), getS(R.string.subtitle_edit_discard))
            dialog.callback(SubtitleMainActivityHandleBack1, { finish() })
            dialog.show(supportFragmentManager, "discard")
        } else {
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        if (::videoPlayer.isInitialized) {
            // Playback is paused whenever the screen leaves the foreground.
            videoPlayer.pause()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any upload still running, then releases the player, word checker, upload
        // manager, dialog and both subtitle views.
        mPresenter.cancelUplpad()
        if (::videoPlayer.isInitialized) {
            videoPlayer.release()
        }
        if (::mSensitiveWordMgr.isInitialized) {
            mSensitiveWordMgr.disposable()
        }
        // mUploadMgr is used without a check because init sets it.
        mUploadMgr.disposed()
        mLoadingDialog.hide()
        subtitle_main_scroll.release()
        sw_subtitle_widget.release()
    }
}

/**
 * SHOW_TYPE_* are the values that mShowType can take.
 */
const val SHOW_TYPE_MAIN        = 0
const val SHOW_TYPE_LOADING     = 1
/**
 * Request codes that onActivityResult uses to tell the editor and the VIP centre apart.
 */
const val REQUEST_SUBTITLE_EDIT = 1
const val REQUEST_VIP_OPEN      = 2
//内部跳转历程，作为参数使用
const val VIEW_FROM_WORK = "view_from_work"
/**
 * When the screen is opened from creative, the back press skips the discard dialog.
 */
const val VIEW_FROM_CREATIVE = "view_from_creative"
