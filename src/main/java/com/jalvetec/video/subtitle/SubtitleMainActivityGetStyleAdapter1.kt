/*
 * Configures the style list's adapter. Each row is the style layout showing the style's example
 * image, with a frame whose round arguments depend on whether the style is selected. A tap makes
 * that style current, reloads the whole list and restyles the subtitle overlay. The click listener
 * is attached once at view creation, so it has to read the row's current position from the tag set
 * at bind time.
 */
package com.jalvetec.video.subtitle

import android.graphics.Color
import android.widget.ImageView
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatMgr
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.utils.SubtitleStyleData
import com.jalvetec.laihuabase.utils.SubtitleStyleMgr
import com.jalvetec.video.R

internal class SubtitleMainActivityGetStyleAdapter1(private val activity: SubtitleMainActivity) : (AcrobatMgr<SubtitleStyleData>) -> Unit{
    override fun invoke(mgr: AcrobatMgr<SubtitleStyleData>) {
        mgr.itemDSL {
            resId(R.layout.layout_subtitle_style_item)
            showItem { data, position, view ->
                // the click listener reads the position back from the tag
                view.tag = position
                if (data.isSelected){
                    //选中状态
                    view.round(8f, Color.parseColor("#00ffffff"), 1f, Color.parseColor("#AE42D9"))
                }else{
                    //未选中状态
                    view.round(8f, Color.parseColor("#00ffffff"))
                }
                view.findViewById<ImageView>(R.id.iv_text_style_example)
                    .setImageResource(data.resId)
            }
            onViewCreate { _, view ,_ ->
                view.setOnClickListener {
                    // The tag holds the row's latest bound position, so tapping the third row
                    // gives clickPos 2 and calls notifyStyleChange(2).
                    val clickPos = it.tag as Int
                    SubtitleStyleMgr.getInstance()
                        .notifyStyleChange(clickPos)
                    // The whole list is rebound so that both the old and the new selection frames
                    // update, and then the overlay takes the new style.
                    activity.mStyleAdapter?.setData(SubtitleStyleMgr.getInstance().styleDataList)
                    activity.mStyleAdapter?.notifyDataSetChanged()
                    activity.updateSubtitleStyle()
                }
            }
        }
    }

}
