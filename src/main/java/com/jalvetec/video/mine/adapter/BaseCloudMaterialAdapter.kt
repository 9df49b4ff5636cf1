/*
 * Shared base for the cloud-material list adapters. It keeps a selected-item counter and a mode
 * flag that subclasses read in their click handlers and bind code. enterSelectorMode turns on
 * selection, and enterNormalMode clears every item's mIsChoose flag before redrawing. Subclasses
 * supply selectAll and getSelectedData.
 */
package com.jalvetec.video.mine.adapter

import android.content.Context

import androidx.recyclerview.widget.RecyclerView

import com.jalvetec.laihuabase.base.BaseVMAdapter
import com.jalvetec.laihuabase.model.MediaMaterial

abstract class BaseCloudMaterialAdapter<VH : RecyclerView.ViewHolder>(context: Context) : BaseVMAdapter<MediaMaterial, VH>(context) {
    /**
     * Number of items whose mIsChoose is set; subclasses change it by one per toggle and report it
     * through OnSelectListener.
     */
    protected var mSelectedNum = 0
    protected var mModeType = NORMAL_MODE

    companion object {
        //常规模式
        const val NORMAL_MODE = 1

        //选择模式
        const val SELECTOR_MODE = 2

        //选择全部
        const val ALL_SELECT = 3

        //删除数据
        const val DELETE_SELECTED_DATA = 4

        //保存数据
        const val SAVE_SELECTED_DATA = 5

        //常规模式并且刷新数据
        const val NORMAL_MODE_AND_UPDATE_DATA = 6

        //获取已选中数据
        const val GET_SELECTED_DATA = 7
    }

    fun enterNormalMode() {
        // The loop runs only when the counter is non-zero, so it relies on the counter matching
        // the flags.
        if (mSelectedNum != 0) {
            getData().forEach {
                if (it.mIsChoose) {
                    it.mIsChoose = false
                }
            }
        }
        mSelectedNum = 0
        mModeType = NORMAL_MODE
        notifyDataSetChanged()
    }

    fun enterSelectorMode() {
        mSelectedNum = 0
        mModeType = SELECTOR_MODE
        notifyDataSetChanged()
    }

    abstract fun getSelectedData(): List<MediaMaterial>

    abstract fun selectAll()

    //长按事件接口
    interface OnLongClickListener {
        fun onLongClick(position: Int)
    }

    interface OnSelectListener {
        fun onSelected(num: Int)
        fun onSingleSelected(bean: MediaMaterial)
    }
}
