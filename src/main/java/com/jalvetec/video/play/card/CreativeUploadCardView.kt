/*
 * Card shown for a locally chosen video. Its host context must be ComVideoPlayActivity. loadData
 * stores the Serializable as a path string, which then serves as both the video and the cover URL.
 * The card reports no author, a fixed title and an empty id, and it hides the fullscreen button.
 * Tapping the use-video button returns RESULT_OK to the host activity and closes it.
 */
package com.jalvetec.video.play.card

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView

import com.jalvetec.business.data.UserInfo
import com.jalvetec.framework.utils.function.round
import com.jalvetec.video.R
import com.jalvetec.video.play.ComVideoPlayActivity

import io.reactivex.Completable

import java.io.Serializable

class CreativeUploadCardView(context: Context) : BaseCardView(context), View.OnClickListener {

    /**
     * Set only when the Completable from loadData is subscribed. Reading it earlier through
     * getVideoUrl or getCoverUrl throws UninitializedPropertyAccessException.
     */
    private lateinit var mImgPath: String
    /**
     * The cast is deferred until the first click, so a different host context fails only at that
     * point with ClassCastException.
     */
    private val activity: ComVideoPlayActivity by lazy {
        context as ComVideoPlayActivity
    }

    override fun getResId() = R.layout.layout_video_card_upload


    override fun initLayout() {
        findViewById<TextView>(R.id.tv_use_video).round(22f, Color.parseColor("#32A5FF"))
        findViewById<TextView>(R.id.tv_use_video).setOnClickListener(this)
    }

    override fun loadData(data: Serializable): Completable {
        return Completable.create {
            // Completable.create catches a failed cast here for non-String data and reports it
            // through onError.
            mImgPath = data as String
            it.onComplete()
        }
    }

    override fun getVideoUrl(): String {
        return mImgPath
    }

    override fun getCoverUrl(): String {
        return mImgPath
    }

    override fun getUserInfo(): UserInfo? {
        return null
    }

    override fun getTitle(): String {
        return "本地视频"
    }


    override fun getShowFullBtn(): Boolean {
        return false
    }

    override fun getVideoId(): String {
        return ""
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_use_video -> {
                // The result is set before goBack so that the caller receives RESULT_OK.
                activity.setResult(Activity.RESULT_OK)
                activity.goBack()
            }
        }
    }
}
