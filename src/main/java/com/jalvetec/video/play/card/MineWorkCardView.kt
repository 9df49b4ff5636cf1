/*
 * Shows a video owned by the signed-in user inside the play activity, with the account's avatar,
 * nickname and the video title, and offers share and save-to-gallery actions. loadData must run
 * before anything else, because every getter and handler reads the lateinit mVideoData that it
 * sets. Share packs the video into a ShareBean and opens ShareActivity. Download first asks for
 * storage permission, then saves the file to the gallery while the host activity shows a progress
 * dialog. Play time is reported as a videoPlay event, and modifyVideoTitle keeps the shown title
 * in step after an edit.
 */
package com.jalvetec.video.play.card

import android.Manifest
import android.content.Context
import android.view.View
import com.jalvetec.business.data.UserInfo
import com.jalvetec.business.data.VideoData
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.statics.StatisHelper
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.isFileExists
import com.jalvetec.laihuabase.utils.isLocalPath
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.utils.setVisible
import com.jalvetec.video.R
import com.jalvetec.video.play.ComVideoPlayActivity
import com.jalvetec.video.share.ShareActivity
import com.jalvetec.video.share.ShareBean
import com.jalvetec.video.share.ShareHelper
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.Serializable
import org.json.JSONObject
import com.jalvetec.framework.utils.file.notifyGallery
import com.jalvetec.laihuabase.utils.saveVideoToGallery
import com.jalvetec.laihuabase.widget.dialog.getDescDialogInstance
import kotlinx.android.synthetic.main.layout_video_card_mine.view.*

class MineWorkCardView(context: Context) : BaseCardView(context), View.OnClickListener {

    // The icon and the text of each action share this listener, so onClick treats each pair as one
    // button.
    override fun initLayout() {
        tv_share.setOnClickListener(this)
        iv_share.setOnClickListener(this)
        tv_download.setOnClickListener(this)
        iv_download.setOnClickListener(this)
    }

    // Set only in loadData; reading it earlier throws UninitializedPropertyAccessException.
    private lateinit var mVideoData: VideoData
    // The card works only inside ComVideoPlayActivity; any other context fails with
    // ClassCastException on first access, which lazy delays until then.
    private val activityLazy: ComVideoPlayActivity by lazy {
        context as ComVideoPlayActivity
    }

    override fun getResId(): Int {
        return R.layout.layout_video_card_mine
    }


    // The full-screen button is offered only for remote URLs, never for local files.
    override fun getShowFullBtn(): Boolean {
        return !mVideoData.url.isLocalPath()
    }

    // The cast and the view updates run inside Completable.create on the main thread because they
    // touch views; a non-VideoData argument throws there and reaches the subscriber as onError.
    override fun loadData(data: Serializable): Completable {
        return Completable.create {
            mVideoData = data as VideoData
            updateView()
            it.onComplete()
        }.subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    private fun updateView() {

        // Local videos can't be shared or downloaded; a missing local file closes the player
        if (mVideoData.url.isLocalPath()) {
            if (!isFileExists(mVideoData.url)) {
                ToastUtils.show("打开失败，本地相册无此视频")
                activity.goBack()
                // Returns early so the header is not bound for a card whose activity is already
                // closing.
                return
            }
            tv_share.setVisible(false)
            iv_share.setVisible(false)
            tv_download.setVisible(false)
            iv_download.setVisible(false)
        }

        // The header always uses the signed-in account, not mVideoData.mUserInfo, which
        // getUserInfo returns.
        val userInfo = AccountMgr.getUserInfo()
        // With a null avatar URL, no image is loaded and the view keeps its current content.
        userInfo.headImgUrl?.let { loadImage(context, it, iv_user_face) }
        tv_user_nickname.text = userInfo.nickname
        tv_title.text = mVideoData.title
    }

    override fun getVideoUrl(): String? {
        return mVideoData.url
    }

    override fun getCoverUrl(): String? {
        return mVideoData.thumbnailUrl
    }

    override fun getVideoId(): String? {
        return mVideoData.id
    }

    override fun getUserInfo(): UserInfo? {
        return mVideoData.mUserInfo
    }

    override fun getTitle(): String? {
        return mVideoData.title
    }

    override fun onClick(v: View?) {
        v?.let {
            when (it.id) {
                R.id.iv_share,
                R.id.tv_share -> {
                    handlerShare()
                }
                R.id.iv_download,
                R.id.tv_download -> {
                    handlerDownload()
                }
            }
        }
    }

    private fun handlerShare() {
        // id!! throws NullPointerException when the video has no id. The cover comes from
        // realThumbnail resolved through getRealUrl, not from thumbnailUrl.
        ShareActivity.goShareActivity(
                activity, ShareHelper.SHARE_TYPE_CREATION,
                ShareBean
                        .Builder()
                        .setUrl(mVideoData.url)
                        .setId(mVideoData.id!!)
                        .setTitle(mVideoData.title)
                        .setDes(getS(R.string.person_works_share))
                        .setCover(mVideoData.realThumbnail.getRealUrl())
                        .setNeedOperation(true)
                        .setUserName(AccountMgr.getUserInfo().nickname)
                        .setAvatarUrl(AccountMgr.getUserInfo().headImgUrl)
                        .setSource("我的作品")
                        .creative()
        )
    }

    private fun handlerDownload() {
        // A video without an id gets a millisecond timestamp string, so the saved file still has
        // an identifier.
        val id = if (mVideoData.id.isNullOrEmpty()) System.currentTimeMillis().toString() else mVideoData.id!!
        // If the activity has no permission helper, the safe calls stop here and nothing happens.
        activity.getMRxPermissions()?.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                ?.subscribe { res ->
                    if (res) {
                        activity.showProgressDialog()
                        // The progress callback turns bytes into a percent, for example 512 of
                        // 2048 gives 25.
                        saveVideoToGallery(context, mVideoData.url.getRealUrl(), mVideoData.title, id,
                                {
                                    activity.hideProgressDialog()
                                    ToastUtils.show(R.string.publish_save_to_gallery)
                                    // The first element of the result is passed to notifyGallery,
                                    // so the gallery sees the new file.
                                    if (it != null) {
                                        context?.notifyGallery(it.first)
                                    }
                                },
                                { progress, total ->
                                    activity.showProgressDialog((progress.toFloat() / total * 100).toInt())
                                },
                                {
                                    activity.hideProgressDialog()
                                    ToastUtils.show("保存失败")
                                    it.printStackTrace()
                                })
                    } else {
                        getDescDialogInstance(
                                getS(R.string.cancel),
                                getS(R.string.permission_deny_retry),
                                getS(R.string.permission_deny_save_to_gallery),
                                getS(R.string.permission_deny_title),
                                false
                        ).apply {
                            // Retry calls handlerDownload again, which asks for permission once
                            // more; another denial shows this dialog again.
                            rightClick = {
                                handlerDownload()
                            }
                        }.show(activity.supportFragmentManager, "deny")
                    }
                }
    }

    override fun trackPlayTime(time: Int) {
        trackVideoPlay(time)
    }

    private fun trackVideoPlay(time: Int) {
        val jsonObject = JSONObject()
        jsonObject.put("content_id", mVideoData.id)
        jsonObject.put("content_name", mVideoData.title)
        jsonObject.put("is_finish", activity.isPlayFinish)
        // A finished play reports the video's full length instead of the timer value.
        jsonObject.put("play_duration", if (activity.isPlayFinish) mVideoData.during else time)
        jsonObject.put("source", activity.mSource)
        StatisHelper.trackEvent("videoPlay", jsonObject)
    }

    private val activity: ComVideoPlayActivity
        get() = activityLazy

    fun modifyVideoTitle(id: String, title: String) {
        // Updates for other videos are ignored. Because mVideoData itself changes, a later share
        // or tracking event also uses the new title.
        if (id == mVideoData.id) {
            mVideoData.title = title
            tv_title.text = mVideoData.title
        }
    }
}
