/*
 * Shows recorded audio materials in a vertical list and plays them through MusicManager, keeping
 * the adapter's play-state rows in step with playback. mPlayClickPosition holds the one row marked
 * as playing, and mMediaMaterial holds the material last passed to MusicManager.toggleMusic. Taps
 * update both, a Complete event from MusicManager clears the mark, and onPause and onDestroyView
 * pause that material. Selection counts go to mOperationViewModel.
 */
package com.jalvetec.video.mine.fragment

import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.video.media.MusicManager
import com.jalvetec.video.media.isPlaying
import com.jalvetec.video.mine.adapter.BaseCloudMaterialAdapter
import com.jalvetec.video.mine.adapter.CloudMusicRecordAdapter
import com.jalvetec.video.mine.vh.CloudMusicRecordViewHolder

/**
 * 功能：录制音频
 */
class CloudMusicRecordFragment : AbsCloudMaterialFragment<CloudMusicRecordViewHolder>(), CloudMusicRecordAdapter.OnPlayAudioListener
    , BaseCloudMaterialAdapter.OnSelectListener{


    // Last material toggled, kept so onPause and onDestroyView can pause it; null once paused.
    private var mMediaMaterial: MediaMaterial? = null
    // Adapter position of the row shown as playing; -1 means no row is marked.
    private var mPlayClickPosition = -1

    override fun getLayoutManager(): LinearLayoutManager {
        return LinearLayoutManager(requireContext())
    }

    override fun getAdapter(): CloudMusicRecordAdapter {
        // The fragment itself is passed as each listener the adapter takes.
        return CloudMusicRecordAdapter(requireContext(), mMediaType, this, this, this)
    }
    override fun initData() {
        super.initData()
        mViewModel.addDisposable(
                MusicManager.onStateChange().subscribe {
                    // When a track finishes, the marked row is redrawn and the mark is cleared, so
                    // the next tap takes the "not playing" branch.
                    if (it == MusicManager.State.Complete && mPlayClickPosition != -1){
                        mAdapter.notifyItemChanged(mPlayClickPosition)
                        mPlayClickPosition = -1
                    }
                }
        )
    }

    companion object {
        /**
         * The media type goes into the arguments Bundle, which Android keeps when it recreates the
         * fragment.
         */
        fun getInstance(mediaType: Int = 2): CloudMusicRecordFragment {
            val fragment = CloudMusicRecordFragment()
            fragment.arguments = Bundle().apply {
                putInt("MEDIA_TYPE", mediaType)
            }
            return fragment
        }
    }

    override fun onPlayListener(position: Int, data: MediaMaterial) {
        // Example: row 2 is playing and row 5 is tapped, so the third branch redraws row 2, marks
        // row 5 and then toggles row 5's material.
        when{
            mPlayClickPosition == -1 -> { //当前未在播放
                // If the tapped material already reports playing, the mark stays -1, but
                // toggleMusic below still runs.
                if (!data.isPlaying()){
                    mPlayClickPosition = position
                    mAdapter.notifyItemChanged(position)
                }
            }
            mPlayClickPosition != -1 && mPlayClickPosition == position -> { //重复点击  点击同一个Item
                mPlayClickPosition = -1
                mAdapter.notifyItemChanged(position)
            }

            mPlayClickPosition != -1 && mPlayClickPosition != position -> { //当前播放其它的音频
                val formerPosition = mPlayClickPosition
                mPlayClickPosition = position
                //更新正在播放的Item状态，
                mAdapter.notifyItemChanged(formerPosition)
                //更新点击的Item状态
                mAdapter.notifyItemChanged(position)
            }
        }
        mMediaMaterial = data
        MusicManager.toggleMusic(data)
    }



    override fun onResume() {
        super.onResume()
        // Rebinds every row on return, since playback may have changed while the fragment was
        // paused.
        mAdapter.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        mMediaMaterial?.let {
            MusicManager.pause(it)
            // The row is redrawn but mPlayClickPosition keeps its value.
            if (mPlayClickPosition != -1) {
                mAdapter.notifyItemChanged(mPlayClickPosition)
            }
        }
        mMediaMaterial = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        //页面销毁时暂停仍在播放的音频
        mMediaMaterial?.let {
            MusicManager.pause(it)
            mMediaMaterial = null
        }
    }

    override fun onSelected(num: Int) {
        // Passes the selected count to the shared operation view model.
        mOperationViewModel.mSelectedNumObserver.value = num
    }

    override fun onSingleSelected(bean: MediaMaterial) {

    }
}
