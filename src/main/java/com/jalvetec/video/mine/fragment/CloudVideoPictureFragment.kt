/*
 * Shows image and video materials in a grid and sends selections to mOperationViewModel.
 * getInstance stores the media type, single-select flag, column count, GIF flag and dark-mode flag
 * in the arguments Bundle. The base class provides spanCount, isSingle and mMediaType, which feed
 * the layout manager and adapter. Multi-select reports only a count, while single-select also
 * publishes the chosen item.
 */
package com.jalvetec.video.mine.fragment

import android.os.Bundle

import androidx.recyclerview.widget.GridLayoutManager

import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.video.mine.adapter.BaseCloudMaterialAdapter
import com.jalvetec.video.mine.adapter.CloudVideoPictureAdapter
import com.jalvetec.video.mine.vh.CloudVideoPictureViewHolder

/**
 * 功能：图片/视频素材
 */
class CloudVideoPictureFragment : AbsCloudMaterialFragment<CloudVideoPictureViewHolder>(),
    BaseCloudMaterialAdapter.OnSelectListener
{

    companion object {
        fun getInstance(mediaType: Int = 2, isSingle: Boolean = false
                        , spanCount: Int = 4, hasGif: Boolean = true, blackMode: Boolean = false): CloudVideoPictureFragment {
            val fragment = CloudVideoPictureFragment()
            fragment.arguments = Bundle().apply {
                putInt("MEDIA_TYPE", mediaType)
                putBoolean("IS_SINGLE", isSingle)
                putInt("SPAN_COUNT", spanCount)
                putBoolean("HAS_GIF", hasGif)
                putBoolean("BLACK_MODE", blackMode)
            }
            return fragment
        }
    }


    override fun getLayoutManager(): GridLayoutManager {
        // spanCount sets the number of grid columns, 4 by default.
        return GridLayoutManager(requireContext(), spanCount)
    }

    override fun getAdapter(): CloudVideoPictureAdapter {
        return CloudVideoPictureAdapter(requireContext(), mMediaType, isSingle, this, this)
    }

    override fun onSelected(num: Int) {
        mOperationViewModel.mSelectedNumObserver.value = num
    }

    override fun onSingleSelected(bean: MediaMaterial) {
        // The single pick is wrapped in a one-element list, which replaces any earlier value.
        mOperationViewModel.mSelectedDataObserver.value = mutableListOf(bean)
    }
}
