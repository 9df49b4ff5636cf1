/*
 * Binds template cases into cards that show the title, comment and like counts, a like icon, the
 * duration and a rounded cover. Each card's aspect ratio follows the template's orientation.
 * Tapping the operate icon opens the share screen with this template's details, and tapping the
 * card opens the video player. The adapter's context must be an Activity for the share action to
 * work.
 */
package com.jalvetec.video.home.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.isGreat
import com.jalvetec.laihuabase.base.BaseVMAdapter
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.getTimeFormat
import com.jalvetec.laihuabase.utils.loadRoundImgCenterCrop
import com.jalvetec.video.R
import com.jalvetec.video.home.vh.WonderfulCaseViewHolder
import com.jalvetec.video.play.ComVideoPlayActivity
import com.jalvetec.video.share.ShareActivity
import com.jalvetec.video.share.ShareBean
import com.jalvetec.video.share.ShareHelper

class WonderfulCaseAdapter(val context: Context) :
    BaseVMAdapter<TemplateData, WonderfulCaseViewHolder>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WonderfulCaseViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_wonderful_case, parent, false)
        return WonderfulCaseViewHolder(view)
    }

    override fun onBindViewHolder(holder: WonderfulCaseViewHolder, position: Int) {
        val data = getData()
        val item = data[position]

        // Each setter returns the holder, so the calls chain. The like icon is red only when
        // isGreat() is true, and the duration is passed through getTimeFormat.
        holder.setText(R.id.tvTitle, item.title)
            .setText(R.id.tvCommentNum, item.timeComment)
            .setImgRes(
                R.id.ivLike,
                if (item.isGreat()) R.drawable.ic_like_red else R.drawable.ic_like_white
            )
            .setText(R.id.tvLikeNum, item.timeGreat)
            .setText(R.id.tvTime, item.during.getTimeFormat())

        // "H,7:10" makes the height follow the width at a width-to-height ratio of 7:10, so a card
        // 70 wide is 100 tall. Any orientation value other than Vertical gets the wider 10:7
        // shape.
        val constraintLayoutParams = holder.ivBg.layoutParams as ConstraintLayout.LayoutParams
        constraintLayoutParams.dimensionRatio =
            if (item.direction == ValueOf.TemplateOptimized.Orientation.Vertical.value) {
                "H,7:10"
            } else {
                "H,10:7"
            }

        loadRoundImgCenterCrop(
            context,
            item.screen,
            holder.ivBg,
            4f,
            R.drawable.template_placeholder,
            R.drawable.template_placeholder
        )
        // The context cast to Activity fails if the adapter was built with a non-Activity context.
        // When userInfo is null, the user name and avatar fall back to empty strings, and the
        // cover passes the thumbnail through getRealUrl.
        holder.findView<ImageView>(R.id.ivOperate).setOnClickListener {
            item.let {
                ShareActivity.goShareActivity(
                    context as Activity,
                    ShareHelper.SHARE_TYPE_FIND_DETAIL,
                    ShareBean.Builder()
                        .setUrl(it.url).setId(it.id)
                        .setTitle(it.title)
                        .setCover(it.thumbnailUrl.getRealUrl())
                        .setNeedOperation(true)
                        .setUserName(if (it.userInfo != null) it.userInfo!!.nickname else "")
                        .setAvatarUrl(if (it.userInfo != null) it.userInfo!!.headImgUrl else "")
                        .setSource("创作页-精彩案例")
                        .creative()
                )
            }
        }
        // Tapping the card body starts the player with this template and the "创作" source label.
        holder.itemView.setOnClickListener {
            ComVideoPlayActivity.start(context, 2, item, "创作")
        }
    }
}
