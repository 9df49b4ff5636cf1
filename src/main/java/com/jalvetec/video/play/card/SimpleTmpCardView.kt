/*
 * Shows a template as a video card. loadData only casts and stores the TemplateData payload and
 * completes without touching any views, and initLayout does nothing. The getters read the stored
 * template, so they need loadData subscribed first. Play tracking sends a videoPlay event built
 * from the template and the hosting activity's state.
 */
package com.jalvetec.video.play.card

import android.content.Context
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.UserInfo
import com.jalvetec.laihuabase.statics.StatisHelper
import com.jalvetec.video.R
import com.jalvetec.video.play.ComVideoPlayActivity
import io.reactivex.Completable
import java.io.Serializable
import org.json.JSONObject

class SimpleTmpCardView(context: Context) : BaseCardView(context) {

    private val activity: ComVideoPlayActivity by lazy {
        context as ComVideoPlayActivity
    }
    /**
     * Assigned only in loadData; getters throw if called before it because it is lateinit.
     */
    private lateinit var mTemplateData: TemplateData
    override fun loadData(data: Serializable): Completable {
        // The cast runs on subscription, so a payload that is not TemplateData ends the
        // Completable with an error.
        return Completable.create {
            mTemplateData = data as TemplateData
            it.onComplete()
        }
    }

    override fun getVideoUrl() = mTemplateData.videoUrl

    override fun getCoverUrl() = mTemplateData.thumbnailUrl

    override fun getVideoId() = mTemplateData.id

    override fun getUserInfo(): UserInfo? = mTemplateData.userInfo

    override fun getTitle() = mTemplateData.title

    override fun getResId() = R.layout.layout_video_card_simple

    override fun initLayout() {

    }

    override fun trackPlayTime(playTime: Int) {
        trackVideoPlay(playTime)
    }

    private fun trackVideoPlay(playTime: Int) {
        JSONObject().also {
            it.put("content_id", mTemplateData.id)
            it.put("content_name", mTemplateData.title)
            it.put("is_finish", activity.isPlayFinish)
            // When the activity says playback finished, the full template duration replaces
            // playTime; for example, duration 15 with playTime 14 reports 15.
            it.put("play_duration", if (activity.isPlayFinish) mTemplateData.duration else playTime)
            it.put("source", activity.mSource)
        }.run {
            StatisHelper.trackEvent("videoPlay", this)
        }
    }
}
