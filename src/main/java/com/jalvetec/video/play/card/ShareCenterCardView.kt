/*
 * Plays a shared cloud material as a video card. loadData casts the payload to CloudMaterialBean,
 * stores it, fills in the title and bottom bar, and then completes. The getters that the base card
 * uses read that stored bean, so they work only after loadData has been subscribed. The bottom
 * bar's delete and loading callbacks drive the hosting activity. Play time is reported as a
 * videoPlay event.
 */
package com.jalvetec.video.play.card

import android.content.Context
import android.widget.TextView
import com.jalvetec.business.data.UserInfo
import com.jalvetec.laihuabase.model.CloudMaterialBean
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.statics.StatisHelper
import com.jalvetec.video.R
import com.jalvetec.video.view.ShareCenterBottomView
import com.jalvetec.video.play.ComVideoPlayActivity
import io.reactivex.Completable
import java.io.Serializable
import org.json.JSONObject

class ShareCenterCardView(context: Context) : BaseCardView(context) {

    /**
     * The cast runs on first use, so a host that is not ComVideoPlayActivity fails only when a
     * callback or tracking first touches it.
     */
    private val activity: ComVideoPlayActivity by lazy {
        context as ComVideoPlayActivity
    }
    /**
     * Assigned only in loadData; reading it earlier throws because it is lateinit.
     */
    private lateinit var mBean: CloudMaterialBean

    override fun loadData(data: Serializable): Completable {
        // Nothing runs until the Completable is subscribed; a payload of another type throws at
        // the cast and reaches the subscriber as an error.
        return Completable.create {
            mBean = data as CloudMaterialBean
            updateView()
            it.onComplete()
        }
    }

    private fun updateView() {
        findViewById<TextView>(R.id.tv_title).run {
            text = mBean.title
        }
        findViewById<ShareCenterBottomView>(R.id.view_bottom_card).run {
            // The bottom bar gets a one-item list, and a null title is passed as an empty string.
            setMaterialData(arrayListOf(MediaMaterial(
                mBean.id,
                mBean.url,
                mBean.thumbnailUrl,
                mBean.title.orEmpty(),
                mBean.duration
            )))
        }
        findViewById<ShareCenterBottomView>(R.id.view_bottom_card).setMediaType(3)
        // Deleting from the bottom bar leaves the player by going back.
        findViewById<ShareCenterBottomView>(R.id.view_bottom_card).setDeleteCallback {
            activity.goBack()
        }
        findViewById<ShareCenterBottomView>(R.id.view_bottom_card).setLoadingDialogCallback {
            // true shows the activity's loading dialog and false dismisses it.
            if(it){
                activity.showLoadingDialog()
            }else{
                activity.dismissLoadingDialog()
            }
        }
    }

    override fun getVideoUrl() = mBean.url

    /**
     * A missing thumbnail gives an empty cover url.
     */
    override fun getCoverUrl() = mBean.thumbnailUrl ?: ""

    override fun getVideoId() = mBean.id

    override fun getTitle() = mBean.title

    override fun getResId() = R.layout.layout_video_card_share

    override fun getUserInfo(): UserInfo? = null

    override fun initLayout() {

    }

    override fun onDestroy(playTime: Int) {
        super.onDestroy(playTime)
        // Releases the bottom bar after the base cleanup has run.
        findViewById<ShareCenterBottomView>(R.id.view_bottom_card).onDestroy()
    }

    override fun trackPlayTime(playTime: Int) {
        trackVideoPlay(playTime)
    }

    private fun trackVideoPlay(playTime: Int) {
        JSONObject().also {
            it.put("content_id", mBean.id)
            it.put("content_name", mBean.title)
            it.put("is_finish", activity.isPlayFinish)
            // Finished playback reports the material's full duration instead of the measured time;
            // for example, duration 30 with playTime 28 reports 30.
            it.put("play_duration", if (activity.isPlayFinish) mBean.duration else playTime)
            it.put("source", activity.mSource)
        }.run<JSONObject, Unit> {
            StatisHelper.trackEvent("videoPlay", this)
        }
    }


}
