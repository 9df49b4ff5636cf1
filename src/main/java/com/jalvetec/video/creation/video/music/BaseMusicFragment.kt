/*
 * Shows a list of music or voice-over materials in a RecyclerView and lets the user preview,
 * download and pick one. Each row is bound from the item's download, cache and playback status. A
 * subscription to MusicManager state changes rebinds the whole list and reports search analytics.
 * Two position fields, expandClick and playClick, decide which single row shows its action button.
 * mMediaMaterial remembers the last previewed item so it can be paused when a track is chosen or
 * when the view is destroyed. Choosing a cached item either returns its file path to the caller or
 * adds it to the scene template, then finishes the activity.
 */
package com.jalvetec.video.creation.video.music

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.jalvetec.business.data.dao.VIPMgr
import com.jalvetec.business.http.ProgressInfo
import com.jalvetec.business.http.getProgress
import com.jalvetec.business.http.resourceUrlOrNull
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.base.GlideApp
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.model.Sound
import com.jalvetec.laihuabase.model.durationStr
import com.jalvetec.laihuabase.statics.StatisHelper
import com.jalvetec.laihuabase.utils.plusAssign
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.widget.ProgressButton
import com.jalvetec.laihuabase.widget.RoundRectImageView
import com.jalvetec.video.R
import com.jalvetec.video.account.LoginActivity
import com.jalvetec.video.media.MusicManager
import com.jalvetec.video.media.cacheFile
import com.jalvetec.video.media.cacheMusic
import com.jalvetec.video.media.isCached
import com.jalvetec.video.media.isDownloading
import com.jalvetec.video.media.isPlaying
import com.jalvetec.video.media.isPrepare
import com.jalvetec.video.media.progress
import com.jalvetec.video.vip.VipCenterActivity
import com.jalvetec.xlog.JalvetecLogger
import com.linx.simpleadapter.SimpleAdapter
import com.linx.simpleadapter.ViewHolder
import com.linx.simpleadapter.onClick

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import org.json.JSONObject

abstract class BaseMusicFragment : BasePageFragment<MediaMaterial>() {
    //是否要展开用户操作
    private var expandClick = -1
    /**
     * Adapter position of the row opened through its play icon, or -1. Whenever doExpandClick or
     * doPlayClick sets one of expandClick and playClick, it clears the other, so at most one holds
     * a position and only that row shows its action button.
     */
    private var playClick = -1
    /**
     * Last item handed to MusicManager.toggleMusic. It is kept so its playback can be paused in
     * doAction and onDestroyView, and is cleared after each pause.
     */
    private var mMediaMaterial: MediaMaterial? = null

    /**
     * Search context that subclasses set through setTrackData; a null or empty keyword turns
     * search tracking off.
     */
    private var mKeyWord: String? = null
    private var mKeyWordType: String? = null
    private var mSource: String? = null

    /**
     * Selects which track a picked item goes to; the value is passed to isCached and returned to
     * the caller as the "type" extra.
     */
    enum class MusicType(val value: Int) {
        MUSIC(0),    //音乐轨
        RECORD(1)    //配音轨
    }

    /**
     * Fixed by each subclass; it decides the cache lookup, the branch taken in addMusic and the
     * result extra.
     */
    abstract val type: MusicType

    override fun getResId(): Int = R.layout.fragment_music

    override fun initView(data: List<MediaMaterial>) {
        (requireView().findViewById<RecyclerView>(R.id.rv).itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false
        requireView().findViewById<RecyclerView>(R.id.rv).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv).adapter =
            SimpleAdapter<MediaMaterial>(data, R.layout.item_music, { item, _ ->
                val holder = this
                with(holder.containerView) {
                    findViewById<TextView>(R.id.tv_title).text = item.title
                    findViewById<TextView>(R.id.tv_time).text = item.durationStr()

                    // While an item is downloading, each bind subscribes to its progress stream so
                    // the button follows it. The subscription joins compositeDisposable together
                    // with the fragment's other streams.
                    if (item.isDownloading()) {
                        item.progress()?.let { observable ->
                            val pos = holder.adapterPosition
                            compositeDisposable += updateProgress(
                                observable.schedule(),
                                pos,
                                holder
                            )
                        }
                    } else {
                        // When the item is not downloading, the button shows downloaded or
                        // not-initialised purely from whether the file is cached for this track
                        // type.
                        if (item.isCached(type.value)) {
                            this.findViewById<ProgressButton>(R.id.btn_action)
                                .state = ProgressButton.State.DOWNLOADED
                            this.findViewById<TextView>(R.id.tv_download).text =
                                getText(R.string.music_downloaded)
                        } else {
                            this.findViewById<ProgressButton>(R.id.btn_action)
                                .state = ProgressButton.State.NOT_INIT
                            this.findViewById<TextView>(R.id.tv_download).text =
                                getText(R.string.music_not_downloaded)
                        }
                    }
                    // The download label is shown only for cached items.
                    if (item.isCached(type.value)) {
                        this.findViewById<TextView>(R.id.tv_download).visibility = View.VISIBLE
                    } else {
                        this.findViewById<TextView>(R.id.tv_download).visibility = View.GONE
                    }

                    // Any positive payType counts as paid, which is the same rule checkMusicVip
                    // applies when the action button is tapped.
                    findViewById<TextView>(R.id.iv_vip).visibility = when {
                        item.payType > 0 -> View.VISIBLE
                        else -> View.GONE
                    }

                    GlideApp.with(activity!!)
                        .load(item.thumbnailUrl.resourceUrlOrNull())
                        .placeholder(R.drawable.music_placeholder)
                        .into(findViewById<RoundRectImageView>(R.id.iv_cover))

                    // Playing takes precedence over preparing; an idle item shows the play icon.
                    val actionIcon = when {
                        item.isPlaying() -> R.drawable.ic_music_pause
                        item.isPrepare() -> R.drawable.ic_music_cache
                        else -> R.drawable.ic_music_play
                    }
                    findViewById<RoundRectImageView>(R.id.iv_action).setImageResource(actionIcon)

                    // A row shows its action button and hides the divider when it is the expanded
                    // row or the play-selected row; every other row shows the divider.
                    if (expandClick == holder.adapterPosition) {
                        findViewById<ProgressButton>(R.id.btn_action).visibility = View.VISIBLE
                        findViewById<View>(R.id.line).visibility = View.GONE
                    } else if (playClick == holder.adapterPosition) {
                        findViewById<ProgressButton>(R.id.btn_action).visibility = View.VISIBLE
                        findViewById<View>(R.id.line).visibility = View.GONE
                    } else {
                        findViewById<ProgressButton>(R.id.btn_action).visibility = View.GONE
                        findViewById<View>(R.id.line).visibility = View.VISIBLE
                    }
                }
            }).bindEvent { _ ->
                val holder = this
                with(holder.containerView) {
                    holder.onClick(findViewById<ConstraintLayout>(R.id.clMusicInfo)) { data ->
                        doExpandClick(data, holder.adapterPosition, holder)
                    }
                    holder.onClick(findViewById<RoundRectImageView>(R.id.iv_action)) { data ->
                        doPlayClick(data, holder.adapterPosition, holder)
                    }
                    // Paid items need a video VIP. A guest is sent to login and a signed-in
                    // non-VIP user to the VIP centre, both with the same source extra. Free items
                    // go straight to doAction.
                    holder.onClick(findViewById<ProgressButton>(R.id.btn_action)) { data ->
                        if (checkMusicVip(data.payType)) {
                            if (VIPMgr.instance.isVideoVip(AccountUtils.userId)) {
                                doAction(
                                    data,
                                    holder.adapterPosition,
                                    holder
                                )
                            } else if (!AccountUtils.hasLogined()) {
                                toastS(R.string.please_login)
                                val intent = Intent(activity, LoginActivity::class.java)
                                intent.putExtras(
                                    bundleOf(
                                        "source" to "视频剪辑添加音乐"
                                    )
                                )
                                startActivity(intent)
                            } else {
                                val intent = Intent(activity, VipCenterActivity::class.java)
                                intent.putExtras(
                                    bundleOf(
                                        "source" to "视频剪辑添加音乐"
                                    )
                                )
                                startActivity(intent)
                            }
                        } else {
                            doAction(
                                data,
                                holder.adapterPosition,
                                holder
                            )
                        }
                    }
                }
            }

        // Any playback state change rebinds every row so the icons follow the player, then reports
        // the current item count as a search result.
        compositeDisposable += MusicManager.onStateChange()
            .subscribe {
                requireView().findViewById<RecyclerView>(R.id.rv).adapter?.notifyDataSetChanged()
                requireView().findViewById<RecyclerView>(R.id.rv).adapter
                    ?.let {
                        trackSearchResult(it.itemCount)
                    }
            }
    }

    /**
     * Sends one searchResult event with the keyword, its type, its source and the count; with
     * itemCount 0, has_result is false. It returns without sending when no keyword is set, so
     * plain browsing is not reported.
     */
    private fun trackSearchResult(itemCount: Int) {
        if (mKeyWord.isNullOrEmpty()) {
            return
        }
        val jo = JSONObject()
        jo.put("search_source", mSource)
        jo.put("keyword", mKeyWord)
        jo.put("has_result", itemCount > 0)
        jo.put("material_type", "音乐")
        jo.put("search_type", "音乐搜索")
        jo.put("search_result_num", itemCount)
        jo.put("keyword_type", mKeyWordType)
        StatisHelper.trackEvent("searchResult", jo)
    }

    /**
     * This must be called before results are shown, so that the events from trackSearchResult
     * carry the search context.
     */
    protected fun setTrackData(keyWord: String?, keyWordType: String?, source: String?) {
        mKeyWord = keyWord
        mKeyWordType = keyWordType
        mSource = source
    }

    /**
     * Toggles the expanded row and refreshes only the affected positions. Example: with row 2
     * expanded, tapping row 5 collapses 2 and expands 5, and tapping 5 again collapses it. When
     * row 3 is play-selected, tapping row 5 moves the selection to 5 as expanded, while tapping
     * row 3 itself clears it.
     */
    internal fun doExpandClick(
        data: MediaMaterial,
        adapterPosition: Int,
        holder: ViewHolder<MediaMaterial>
    ) {
        if (expandClick != -1 && expandClick != adapterPosition) {//收起原来的位置再转开
            val oldExpandClick = expandClick
            expandClick = adapterPosition
            playClick = -1
            holder.adapter.notifyItemChanged(oldExpandClick)
            holder.adapter.notifyItemChanged(expandClick)
            return
        }
        if (expandClick != -1 && expandClick == adapterPosition) {//收起原来的位置
            expandClick = -1
            playClick = -1
            holder.adapter.notifyItemChanged(adapterPosition)
            return
        }
        if (playClick != -1 && playClick != adapterPosition) {
            val oldPlayClick = playClick
            expandClick = adapterPosition
            playClick = -1
            holder.adapter.notifyItemChanged(oldPlayClick)
            holder.adapter.notifyItemChanged(expandClick)
            return
        }
        if (playClick != -1 && playClick == adapterPosition) {
            expandClick = -1
            playClick = -1
            holder.adapter.notifyItemChanged(adapterPosition)
            return
        }

        // Nothing was open, so the tapped row simply expands.
        expandClick = adapterPosition
        holder.adapter.notifyItemChanged(adapterPosition)
    }

    /**
     * Updates the play-selected row, then always records the item and toggles its playback.
     */
    internal fun doPlayClick(
        data: MediaMaterial,
        adapterPosition: Int,
        holder: ViewHolder<MediaMaterial>
    ) {
        // An item that is already expanded keeps its state; only playback is toggled
        if (expandClick == -1 || expandClick != adapterPosition) {
            // Another row is expanded: collapse it and mark the tapped row as play-selected.
            if (expandClick != -1 && expandClick != adapterPosition) {//收起原来的位置再转开
                val oldExpandClick = expandClick
                expandClick = -1
                playClick = adapterPosition
                holder.adapter.notifyItemChanged(oldExpandClick)
                holder.adapter.notifyItemChanged(playClick)
            } else if (playClick == -1) {
                if (!data.isPlaying()) {
                    playClick = adapterPosition
                    holder.adapter.notifyItemChanged(adapterPosition)
                }
            } else {
                // Tapping the selected row again clears it; tapping another row moves the
                // selection there and refreshes both rows.
                if (playClick != -1 && playClick == adapterPosition) {
                    playClick = -1
                    holder.adapter.notifyItemChanged(adapterPosition)
                } else if ((playClick != -1 && playClick != adapterPosition)) {
                    val oldPlayClick = playClick
                    playClick = adapterPosition
                    holder.adapter.notifyItemChanged(oldPlayClick)
                    holder.adapter.notifyItemChanged(adapterPosition)
                }
            }
        }
        mMediaMaterial = data
        MusicManager.toggleMusic(data)
    }

    /**
     * Downloading items are ignored and cached items are used. Any other item starts a download
     * whose progress drives the row's button.
     */
    internal fun doAction(data: MediaMaterial, position: Int, holder: ViewHolder<MediaMaterial>) {
        when {
            data.isDownloading() -> JalvetecLogger.d("downloading")
            data.isCached(type.value) -> {
                JalvetecLogger.d("use music $data")
                // The preview is paused before leaving the screen.
                if (mMediaMaterial != null) {
                    MusicManager.pause(mMediaMaterial!!)
                    mMediaMaterial = null
                }
                // For the video-editing source, the caller receives the title and the local file
                // path. Every other source adds the sound to the template and receives the track
                // type.
                if (!mSource.isNullOrEmpty() && mSource == "视频剪辑") {
                    val intent = Intent()
                    intent.putExtra("AUDIO_NAME", data.title)
                    intent.putExtra("AUDIO_PATH", data.cacheFile().absolutePath)
                    activity?.setResult(Activity.RESULT_OK, intent)
                    activity?.finish()
                } else {
                    if (addMusic(data)) {
                        val intent = Intent()
                        intent.putExtra(
                            "type",
                            type.value
                        )
                        activity?.setResult(Activity.RESULT_OK, intent)
                        activity?.finish()
                    } else {
                        ToastUtils.show("添加失败，请重试")
                    }
                }

            }
            else -> compositeDisposable += updateProgress(
                data.cacheMusic().schedule(),
                position, holder
            )
        }
    }

    /**
     * Builds a Sound from the material and appends it to the shared template's sound list,
     * creating the list when it is null. Music first removes the existing music; a voice-over
     * removes the current recording only when one exists. The length field is duration times 1000,
     * truncated, so a duration of 12.5 becomes 12500.
     */
    private fun addMusic(data: MediaMaterial): Boolean {
        if (type == MusicType.MUSIC) {
            SceneEntitySetMgr.removeMusic()
            val sound =
                Sound(
                    data.id,
                    data.url,
                    0,
                    (data.duration * 1000).toInt(),
                    0f,
                    data.duration,
                    ValueOf.SoundType.background,
                    data.title,
                    true,
                    80
                )
            if (SceneEntitySetMgr.mTemplateModel.sound == null) SceneEntitySetMgr.mTemplateModel.sound =
                ArrayList()
            SceneEntitySetMgr.mTemplateModel.sound!!.add(sound)
        } else {
            if (SceneEntitySetMgr.hasRecord()) {
                SceneEntitySetMgr.removeRecord()
            }

            val sound =
                Sound(
                    data.id,
                    data.url,
                    0,
                    (data.duration * 1000).toInt(),
                    0f,
                    0f,
                    ValueOf.SoundType.common,
                    data.title,
                    false,
                    80
                )
            if (SceneEntitySetMgr.mTemplateModel.sound == null) SceneEntitySetMgr.mTemplateModel.sound =
                ArrayList()
            SceneEntitySetMgr.mTemplateModel.sound!!.add(sound)
        }
        return true
    }

    /**
     * Pushes each progress value into the row's button. Once the stream ends or fails, it rebinds
     * the whole list so the row shows its final state.
     */
    private fun updateProgress(
        observable: Observable<ProgressInfo>,
        pos: Int,
        holder: ViewHolder<MediaMaterial>
    ): Disposable {
        return observable
            .doFinally {
                requireView().findViewById<RecyclerView>(R.id.rv).adapter?.notifyDataSetChanged()
            }
            .subscribe({
                // The holder may have been recycled for another item, so progress is written only
                // while it still sits at the position where the download started.
                if (pos == holder.adapterPosition) {
                    holder.containerView.findViewById<ProgressButton>(R.id.btn_action)
                        .progress = getProgress(it)
                }
            }, {
                // Failures are logged and shown as a toast; doFinally still refreshes the list
                // afterwards.
                JalvetecLogger.e(it, "download error")
                toastS(getText(R.string.music_download_err).toString())
            })
    }

    /**
     * Pauses the last previewed item so its audio does not keep playing after the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (mMediaMaterial != null) {
            MusicManager.pause(mMediaMaterial!!)
            mMediaMaterial = null
        }
    }

    /**
     * Leaving the page collapses any expanded or play-selected row, so the list is closed when it
     * is shown again.
     */
    override fun onVisibleToUserChanged(isVisibleToUser: Boolean) {
        super.onVisibleToUserChanged(isVisibleToUser)
        if (!isVisibleToUser) {
            if (expandClick != -1) {
                val oldClick = expandClick
                expandClick = -1
                requireView().findViewById<RecyclerView>(R.id.rv).adapter?.notifyItemChanged(oldClick)
            }
            if (playClick != -1) {
                val oldClick = playClick
                playClick = -1
                requireView().findViewById<RecyclerView>(R.id.rv).adapter?.notifyItemChanged(oldClick)
            }
        }
    }

    /**
     * A positive payType means the item needs VIP.
     */
    internal fun checkMusicVip(payType: Int): Boolean = payType > 0
}
