/*
 * Feeds banner images to a looping pager. setData replaces the banner list and refreshes the
 * pager, and getRealCount reports how many real banners there are. getView reuses or creates an
 * ImageView for a position, loads that banner's image and attaches a click handler. The click
 * handler records the click and opens the banner's target. The page source given at construction
 * goes to both of those calls.
 */
package com.jalvetec.video.home.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.jalvetec.business.data.BannerData
import com.jalvetec.business.sensors.trackBannerClick
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.widget.banner.LoopPagerAdapter
import com.jalvetec.laihuabase.widget.banner.RollPagerView
import com.jalvetec.video.R
import com.jalvetec.video.ext.click

class LoopAdapter(private var rollPagerView: RollPagerView, private val pageSource: String): LoopPagerAdapter(rollPagerView) {

    private var mBannerData: MutableList<BannerData> = mutableListOf()

    fun setData(list: List<BannerData>) {
        mBannerData.clear()
        mBannerData.addAll(list)
        // The page indicator shows only when there are at least two banners; with one banner it is
        // hidden.
        rollPagerView.setHintVisibility(list.size > 1)
        notifyDataSetChanged()
    }

    /**
     * A passed-in view is reused; a new ImageView stretches the image to full width and to the
     * pager's height at the time it is created.
     */
    override fun getView(view: View?, container: ViewGroup, position: Int): View {
        var res = view
        if (res == null) {
            res = ImageView(container.context).apply {
                scaleType = ImageView.ScaleType.FIT_XY
                layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        rollPagerView.height)
            }
        }

        val data = mBannerData[position]

        // A reused view that is not an ImageView is returned without loading an image.
        if (res is ImageView){
            loadImage(rollPagerView.context, data.bannerUrl, res, R.drawable.template_placeholder, R.drawable.template_placeholder)
        }

        res.setOnClickListener {
            // Bounds are checked again at tap time because setData may have shortened the list
            // since binding, and the banner is read again so the tap acts on the current data.
            if (position >= mBannerData.size){
                 return@setOnClickListener
            }
            val data = mBannerData[position]
            trackBannerClick(data.title,position, pageSource)
            data.click(container.context, pageSource)
        }

        return res
    }

    override fun getRealCount(): Int {
        return mBannerData.size
    }

}
