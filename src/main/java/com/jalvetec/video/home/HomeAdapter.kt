/*
 * Drives the home page list, where each row's view type comes from the wrapped items held by the
 * base adapter. Type 1 is the banner, 2 the create and drafts section, 3 the case list, 4 the
 * no-more-data footer and 5 the skills section. Each section's data lives in its own list, and
 * every setter replaces that list and refreshes one fixed row position. The wrapped items must
 * therefore sit in the order those positions expect: banner at 0, drafts at 1, cases at 2 and
 * skills at 4.
 */
package com.jalvetec.video.home

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.jalvetec.business.data.BannerData
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.illustrate.IllustrateDraftEntity
import com.jalvetec.business.home.HomeWrapBean
import com.jalvetec.laihuabase.base.BaseVMAdapter
import com.jalvetec.video.R
import com.jalvetec.video.home.vh.HomeBannerViewHolder
import com.jalvetec.video.home.vh.HomeCreateViewHolder
import com.jalvetec.video.home.vh.HomeUseSkillViewHolder
import com.jalvetec.video.home.vh.HomeWonderfulCaseViewHolder
import com.jalvetec.video.home.vh.NoHasMoreViewHolder

class HomeAdapter(val context: Context,
                  private val creativeListener:()->Unit,
                  private val openDraftListener:(IllustrateDraftEntity)->Unit
) : BaseVMAdapter<HomeWrapBean, RecyclerView.ViewHolder>(context) {

    private var mBannerList = mutableListOf<BannerData>()
    private var mDraftList = mutableListOf<IllustrateDraftEntity>()
    private var mUseSkillList = mutableListOf<String>()
    private var mCaseList = mutableListOf<TemplateData>()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type outside 1 to 5 throws, so every wrapped item must carry one of those
        // types.
        return when (viewType) {
            1 -> HomeBannerViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_home_banner, parent, false)
            )
            2 -> HomeCreateViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_home_create, parent, false),openDraftListener
            )
            3 -> HomeWonderfulCaseViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_home_wonderful_case, parent, false)
            )
            4->NoHasMoreViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_no_more_data,parent,false)
            )
            5->HomeUseSkillViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_home_use_skill, parent, false)
            )
            else -> throw Throwable("未知数据类型")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Type 4 is not bound because the footer shows no data.
        when (getItemViewType(position)) {
            1 -> (holder as HomeBannerViewHolder).startData(mBannerList)
            2 -> {
                (holder as HomeCreateViewHolder).setData(mDraftList)
                // The create listener is set again on every bind, so a recycled holder always gets
                // this adapter's listener.
                holder.setOnCreativeListener(creativeListener)
            }
            3 -> (holder as HomeWonderfulCaseViewHolder).setData(mCaseList)
            5 -> (holder as HomeUseSkillViewHolder).setData(mUseSkillList)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The position must be inside the base adapter's data list.
        return getData()[position].type
    }

    fun setBannerData(list: List<BannerData>) {
        // A change in size always replaces the banners; an equal size falls through to a per-item
        // comparison.
        if(mBannerList.size != list.size){
            mBannerList.clear()
            mBannerList.addAll(list)
        }else{
            var bannerDiff = false
            // Items are compared by their toString text. For two banners with identical text in
            // both slots, nothing is refreshed; one differing item replaces the whole list.
            mBannerList.forEachIndexed { index, bannerData ->
                if (bannerData.toString() != list[index].toString()) {
                    bannerDiff = true
                }
            }
            if(!bannerDiff){
                return
            }
            mBannerList.clear()
            mBannerList.addAll(list)
        }
        // This refreshes row 0, where the banner row is expected.
        notifyItemChanged(0)
    }

    fun setIllustrateData(list:List<IllustrateDraftEntity>){
        mDraftList.clear()
        mDraftList.addAll(list)
        // This refreshes row 1, where the create and drafts row is expected.
        notifyItemChanged(1)
    }

    fun setUseSkillData(list:List<String>){
        mUseSkillList.clear()
        mUseSkillList.addAll(list)
        // This refreshes row 4, where the skills row is expected.
        notifyItemChanged(4)
    }

    fun setWonderfulCaseData(list:List<TemplateData>,pageNum:Int){
        // Page 1 starts over and later pages append. Page 1 with 30 items, then page 2 with 30
        // items, leaves 60 cases.
        if(pageNum==1) {
            mCaseList.clear()
        }
        mCaseList.addAll(list)
        // The whole case list is shown in the single row at position 2.
        notifyItemChanged(2)
    }

}
