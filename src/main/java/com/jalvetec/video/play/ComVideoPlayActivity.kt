/*
 * Shows one video with a detail card below it, and the card type is chosen from the integer
 * VIEW_FROM extra that start() puts into the launching intent. During initView the card is built
 * and its loadData stream is subscribed to. Once that stream emits, the player gets the card's
 * video URL, cover and full-screen flag; an error closes the screen. Player callbacks toggle the
 * play/pause overlay, and the full-screen callback hands the current position to
 * FullScreenPlayActivity, which returns a position to seek to. Results from login, VIP and
 * purchase screens reload or notify the card, and onDestroy releases the subscriptions, then the
 * card, then the player.
 */
package com.jalvetec.video.play

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Size
import android.view.View

import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider

import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.dao.VIPMgr
import com.jalvetec.business.data.rxevent.CreationOperationEvent
import com.jalvetec.framework.utils.NetworkUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.kotlin.view.setVisible
import com.jalvetec.laihuabase.base.ActivityConfig
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.base.EmptyViewModel
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.play.FullScreenMediaPlayer
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.laihuabase.utils.LottieLoadHelper
import com.jalvetec.laihuabase.utils.isLocalPath
import com.jalvetec.laihuabase.utils.parseUri
import com.jalvetec.laihuabase.utils.plusAssign
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.widget.dialog.ProgressDialog
import com.jalvetec.video.R
import com.jalvetec.video.account.LoginActivity
import com.jalvetec.video.play.card.BaseCardView
import com.jalvetec.video.play.card.CreativeUploadCardView
import com.jalvetec.video.play.card.FindCardView
import com.jalvetec.video.play.card.MineWorkCardView
import com.jalvetec.video.play.card.ShareCenterCardView
import com.jalvetec.video.play.card.SimpleTmpCardView
import com.jalvetec.video.play.card.TemplateCardView
import com.jalvetec.video.vip.VipCenterActivity
import com.jalvetec.video.vm.Injection
import com.linx.mediakit.VideoDemuxer

import io.reactivex.disposables.CompositeDisposable

import java.io.Serializable

import kotlinx.android.synthetic.main.activity_com_video_player.*

/**
 * 通用播放页装配
 */
class ComVideoPlayActivity : BaseVMActivity<EmptyViewModel>(), View.OnClickListener {
    // Keeps the full-screen result apart from the fixed codes 291, 292 and 24897 that
    // onActivityResult also handles.
    companion object {
        private const val REQUEST_CODE_FULL_SCREEN = 809

        /**
         * viewFrom has to be one of the values getCardView maps (1 to 6); any other value makes
         * initView throw when the screen is created.
         */
        fun start(
            context: Context,
            viewFrom: Int,
            data: Serializable,
            source: String = "通用播放页"
        ) {
            Intent().let {
                it.putExtra("data", data)
                it.putExtra("VIEW_FROM", viewFrom)
                it.putExtra("source", source)
                it.setClass(context, ComVideoPlayActivity::class.java)
                context.startActivity(it)
            }
        }
    }

    private lateinit var mLoadingDialog: ProgressDialog

    // Falls back to -1 when the extra is absent; getCardView rejects that value and getViewTitle
    // turns it into an empty title.
    private val mViewFromInt by lazy {
        intent.getIntExtra("VIEW_FROM", -1)
    }
    private val mData by lazy {
        intent.getSerializableExtra("data")
    }

    val mSource by lazy {
        intent.getStringExtra("source")
    }

    private val mComposite = CompositeDisposable()
    // Assigned in initBottomCardView during initView; the player callbacks, onBackPressed and
    // onDestroy read it without a check, so they depend on initView having run first.
    private lateinit var mCardView: BaseCardView
    // Set to true in onEnd and never reset in this class.
    var isPlayFinish = false

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.isPermissions = true
        activityConfig.isSteep = true
        activityConfig.isApplyRxBus = true
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_com_video_player
    }

    override fun initView() {
        ImmersionBar.with(this)
            .titleBar(R.id.toolbarLayout)
            .statusBarColor(R.color.white)
            .statusBarDarkFont(true)
            .init()
        mLoadingDialog = ProgressDialog(this)
        title_bar_back_img.setOnClickListener { finish() }
        // The card has to exist before the callbacks below are attached, because they read
        // mCardView.
        initBottomCardView()
        title_bar_title_tv.text = getViewTitle()
        full_video_player.showBackBtn(false)
        iv_play_pause.setOnClickListener(this)
        full_video_player.fitVideo = false
        full_video_player.onReady = { w, h ->
            updateVideoSize(w, h)
        }
        full_video_player.onStart = {
            iv_play_pause.setVisible(false)
        }
        // The overlay is shown on pause, then hidden again when mobile playback is not allowed,
        // the URL is not a local path and there is no Wi-Fi, so in that state the user cannot
        // resume by tapping it.
        full_video_player.onPause = {
            iv_play_pause.setVisible(true)
            if (!FullScreenMediaPlayer.mobileNetYes && !mCardView.getVideoUrl().isLocalPath() && !NetworkUtils.isWifiConnected()) {
                iv_play_pause.setVisible(false)
            }
        }
        // Rewinds to position 0 so that tapping the overlay replays the video from the start.
        full_video_player.onEnd = {
            isPlayFinish = true
            full_video_player.seekTo(0)
            iv_play_pause.setVisible(true)
        }
        // seek_time carries the current position so the full-screen screen continues from that
        // point, and the embedded player is paused after the launch.
        full_video_player.setOnFullScreenChangeSize {
            val videoSize = full_video_player.videoSize
            val fullScreenIntent = Intent(this, FullScreenPlayActivity::class.java)
            fullScreenIntent.putExtras(
                bundleOf(
                    "video_id" to mCardView.getVideoId(),
                    "video_url" to mCardView.getVideoUrl(),
                    "video_thumb" to mCardView.getCoverUrl(),
                    "video_width" to videoSize.width,
                    "video_height" to videoSize.height,
                    "video_title" to mCardView.getTitle(),
                    "user_info" to mCardView.getUserInfo(),
                    "VIEW_FROM" to mViewFromInt,
                    "seek_time" to full_video_player.getCurrentTime()
                )
            )
            startActivityForResult(fullScreenIntent, REQUEST_CODE_FULL_SCREEN)
            full_video_player.onPause()
        }
    }

    private fun getViewTitle(): String {
        // Sources 1 and 3 share the template-preview title; source 5 has no entry here and gets an
        // empty title.
        return when (mViewFromInt) {
            1,
            3 -> {
                "模板预览"
            }
            2 -> {
                "精彩案例"
            }
            4 -> {
                "我的作品"
            }
            6 -> {
                "本地视频"
            }
            else -> ""
        }
    }

    private fun initBottomCardView() {
        mCardView = getCardView()
        // The subscription goes into mComposite so onDestroy can dispose it. The player is
        // configured only after the card's data has loaded, because the URL, cover and full-screen
        // flag come from the card. On error the screen finishes through goBack.
        mComposite += mCardView.loadData(mData).schedule().subscribe({
            full_video_player.setVideoUrl(parseUri(mCardView.getVideoUrl()))
            full_video_player.setCover(mCardView.getCoverUrl())
            full_video_player.setFullScreenBtnShow(mCardView.getShowFullBtn())
        }, {
            it.printStackTrace()
            goBack()
        })
        // The card is added to the layout at once, before loadData has emitted anything.
        bottom_container.addView(mCardView)
    }

    private fun getCardView(): BaseCardView {
        return when (mViewFromInt) {
            1 -> TemplateCardView(this)
            2 -> FindCardView(this)
            4 -> MineWorkCardView(this)
            5 -> ShareCenterCardView(this)
            3 -> SimpleTmpCardView(this)
            6 -> CreativeUploadCardView(this)
            else -> throw IllegalArgumentException("未知界面来源$mViewFromInt")
        }
    }

    override fun onBackPressed() {
        // The card gets the first chance to consume the back press; the activity handles it only
        // when interceptBack returns false.
        if (!mCardView.interceptBack()) {
           super.onBackPressed()
        }
    }

    private fun updateVideoSize(viewWidth: Int, viewHeight: Int) {
        // The first element of the returned pair is used as the ratio and the second as the
        // rotation, and both go to the player.
        val videoRatio = VideoDemuxer.getVideoRatio(Size(viewWidth, viewHeight), 0)
        val radio = videoRatio.first
        val rotate = videoRatio.second
        full_video_player.changeVideoRadio(radio,rotate)
    }

    override fun onPause() {
        super.onPause()
        full_video_player.onPause()
    }

    // true pauses the player, and false starts it.
    fun pauseVideo(isPause: Boolean) {
        if (isPause) {
            full_video_player.onPause()
        } else {
            full_video_player.start()
        }
    }

    override fun onResume() {
        super.onResume()
        full_video_player.onResume()
    }

    override fun initData() {
    }

    override fun initObserve() {
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_play_pause -> {
                full_video_player.start()
            }
        }
    }

    fun goBack() {
        finish()
    }

    override fun getStatusBarColor(): Int {
        return Color.WHITE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // The card is cast to TemplateCardView and told whether the returning screen reported
            // RESULT_OK.
            24897 -> {
                (mCardView as TemplateCardView).handlerBuyCallback(resultCode == Activity.RESULT_OK)
            }
            // After the login screen returns, the card reloads only if a user is now logged in; a
            // toast appears in both cases.
            291 -> {
                if (AccountUtils.hasLogined()) {
                    refreshCardView()
                    ToastUtils.show(R.string.login_success)
                } else {
                    ToastUtils.show(R.string.must_login)
                }
            }
            // After the VIP screen returns, the card reloads only if the current user now counts
            // as a video VIP; otherwise nothing changes.
            292 -> {
                if (VIPMgr.instance.isVideoVip(AccountUtils.getUserId())) {
                    refreshCardView()
                }
            }
            REQUEST_CODE_FULL_SCREEN -> {
                // -1 means no position came back, either because data is null or the extra is
                // missing. For example, a returned 15000 seeks the player to 15000L.
                val intExtra = data?.getIntExtra("seek_time", -1) ?: -1
                if (intExtra != -1) {
                    full_video_player.seekTo(intExtra.toLong())
                }
            }
            else -> {
            }
        }
    }

    private fun refreshCardView() {
        // This reload is tied to the view model's disposables rather than mComposite, and the
        // subscriber does nothing with the emitted value or the error.
        mViewModel.addDisposable(mCardView.loadData(mData).schedule().subscribe({

        }, {

        }))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing first stops a pending loadData callback from reaching the player during
        // teardown. The card then receives the final playback position before the player is
        // destroyed.
        mComposite.dispose()
        mCardView.onDestroy(full_video_player.getCurrentTime())
        full_video_player.onDestroy()
    }

    fun showProgressDialog() {
        // The isInitialized check covers calls made before initView has assigned the dialog; each
        // show resets the progress to 0.
        if (this::mLoadingDialog.isInitialized) {
            mLoadingDialog.setProgress(0)
            mLoadingDialog.show()
        }
    }

    fun hideProgressDialog() {
        if (this::mLoadingDialog.isInitialized) {
            mLoadingDialog.hide()
        }
    }

    fun showProgressDialog(progress: Int) {
        // Progress is applied only while the dialog is showing, so showProgressDialog() has to be
        // called first.
        if (this::mLoadingDialog.isInitialized && mLoadingDialog.isShowing) {
            mLoadingDialog.setProgress(progress)
        }
    }

    fun playLottieAnimator(name: String, resArr: ArrayList<Pair<String, Bitmap>>) {
        LottieLoadHelper.loadLottie(iv_lottie, name, resArr)
    }

    // Delivered on the main thread through the RxBus subscription that isApplyRxBus enables in
    // initActivityConfig.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun creationOperation(event: CreationOperationEvent) {
        // A title change is applied only for source 4 when the card is a MineWorkCardView.
        if (event.operateType == "modify_title" &&
                mViewFromInt == 4 &&
                mCardView is MineWorkCardView) {
            (mCardView as MineWorkCardView).modifyVideoTitle(event.id, event.operateVale)
        }
    }

    override fun initVM(): EmptyViewModel {
        return ViewModelProvider(this, Injection.provideViewModelFactory()).get(EmptyViewModel::class.java)
    }

    // Request code 292 sends the result to the VIP branch of onActivityResult.
    fun goOpenVIP() {
        Intent(this, VipCenterActivity::class.java).run {
            startActivityForResult(this, 292)
        }
    }

    // Request code 291 sends the result to the login branch of onActivityResult.
    fun goLogin() {
        Intent(this, LoginActivity::class.java).run {
            startActivityForResult(this, 291)
        }
    }

    fun goBuyTemplate(data: TemplateData) {
    }

}
