/*
 * Shows a Find-page video's title, author avatar and nickname, like and comment counts and like
 * icon, and routes share, like and comment taps. loadData casts the payload to TemplateData, fills
 * the views and builds a CommentView synchronously, then returns a Completable that completes at
 * once; the getters read back from that same stored data. A like calls the API, toggles the stored
 * state only on success, then refreshes the icon and count, plays a Lottie animation through the
 * host activity and posts a bus event. Comment-count changes arrive through an RxBus subscriber,
 * and play, comment and like events go to analytics through trackFind.
 */
package com.jalvetec.video.play.card

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.jalvetec.business.data.CodeData
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.UpdateCommentData
import com.jalvetec.business.data.UserInfo
import com.jalvetec.business.data.isGreat
import com.jalvetec.business.data.rxevent.FindGreatStateEvent
import com.jalvetec.business.data.toggleGreat
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.time.DateTools
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.laihuabase.statics.StatisHelper
import com.jalvetec.laihuabase.utils.LottieName
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.video.R
import com.jalvetec.video.find.comment.CommentView
import com.jalvetec.video.play.ComVideoPlayActivity
import com.jalvetec.video.share.ShareActivity
import com.jalvetec.video.share.ShareBean
import com.jalvetec.video.share.ShareHelper

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.Serializable

import kotlinx.android.synthetic.main.layout_video_card_find.view.*

import org.json.JSONObject

/**
 * 发现作品详情视图
 */
class FindCardView(context: Context) : BaseCardView(context), View.OnClickListener {
    /**
     * Layout whose synthetic view references, such as tv_share and iv_collection, this class uses
     * directly.
     */
    override fun getResId(): Int = R.layout.layout_video_card_find

    /**
     * The cast runs on first use and throws ClassCastException if the card's context is not a
     * ComVideoPlayActivity.
     */
    private val activity: ComVideoPlayActivity by lazy {
        context as ComVideoPlayActivity
    }
    /**
     * Set only by loadData. Reading it earlier throws, which is why trackFind checks
     * isInitialized.
     */
    private lateinit var mTemplateData: TemplateData
    /**
     * Rebuilt by setData on every loadData. onDestroy, onClick and interceptBack all expect it to
     * exist already.
     */
    private lateinit var mCommentView: CommentView

    /**
     * Each action has an icon and a label that share this listener, so onClick matches their ids
     * in pairs.
     */
    override fun initLayout() {
        tv_share.setOnClickListener(this)
        tv_collection.setOnClickListener(this)
        tv_comment.setOnClickListener(this)
        iv_share.setOnClickListener(this)
        iv_collection.setOnClickListener(this)
        iv_comment.setOnClickListener(this)
    }

    /**
     * The play event is reported before the comment view is torn down, and playTime becomes
     * play_duration unless playback finished.
     */
    override fun onDestroy(playTime: Int) {
        super.onDestroy(playTime)
        trackFind(FIND_PLAY_STATISTICAL, playTime)
        mCommentView.onDestroy()
    }

    /**
     * All view work happens here, before the Completable exists. The Completable only signals
     * completion and has no error path. A payload that is not TemplateData throws
     * ClassCastException.
     */
    override fun loadData(data: Serializable): Completable {
        mTemplateData = data as TemplateData
        setData()
        return Completable.create {
            it.onComplete()
        }
    }

    private fun setData() {
        tv_collection.text = mTemplateData.timeGreat
        tv_comment.text = mTemplateData.timeComment
        tv_title.text = mTemplateData.title

        loadImage(context, mTemplateData.userInfo?.headImgUrl, iv_user_face)

        // If the user info or nickname is null, the view keeps whatever text it already had.
        mTemplateData.userInfo?.nickname?.apply {
            tv_user_nickname.text = this
        }

        // The comment view's state-change flag goes straight to activity.pauseVideo, so opening or
        // closing comments controls playback.
        mCommentView = CommentView(mTemplateData.id, mTemplateData.userId, context)
        mCommentView.setOnStateChangeListener {
            activity.pauseVideo(it)
        }
        // The initial icon reflects the current like state, matching what updateGreatInfo sets
        // after a toggle.
        val collectionId = if (mTemplateData.isGreat())
            R.drawable.icon_find_collection_pressed
        else R.drawable.icon_find_collection
        iv_collection.setImageResource(collectionId)
    }

    override fun getVideoUrl(): String? {
        return mTemplateData.url
    }

    override fun getCoverUrl(): String? {
        return mTemplateData.thumbnailUrl
    }

    override fun getVideoId(): String? {
        return mTemplateData.id
    }

    override fun getUserInfo(): UserInfo? {
        return mTemplateData.userInfo
    }

    override fun getTitle(): String? {
        return mTemplateData.title
    }

    /**
     * A null view matches no branch and is ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_share,
            R.id.tv_share -> {
                // A missing userInfo becomes empty strings for name and avatar. The cover goes
                // through getRealUrl before sharing.
                ShareActivity.goShareActivity(activity as Activity,
                        ShareHelper.SHARE_TYPE_FIND_DETAIL,
                        ShareBean.Builder()
                                .setUrl(mTemplateData.url)
                                .setId(mTemplateData.id)
                                .setTitle(mTemplateData.title)
                                .setCover(mTemplateData.thumbnailUrl.getRealUrl())
                                .setNeedOperation(true)
                                .setUserName(if (mTemplateData.userInfo != null) mTemplateData.userInfo!!.nickname else "")
                                .setAvatarUrl(if (mTemplateData.userInfo != null) mTemplateData.userInfo!!.headImgUrl else "")
                                .setSource("发现详情")
                                .creative())
            }
            R.id.iv_collection,
            R.id.tv_collection -> {
                // Logged-out users get a toast and the login screen, and no request is sent.
                if (AccountUtils.hasLogined()) {
                    requestGreat(mTemplateData)
                } else {
                    ToastUtils.show(R.string.must_login)
                    activity.goLogin()
                }
            }
            R.id.iv_comment,
            R.id.tv_comment -> {
                mCommentView.show(activity as AppCompatActivity)
            }
        }
    }

    /**
     * Back first closes an open comment view and consumes the press. Returning false lets the
     * caller handle back normally.
     */
    override fun interceptBack(): Boolean {
        if (mCommentView.isShowing()) {
            mCommentView.hide()
            return true
        }
        return false
    }

    /* 点赞 */
    @SuppressLint("CheckResult")
    private fun requestGreat(templateData: TemplateData) {
        // The request runs on the io scheduler and results arrive on the main thread. The
        // disposable is handed to addDisposable.
        val disposable = RetrofitMgr.getCommonRetrofit()
                .create(JalveTecApi.HomeApi::class.java)
                .findGreat(templateData.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<CodeData> { codeData: CodeData ->
                    if (codeData.isOk) {
                        mTemplateData.toggleGreat()
                        // This runs only on success so the icon, count and toast match
                        // mTemplateData's new state. A failed request leaves the state
                        // untoggled, so the UI keeps showing the old state.
                        updateGreatInfo(templateData, iv_collection, tv_collection)
                    } else {
                        // The server answered but rejected the like, so a generic failure toast is
                        // shown and the state is left untouched.
                        val string = ViewUtils.getString(R.string.like_failed)
                        ToastUtils.show(string)
                    }

                }, Consumer<Throwable> {
                    // Network or parsing errors show the exception's message, falling back to the
                    // like_failed text when it is null.
                    val message = it.message ?: ViewUtils.getString(R.string.like_failed)
                    ToastUtils.show(message)
                })
        addDisposable(disposable)
    }

    /**
     * Called after toggleGreat, so isGreat already reports the new state and picks the matching
     * toast, animation and icon.
     */
    private fun updateGreatInfo(data: TemplateData, image: ImageView, count: TextView) {
        val lottieId: Int
        val imageId: Int
        if (data.isGreat()) {
            ToastUtils.show("已点赞")
            lottieId = R.drawable.lottie_collect_pressed
            imageId = R.drawable.icon_find_collection_pressed
        } else {
            ToastUtils.show("已取消点赞")
            lottieId = R.drawable.lottie_collect_cancel
            imageId = R.drawable.icon_find_collection
        }
        // The chosen drawable is decoded and passed under the key "image_0" into the LIKE Lottie
        // animation played by the activity.
        val bitmap = BitmapFactory.decodeResource(resources, lottieId)
        val bitmapArr = arrayListOf<Pair<String, Bitmap>>().apply {
            add(Pair("image_0", bitmap))
        }
        activity.playLottieAnimator(LottieName.LIKE, bitmapArr)

        image.setImageResource(imageId)
        count.text = data.timeGreat

        //打点
        trackFind(FIND_LIKE_STATISTICAL)
        // Subscribers to FindGreatStateEvent receive the same updated TemplateData instance.
        RxBus.getDefault().post(FindGreatStateEvent(data))
    }

    /**
     * Event codes accepted by trackFind's findStatistics parameter.
     */
    companion object {
        private const val FIND_PLAY_STATISTICAL = 1
        private const val FIND_COMMENT_STATISTICAL = 2
        private const val FIND_LIKE_STATISTICAL = 3
    }

    /**
     * 评论数量更新
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCommentChange(data: UpdateCommentData) {
        // The raw counter is stored first, then the label is re-read from timeComment. The whole
        // TemplateData is then posted on the bus.
        mTemplateData.timesOfComment = data.counter
        tv_comment.text = mTemplateData.timeComment

        //打点
        trackFind(FIND_COMMENT_STATISTICAL)
        RxBus.getDefault().post(mTemplateData)
    }

    /**
     * 发现页相关的打点
     * param findStatistics 1:播放 2:评论 3:点赞
     */
    private fun trackFind(findStatistics: Int, playTime: Int = 0) {
        // The body is skipped entirely if loadData never ran. Inside apply, id, title, duration,
        // createTime and userId resolve to TemplateData's fields.
        if (::mTemplateData.isInitialized) mTemplateData.apply {
            val props = JSONObject()
            when (findStatistics) {
                FIND_PLAY_STATISTICAL -> {
                    props.apply {
                        put("content_id", id)
                        put("content_name", title)
                        put("is_finish", activity.isPlayFinish)
                        // A finished video reports its full duration. Otherwise it reports
                        // playTime, which comes from onDestroy, or the default 0 when called from
                        // elsewhere.
                        put("play_duration", if (activity.isPlayFinish) duration else playTime)
                        put("source", "发现页")
                    }
                    StatisHelper.trackEvent("videoPlay", props)
                }

                FIND_COMMENT_STATISTICAL -> {
                    props.apply {
                        put("content_id", id)
                        put("content_name", title)
                        // createTime is multiplied by 1000, treating it as seconds, before
                        // formatting. For example, 1600000000 becomes 1600000000000 milliseconds.
                        put("content_publish_time",
                                DateTools.formatTimeDefault(createTime * 1000L))
                        put("content_author_id", userId)
                        put("content_author_name", userInfo?.nickname)
                    }
                    StatisHelper.trackEvent("comment", props)
                }

                // Uses the same properties as the comment event and differs only in the event
                // name.
                FIND_LIKE_STATISTICAL -> {
                    props.apply {
                        put("content_id", id)
                        put("content_name", title)
                        put("content_publish_time",
                                DateTools.formatTimeDefault(createTime * 1000L))
                        put("content_author_id", userId)
                        put("content_author_name", userInfo?.nickname)
                    }
                    StatisHelper.trackEvent("like", props)
                }
            }
        }
    }

}
