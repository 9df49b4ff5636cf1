/*
 * Lists audio items in a RecyclerView (local files, or shared audio loaded page by page) and lets
 * the user preview, download and pick one; the pick is returned to the hosting activity as its
 * result. initView reads the music type and wires refresh and load-more to loadData, which asks
 * the AudioViewModel to load. initObserve receives each list and either replaces or extends mData.
 * Each row's state comes from the cached, downloading and playing checks on its MediaMaterial.
 * Progress streams are tracked per ViewHolder so a rebound holder drops its old stream, and
 * onDestroyView disposes them and pauses the last toggled track.
 */
package com.jalvetec.video.creation.video

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.jalvetec.business.http.ProgressInfo
import com.jalvetec.business.http.getProgress
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.base.BaseVMFragment
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.model.durationStr
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.widget.CircleProgressBar
import com.jalvetec.video.R
import com.jalvetec.video.creation.music.AudioViewModel
import com.jalvetec.video.media.MusicManager
import com.jalvetec.video.media.cacheFile
import com.jalvetec.video.media.cacheMusic
import com.jalvetec.video.media.isCached
import com.jalvetec.video.media.isDownloading
import com.jalvetec.video.media.isPlaying
import com.jalvetec.video.media.isPrepare
import com.jalvetec.video.media.progress
import com.jalvetec.video.vm.Injection
import com.jalvetec.xlog.JalvetecLogger
import com.linx.simpleadapter.SimpleAdapter
import com.linx.simpleadapter.ViewHolder
import com.linx.simpleadapter.onClick
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.fragment_music_add_review.*
import kotlinx.android.synthetic.main.item_video_add_music_review.*

class MusicAddReviewFragment : BaseVMFragment<AudioViewModel>() {

    companion object {

        /**
         * Stores the type under "music_type", the key initView reads back; without it the fragment
         * falls back to LOCAL_MUSIC.
         */
        fun getInstance(musicType : Int) : MusicAddReviewFragment {
            val fragment = MusicAddReviewFragment()
            val bundle = Bundle()
            bundle.putInt("music_type", musicType)
            fragment.arguments = bundle
            return fragment
        }

    }

    // Last item passed to toggleMusic, kept so onDestroyView can pause it.
    private var mMediaMaterial: MediaMaterial? = null

    internal var mMusicType: Int = MusicAddActivity.LOCAL_MUSIC    //音频类型  1-本地音频   4/5-共享音频

    private lateinit var mAdapter: SimpleAdapter<MediaMaterial>

    private var mData: MutableList<MediaMaterial> = mutableListOf()

    // The bind block disposes a holder's previous subscription before rebinding, so a recycled
    // holder stops receiving progress for a row it no longer shows.
    private val mBindProgress = mutableMapOf<ViewHolder<MediaMaterial>, Disposable>()

    // Page passed to loadShareAudio; while it is 1 the observer replaces the list instead of
    // appending.
    private var mPageIndex: Int = 1

    //这里记录的是item positon
    private var mPlayClickPosition = -1

    override fun initView() {
        // With no arguments the current default is kept.
        mMusicType = arguments?.getInt("music_type", MusicAddActivity.LOCAL_MUSIC) ?: mMusicType
        // Local audio arrives in a single load, so paging is only enabled for shared types.
        if (mMusicType == MusicAddActivity.LOCAL_MUSIC) {
            smartRefreshLayout.setEnableLoadMore(false)
        } else {
            smartRefreshLayout.setEnableLoadMore(true)
        }
        smartRefreshLayout.setOnRefreshListener {
            mPageIndex = 1
            loadData()
        }
        smartRefreshLayout.setOnLoadMoreListener {
            // Incremented before loading, so the observer sees a page other than 1 and appends.
            mPageIndex++
            loadData()
        }
        loadData()
    }

    // Picks the loader by type; the second argument 0 or 1 separates SHARE_MUSIC from
    // SHARE_RECORD, and any other type loads nothing.
    private fun loadData() {
        when (mMusicType) {
            MusicAddActivity.LOCAL_MUSIC -> {
                mViewModel.loadLocalAudio(context!!)// 加载本地音频数据
            }
            MusicAddActivity.SHARE_MUSIC -> mViewModel.loadShareAudio(mPageIndex, 0)// 加载共享音频数据
            MusicAddActivity.SHARE_RECORD -> mViewModel.loadShareAudio(mPageIndex, 1)// 加载共享音频数据
        }
    }

    // Change animations are turned off so the frequent notifyItemChanged calls redraw rows without
    // the default cross-fade.
    override fun initData() {
        (rcv.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        rcv.layoutManager = LinearLayoutManager(context)
        // Bind block: derives the row's buttons, progress and selection purely from the item's
        // current state.
        mAdapter = SimpleAdapter<MediaMaterial>(mData, R.layout.item_video_add_music_review) { data, _ ->
            mBindProgress.remove(this)?.dispose()
            tvMusicName.text = data.title
            tvMusicTime.text = data.durationStr()
            // Local items are already files and can be used at once; shared items must be cached
            // first.
            if (data.isCached() || mMusicType == MusicAddActivity.LOCAL_MUSIC) {
                tvUse.visibility = View.VISIBLE
                pbDownload.visibility = View.INVISIBLE
                ivDownload.visibility = View.GONE
            } else {
                tvUse.visibility = View.GONE
                pbDownload.visibility = View.INVISIBLE
                ivDownload.visibility = View.VISIBLE
            }
            if (data.isDownloading()) {
                pbDownload.visibility = View.VISIBLE
                data.progress()?.let {
                    // Position is captured at bind time; updateProgress compares it with the
                    // holder's later position before drawing.
                    val d = updateProgress(it.schedule(), adapterPosition, this)
                    mBindProgress[this] = d
                    mViewModel.addDisposable(d)
                }
            } else {
                pbDownload.visibility = View.INVISIBLE
            }
            // Preparing counts as playing, so the row is highlighted before playback actually
            // starts.
            if (data.isPlaying() || data.isPrepare()) {
                tvMusicName.isSelected = true
                ivMusicPlay.isSelected = true
            } else {
                tvMusicName.isSelected = false
                ivMusicPlay.isSelected = false
            }
        }.bindEvent {
            onClick(ivMusicPlay) {
                doPlayMusic(it, adapterPosition, this)
            }
            onClick(ivDownload) {
                doDownloadMusic(it, adapterPosition, this)
            }
            // Returns AUDIO_NAME and AUDIO_PATH; local items send their url, shared items the path
            // of their cache file.
            onClick(tvUse) { data ->
                val intent = Intent().apply {
                    putExtra("AUDIO_NAME", data.title)
                    if (mMusicType == MusicAddActivity.LOCAL_MUSIC) {
                        putExtra("AUDIO_PATH", data.url)
                    } else {
                        putExtra("AUDIO_PATH", data.cacheFile().absolutePath)
                    }
                }
                activity?.setResult(Activity.RESULT_OK, intent)
                activity?.finish()
            }
        }
        rcv.adapter = mAdapter
    }

    override fun initObserve() {
        mViewModel.mUiState.observe(this, Observer { uiState ->
            when {
                uiState.showLoading -> showLoadingDialog()
                else -> hideLoadingDialog()
            }
            uiState.showError?.let { msg -> ToastUtils.show(msg) }
        })
        // Both refresh and load-more indicators are stopped, whichever one triggered the load.
        mViewModel.mAudioListObserver.observe(this, Observer { list ->
            smartRefreshLayout.finishRefresh()
            smartRefreshLayout.finishLoadMore()
            if (mPageIndex == 1) {
                mData.clear()
            }
            mData.addAll(list)
            mAdapter.notifyDataSetChanged()
        })
    }

    // Tracks which row was last clicked. Example: nothing selected, tap row 3 (not playing) gives
    // 3 and redraws row 3; tap 3 again resets to -1; tap 5 while 3 is held redraws both.
    // toggleMusic runs on every tap, even when no branch changes the position.
    internal fun doPlayMusic(data: MediaMaterial, adapterPosition: Int, holder: ViewHolder<MediaMaterial>) {
        if (mPlayClickPosition == -1) {
            if (data.isPlaying().not()) {
                mPlayClickPosition = adapterPosition
                holder.adapter.notifyItemChanged(adapterPosition)
            }
        } else if (mPlayClickPosition != -1 && mPlayClickPosition == adapterPosition) {
            mPlayClickPosition = -1
            holder.adapter.notifyItemChanged(adapterPosition)
        } else if (mPlayClickPosition != -1 && mPlayClickPosition != adapterPosition) {
            val lastPosition = mPlayClickPosition
            mPlayClickPosition = adapterPosition
            holder.adapter.notifyItemChanged(lastPosition)
            holder.adapter.notifyItemChanged(adapterPosition)
        }
        mMediaMaterial = data
        MusicManager.toggleMusic(data)
    }

    // Repeated taps while downloading are only logged. The progress bar is shown only if the
    // holder still displays this position; this subscription goes to the view model but not into
    // mBindProgress.
    internal fun doDownloadMusic(data: MediaMaterial, adapterPosition: Int, holder: ViewHolder<MediaMaterial>) {
        if (data.isDownloading()) {
            JalvetecLogger.d(TAG, "downloading")
        } else {
            if (adapterPosition == holder.adapterPosition) {
                holder.view<CircleProgressBar>(R.id.pbDownload).visibility = View.VISIBLE
            }
            val d = data.cacheMusic().schedule().let {
                updateProgress(it, adapterPosition, holder)
            }
            mViewModel.addDisposable(d)
        }
    }

    // On completion or error the whole list is redrawn so rows re-check cached state. A progress
    // fraction of 0.375 becomes 37 after times(100) and toInt; updates are skipped once the holder
    // shows another position.
    private fun updateProgress(observable: Observable<ProgressInfo>, pos: Int, holder: ViewHolder<MediaMaterial>): Disposable {
        return observable.doOnTerminate {
            rcv.adapter?.notifyDataSetChanged()
        }.subscribe({ progress ->
            if (pos == holder.adapterPosition) {
                val p: Int = (progress.getProgress().times(100)).toInt()
                holder.view<CircleProgressBar>(R.id.pbDownload).setProgress(p)
            }
        }, {
            JalvetecLogger.e(it, "download error")
            getText(R.string.music_download_err).toString().toastS()
        })
    }

    // Disposes holder-bound streams and pauses the last toggled track so playback does not outlive
    // the view.
    override fun onDestroyView() {
        super.onDestroyView()
        mBindProgress.values.forEach { it.dispose() }
        mBindProgress.clear()
        mMediaMaterial?.let {
            MusicManager.pause(it)
            mMediaMaterial = null
        }
    }

    // View model is scoped to this fragment and built by the shared factory.
    override fun initVM(): AudioViewModel =
        ViewModelProvider(this, Injection.provideViewModelFactory()).get(AudioViewModel::class.java)

    override fun getLayoutResId() = R.layout.fragment_music_add_review
}
