/*
 * Shows cloud materials as cover images, with duration, overlay and GIF marker chosen by
 * mediaType. A tap takes one of three routes. With isSingle set, every tap hands the bean to
 * onSingleSelected. Otherwise normal mode opens a full-screen activity and selector mode toggles
 * selection. Each row's position lives in itemView.tag, written during bind and read by listeners
 * created once per holder.
 */
package com.jalvetec.video.mine.adapter

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf

import com.jalvetec.laihuabase.model.CloudMaterialBean
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.utils.getTimeFormat
import com.jalvetec.laihuabase.utils.isGif
import com.jalvetec.laihuabase.utils.loadRoundImgCenterCrop
import com.jalvetec.laihuabase.utils.setVisible
import com.jalvetec.video.R
import com.jalvetec.video.mine.activity.MgrPreviewActivity
import com.jalvetec.video.mine.vh.CloudVideoPictureViewHolder
import com.jalvetec.video.play.ComVideoPlayActivity

/**
 * @description : 视频、图片、gif、动态背景 adapter
 */
class CloudVideoPictureAdapter(private val context: Context,
                               private val mediaType: Int,
                               private val isSingle: Boolean,
                               private val onLongClickListener: OnLongClickListener,
                               private val onSelectListener: OnSelectListener
) : BaseCloudMaterialAdapter<CloudVideoPictureViewHolder>(context) {

    override fun getSelectedData(): List<MediaMaterial> {
        val selectList = ArrayList<MediaMaterial>()
        getData().forEach {
            if (it.mIsChoose) {
                selectList.add(it)
            }
        }
        return selectList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CloudVideoPictureViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_cloud_video_picture, parent, false)
        return CloudVideoPictureViewHolder(view).apply {
            itemView.setOnClickListener {
                val pos = it.tag as Int
                val bean = getData()[pos]
                if (!isSingle) {
                    when (mModeType) {
                        NORMAL_MODE -> {
                            // mediaType 3 starts ComVideoPlayActivity with a CloudMaterialBean
                            // built from this bean's id, url, thumbnail, title and duration; any
                            // other type opens MgrPreviewActivity.
                            if (mediaType == 3) {
                                val intent = Intent(context, ComVideoPlayActivity::class.java)
                                intent.putExtras(bundleOf("data" to CloudMaterialBean(bean.id, bean.url, bean.thumbnailUrl, bean.title, bean.duration), "VIEW_FROM" to 5, "source" to "我的云素材"))
                                context.startActivity(intent)
                            } else {
                                // Every row's url goes into the list, not only the tapped one, and
                                // the tapped position is sent alongside. Tapping row 4 of 10
                                // passes all 10 urls with index 4.
                                val imgUrlList = ArrayList<String>()
                                getData().forEach {
                                    imgUrlList.add(it.url)
                                }
                                val intent = Intent(context, MgrPreviewActivity::class.java)
                                intent.putExtras(bundleOf("manager_preview_pos" to pos, "KEY_DATA_LIST" to imgUrlList))
                                context.startActivity(intent)
                            }
                        }
                        SELECTOR_MODE -> {
                            bean.mIsChoose = !bean.mIsChoose
                            if (bean.mIsChoose) {
                                mSelectedNum += 1
                            } else {
                                mSelectedNum -= 1
                            }
                            onSelectListener.onSelected(mSelectedNum)
                            notifyItemChanged(pos)
                        }
                    }
                } else {
                    // In single mode the mode flag is ignored and no count is kept; the bean goes
                    // straight to the listener.
                    onSelectListener.onSingleSelected(bean)
                }
            }

            itemView.setOnLongClickListener {
                when (mModeType) {
                    NORMAL_MODE -> {
                        // In single mode, or outside normal mode, the handler falls through to
                        // false and the long press is not consumed.
                        if (!isSingle) {
                            onLongClickListener.onLongClick(it.tag as Int)
                            val pos = it.tag as Int
                            val bean = getData()[pos]
                            bean.mIsChoose = !bean.mIsChoose
                            if (bean.mIsChoose) {
                                mSelectedNum += 1
                            } else {
                                mSelectedNum -= 1
                            }
                            onSelectListener.onSelected(mSelectedNum)
                            notifyItemChanged(pos)
                            return@setOnLongClickListener true
                        }
                    }
                }
                false
            }
        }
    }

    override fun onBindViewHolder(holder: CloudVideoPictureViewHolder, position: Int) {
        val bean = getData()[position]
        //加载封面
        loadRoundImgCenterCrop(context, if (TextUtils.isEmpty(bean.thumbnailUrl)) {
            bean.url
        } else {
            bean.thumbnailUrl
        }, holder.ivCover, 4f, isCenterCrop = mediaType == 6 || mediaType == 7)
        holder.itemView.tag = position
        //按素材类型显示时长、蒙层和GIF标识
        when (mediaType) {
            3, 7 -> {
                holder.tvDuration.text = bean.duration.toInt().getTimeFormat()
                holder.ivMasking.visibility = View.VISIBLE
                holder.ivGifTag.visibility = View.GONE
            }
            2, 6 -> {
                holder.tvDuration.text = ""
                holder.ivMasking.visibility = View.GONE
                holder.ivGifTag.setVisible(bean.url.isGif())
            }
        }

        // The dimming view appears only on chosen items in selector mode, while the check mark
        // shows on every item in that mode.
        holder.vMasking.setVisible(mModeType == SELECTOR_MODE && bean.mIsChoose)
        holder.ivSelect.setVisible(mModeType == SELECTOR_MODE)
        holder.ivSelect.isSelected = bean.mIsChoose
    }

    override fun selectAll() {
        getData().forEach {
            it.mIsChoose = true
        }
        // The count becomes the list size, for example 12 for 12 items, whatever was chosen
        // before.
        mSelectedNum = getData().size
        onSelectListener.onSelected(mSelectedNum)
        notifyDataSetChanged()
    }
}
