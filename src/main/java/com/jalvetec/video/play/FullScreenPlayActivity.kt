/*
 * Plays one video full screen from the launching intent's extras and hands the playback position
 * back to the caller when it closes. initView sets up the bars and click listeners, fixes the
 * orientation from the given dimensions, then initVideo wires the player callbacks. The first
 * onReady resizes the view and seeks to the requested start. The end of playback either opens the
 * share panel or rewinds, clicks lead to sharing or to goBack, and the lifecycle callbacks are
 * passed on to the player.
 */
package com.jalvetec.video.play

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.util.Size
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.gyf.immersionbar.ImmersionBar
import com.gyf.immersionbar.ktx.hideStatusBar
import com.jalvetec.business.data.UserInfo
import com.jalvetec.framework.utils.NetworkUtils
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.ActivityConfig
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.base.EmptyViewModel
import com.jalvetec.laihuabase.play.FullScreenMediaPlayer
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.isLocalPath
import com.jalvetec.laihuabase.utils.parseUri
import com.jalvetec.laihuabase.utils.setVisible
import com.jalvetec.kotlin.view.setVisible
import com.jalvetec.video.R
import com.jalvetec.video.share.POSTER
import com.jalvetec.video.share.ShareBean
import com.jalvetec.video.share.ShareHelper
import com.jalvetec.video.vm.Injection
import com.linx.mediakit.VideoDemuxer
import com.umeng.socialize.bean.SHARE_MEDIA
import kotlinx.android.synthetic.main.activity_com_full_player.*

class FullScreenPlayActivity : BaseVMActivity<EmptyViewModel>(), View.OnClickListener {

    // Extras are read lazily on first use, so the intent is read only when a value is first
    // needed; missing int extras fall back to 0, except VIEW_FROM, which falls back to -1.
    private val mVideoUrl by lazy { intent.getStringExtra("video_url") }
    private val mVideoId by lazy { intent.getStringExtra("video_id") }
    private val mVideoThumb by lazy { intent.getStringExtra("video_thumb") }
    private val mVideoWidth by lazy { intent.getIntExtra("video_width", 0) }
    private val mVideoHeight by lazy { intent.getIntExtra("video_height", 0) }
    private val mVideoTitle by lazy { intent.getStringExtra("video_title") }
    private val mSeekTime by lazy { intent.getIntExtra("seek_time", 0) }
    // This one value decides both whether the share panel appears (1, 3 or 4) and which pair
    // getShareSource returns.
    private val mViewFrom by lazy { intent.getIntExtra("VIEW_FROM", -1) }
    // Null when the extra is absent; a value of another type makes the cast throw
    // ClassCastException.
    private val mUserInfo by lazy { if (intent.hasExtra("user_info")) intent.getSerializableExtra("user_info") as UserInfo else null }
    private val shareHelper by lazy { ShareHelper(this) }
    // Limits the seek to mSeekTime to the first onReady, so any later onReady does not jump back
    // to the start position.
    private var mIsFirstSeek = true
    //是否展示分享
    private val mIsShowShare by lazy { mViewFrom == 1 || mViewFrom == 3 || mViewFrom == 4 }

    override fun getStatusBarColor(): Int {
        return Color.BLACK
    }

    override fun initView() {
        val immersionBar = ImmersionBar.with(this)
        hideStatusBar()
        immersionBar.transparentNavigationBar()
        immersionBar.init()
        tv_player_restart.round(22f, Color.parseColor("#32A5FF"))
        tv_player_restart.setOnClickListener(this)
        iv_share_poster.setOnClickListener(this)
        iv_share_wechat.setOnClickListener(this)
        iv_share_moments.setOnClickListener(this)
        iv_share_qq.setOnClickListener(this)
        iv_share_qzone.setOnClickListener(this)
        iv_share_weibo.setOnClickListener(this)
        iv_back.setOnClickListener(this)
        tv_title.setOnClickListener(this)
        iv_play_pause.setOnClickListener(this)
        // The orientation is requested before the player is configured in initVideo.
        handlerScreenRotation()
        initVideo()
    }

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.isSteep = true
    }

    override fun getLayoutResId(): Int = R.layout.activity_com_full_player

    override fun initVM(): EmptyViewModel {
        return ViewModelProvider(this, Injection.provideViewModelFactory()).get(EmptyViewModel::class.java)
    }

    override fun initData() {
    }

    override fun initObserve() {
    }

    private fun initVideo() {
        tv_title.text = mVideoTitle
        view_video_player.setVideoUrl(parseUri(mVideoUrl))
        view_video_player.setCover(mVideoThumb)
        view_video_player.showBackBtn(false)
        view_video_player.setFullScreenBtnStatus(true)
        // The player's own full-screen toggle leaves the activity the same way as Back, so the
        // position is still returned.
        view_video_player.setOnFullScreenChangeSize { goBack() }
        // The reported size drives the view's aspect ratio before the one-time initial seek.
        view_video_player.onReady = { width, height ->
            updateVideoSize(width, height)
            if (mIsFirstSeek) {
                view_video_player.seekTo(mSeekTime.toLong())
                mIsFirstSeek = false
            }
        }
        view_video_player.onControllerVisibleChange = { visible -> setVisible(cl_top_bar, visible) }
        view_video_player.onStart = { setVisible(iv_play_pause, false) }
        // The play button shows on pause, but stays hidden for a remote URL without Wi-Fi while
        // FullScreenMediaPlayer.mobileNetYes is false.
        view_video_player.onPause = {
            setVisible(iv_play_pause, true)
            if (!FullScreenMediaPlayer.mobileNetYes && !mVideoUrl.isLocalPath() && !NetworkUtils.isWifiConnected()) {
                setVisible(iv_play_pause, false)
            }
        }
        // For sources 1, 3 and 4, the share panel shows over a mask with the bottom controls
        // hidden; otherwise the video rewinds to 0 and waits on the play button.
        view_video_player.onEnd = {
            setVisible(cl_share_layout, mIsShowShare)
            if (mIsShowShare) {
                view_video_player.setMaskViewShow(true)
                view_video_player.setBottomControllShow(false)
            } else {
                view_video_player.seekTo(0)
                setVisible(iv_play_pause, true)
            }
        }
        view_video_player.fitVideo = false
    }

    private fun updateVideoSize(width: Int, height: Int) {
        // A ConstraintLayout ratio of "W,a:b" makes the width follow the height; if either
        // returned value is 0 or less, 16:9 is used.
        val (newWidth, newHeight) = VideoDemuxer.getVideoRatio(Size(width, height), 0)
        val lp = view_video_player.layoutParams as ConstraintLayout.LayoutParams
        lp.dimensionRatio = if (newWidth > 0 && newHeight > 0) "W,$newWidth:$newHeight" else "W,16:9"
        view_video_player.layoutParams = lp
    }

    private fun handlerScreenRotation() {
        // Portrait only when the height exceeds the width, e.g. 720x1280; equal sizes or absent
        // extras (0x0) give landscape.
        requestedOrientation =
            if (mVideoWidth <= mVideoHeight && mVideoHeight > mVideoWidth) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Undoes what onEnd set for the share case before playing again.
            tv_player_restart.id -> {
                setVisible(cl_share_layout, false)
                view_video_player.setMaskViewShow(false)
                view_video_player.setBottomControllShow(true)
                view_video_player.start()
            }
            iv_share_poster.id -> handlerShare(POSTER)
            iv_share_wechat.id -> handlerShare(SHARE_MEDIA.WEIXIN)
            iv_share_moments.id -> handlerShare(SHARE_MEDIA.WEIXIN_CIRCLE)
            iv_share_qq.id -> handlerShare(SHARE_MEDIA.QQ)
            iv_share_qzone.id -> handlerShare(SHARE_MEDIA.QZONE)
            iv_share_weibo.id -> handlerShare(SHARE_MEDIA.SINA)
            // The back icon and the title both close the screen through goBack.
            iv_back.id, tv_title.id -> goBack()
            iv_play_pause.id -> view_video_player.start()
        }
    }

    override fun onBackPressed() {
        goBack()
    }

    private fun goBack() {
        val intent = Intent()
        // The result uses the same "seek_time" key as the input, so the caller can resume from
        // where playback stopped here.
        intent.putExtra("seek_time", view_video_player.getCurrentTime())
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun handlerShare(share: SHARE_MEDIA) {
        val shareSource = getShareSource()
        // With no user info, the name and avatar are empty strings; the label from the pair
        // becomes the bean's source.
        val shareBean = ShareBean.Builder().setId(mVideoId).setTitle(mVideoTitle).setCover(getRealUrl(mVideoThumb))
            .setUrl(mVideoUrl).setUserName(if (mUserInfo != null) mUserInfo?.nickname else "")
            .setAvatarUrl(if (mUserInfo != null) mUserInfo?.headImgUrl else "").setSource(shareSource.second).creative()
        shareHelper.shareFunction(this, shareSource.first, shareBean, share)
    }

    // The first value of the pair goes to shareFunction and the second is the source label;
    // sources 1 and 3 map alike, and unlisted values give 0.
    private fun getShareSource() = when (mViewFrom) {
        1 -> (1 to "模版详情")
        5 -> (0 to "共享中心")
        6 -> (0 to "本地上传视频")
        4 -> (2 to "我的作品")
        2 -> (4 to "发现详情")
        3 -> (1 to "模版详情")
        else -> (0 to "未知")
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is released after the base class's teardown.
        view_video_player.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        view_video_player.onResume()
    }

    override fun onPause() {
        super.onPause()
        view_video_player.onPause()
    }
}
