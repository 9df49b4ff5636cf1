/*
 * Lists local audio, either music or recordings depending on an intent extra, lets the user
 * preview items and returns the chosen one as the activity result. initData subscribes to player
 * state and starts the first load. loadData and pull-to-refresh ask the view model for a list, and
 * its observers replace the adapter contents or show an empty view. mPlayClickPosition tracks the
 * highlighted row and mMediaMaterial the item handed to the player, which is paused before any
 * reload, pause or destroy.
 */
package com.jalvetec.video.mine.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.video.R
import com.jalvetec.video.creation.music.AudioViewModel
import com.jalvetec.video.media.MusicManager
import com.jalvetec.video.media.isPlaying
import com.jalvetec.video.mine.adapter.LocalAudioAdapter
import com.jalvetec.video.vm.Injection
import kotlinx.android.synthetic.main.activity_local_audio.*

class LocalAudioActivity : BaseVMActivity<AudioViewModel>(), LocalAudioAdapter.OnPlayAudioListener {


    companion object {
        const val MEDIA_TYPE = "MEDIA_TYPE"
    }

    private lateinit var mAdapter: LocalAudioAdapter
    // -1 means no row is marked as playing; the index is used only to redraw that row.
    private var mPlayClickPosition: Int = -1//当前点击
    private var mMediaMaterial: MediaMaterial? = null //正在播放的数据
    // Falls back to 4 when the extra is absent; 4 selects music and any other value selects
    // recordings.
    private val mMediaType by lazy { intent.getIntExtra(MEDIA_TYPE, 4) }

    override fun initView() {
        ImmersionBar.with(this).apply {
            titleBar(R.id.clTop)
            statusBarColor(R.color.white)
            statusBarDarkFont(true)
        }.init()
        tvTitle.text =
            if (mMediaType == 4) getString(R.string.local_music) else getString(R.string.local_record)

        ivBack.setOnClickListener {
            finish()
        }

        // Picking an item stores it under "extra_result_media", sets RESULT_OK and closes the
        // screen.
        mAdapter = LocalAudioAdapter(this, { mediaMaterial ->
            val intent = Intent()
            intent.putExtra("extra_result_media", mediaMaterial)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }, this)

        rcv.adapter = mAdapter
        rcv.layoutManager = LinearLayoutManager(this@LocalAudioActivity)

        smartRefreshLayout.setOnRefreshListener {
            loadData()
        }
    }

    override fun initData() {
        // When playback completes, the marked row is redrawn and the mark cleared so it stops
        // showing as playing; the view model holds the subscription.
        mViewModel.addDisposable(MusicManager.onStateChange().subscribe {
            if (it === MusicManager.State.Complete) {
                if (mPlayClickPosition != -1) {
                    mAdapter.notifyItemChanged(mPlayClickPosition)
                    mPlayClickPosition = -1
                }
            }
        })
        loadData()
    }

    override fun initObserve() {
        // Each result replaces the whole list rather than appending to it, and ends the refresh
        // spinner.
        mViewModel.mMusicListObserver.observe(this, { list ->
            smartRefreshLayout.finishRefresh()
            mAdapter.clearData()
            mAdapter.addData(list)
            mAdapter.notifyDataSetChanged()
            if (list.isNotEmpty()) {
                stateLayout.visibility = View.GONE
            } else {
                stateLayout.showEmptyView()
            }
        })

        mViewModel.mRecordListObserver.observe(this, { list ->
            smartRefreshLayout.finishRefresh()
            mAdapter.clearData()
            mAdapter.addData(list)
            mAdapter.notifyDataSetChanged()
            if (list.isNotEmpty()) {
                stateLayout.visibility = View.GONE
            } else {
                stateLayout.showEmptyView()
            }
        })
    }

    private fun loadData() {
        pausePlayAudio()
        // Cleared because the old index points into the list about to be replaced.
        mPlayClickPosition = -1
        if (mMediaType == 4) {
            mViewModel.loadLocalMusic(this)
        } else {
            mViewModel.loadLocalRecord(this)
        }
    }

    // Example: if row 2 is marked and row 5 is tapped, the mark moves to 5 and both rows are
    // redrawn; tapping row 2 again clears the mark. With no mark, a row is marked only if its item
    // is not already playing. Every tap stores the item and toggles it in the player.
    override fun onPlayListener(position: Int, data: MediaMaterial) {
        if (mPlayClickPosition == -1) {
            if (!data.isPlaying()) {
                mPlayClickPosition = position
                mAdapter.notifyItemChanged(position)
            }
        } else {
            if (mPlayClickPosition != -1 && mPlayClickPosition == position) {//点击当前播放
                mPlayClickPosition = -1
                mAdapter.notifyItemChanged(position)
            } else if (mPlayClickPosition != -1 && mPlayClickPosition != position) {//点击其他
                val previous = mPlayClickPosition
                mPlayClickPosition = position
                mAdapter.notifyItemChanged(previous)
                mAdapter.notifyItemChanged(position)
            }
        }

        mMediaMaterial = data
        MusicManager.toggleMusic(data)
    }

    override fun onPause() {
        super.onPause()
        pausePlayAudio()
    }

    override fun onDestroy() {
        super.onDestroy()
        pausePlayAudio()
    }

    private fun pausePlayAudio() {
        // Only the item last handed to the player is paused, then forgotten, so repeated calls do
        // nothing.
        mMediaMaterial?.let {
            MusicManager.pause(it)
            mMediaMaterial = null
        }
    }

    override fun initVM(): AudioViewModel {
        return ViewModelProvider(this, Injection.provideViewModelFactory())[AudioViewModel::class.java]
    }

    override fun getLayoutResId(): Int = R.layout.activity_local_audio

}
