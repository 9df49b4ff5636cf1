package com.jalvetec.video.home.vh

import android.view.View
import android.view.ViewGroup

import com.jalvetec.business.data.BannerData
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.laihuabase.base.BaseViewHolder
import com.jalvetec.laihuabase.widget.banner.RollPagerView
import com.jalvetec.video.R
import com.jalvetec.video.home.adapter.LoopAdapter

/**
 * The home page's top row: a looping banner of the server's banners, turning every 4 seconds.
 * The row's layout holds the RollPagerView (id banner); a layout without one gets it added on top.
 */
class HomeBannerViewHolder(itemView: View) : BaseViewHolder(itemView) {

    val banner: RollPagerView = itemView.findViewById(R.id.banner) ?: RollPagerView(itemView.context).also {
        (itemView as ViewGroup).addView(it, 0,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dip2px(150f)))
    }
    private val mAdapter = LoopAdapter(banner, "首页")

    init {
        banner.adapter = mAdapter
        banner.setPlayDelay(4 * 1000)
    }

    /** An empty list hides the row's banner. */
    fun startData(list: List<BannerData>) {
        banner.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
        mAdapter.setData(list)
    }
}
