/*
 * Binds the home creation card, which switches between two layouts in setData: a three-column
 * draft grid fed through HomeDraftAdapter when drafts exist, or an intro thumbnail with a play
 * icon when none do. All click handlers are wired once in init. Draft taps go to the constructor
 * callback, the create area calls the listener from setOnCreativeListener, and the other buttons
 * open the draft list or the intro video player.
 */
package com.jalvetec.video.home.vh

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.data.illustrate.IllustrateDraftEntity
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.function.getResColor
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseViewHolder
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.loadRoundImgCenterCrop
import com.jalvetec.video.R
import com.jalvetec.video.home.adapter.HomeDraftAdapter
import com.jalvetec.video.play.FullScreenPlayActivity
import com.jalvetec.video.illustrate.ui.MineDraftActivity

class HomeCreateViewHolder(
    itemView: View,
    openDraftListener: ((data: IllustrateDraftEntity) -> Unit)
    ) :
    BaseViewHolder(itemView) {
      val ivBg: ImageView = findView(R.id.ivBg)
      val ivFunctionIntroduce: ImageView = findView(R.id.ivFunctionIntroduce)
      val ivPlay: ImageView = findView(R.id.ivPlay)
      val tvTitle: TextView = findView(R.id.tvTitle)
      val ivMoreDraft: ImageView = findView(R.id.ivMoreDraft)
      val rcvDraft: RecyclerView = findView(R.id.rcvDraft)
      val clStartCreative: ConstraintLayout = findView(R.id.clStartCreative)
      val ivCreateBtn: ImageView = findView(R.id.ivCreateBtn)
      val tvCreateBtn: TextView = findView(R.id.tvCreateBtn)
      /**
       * One adapter per holder, kept for its lifetime; each setData call replaces its list rather
       * than swapping adapters.
       */
      private val mAdapter = HomeDraftAdapter(itemView.context)
      /**
       * Null until setOnCreativeListener is called, so a tap on the create area before then does
       * nothing.
       */
      private var creativeListener: (() -> Unit?)? = null
      /**
       * Read once at construction from the develop_localapp_url preference, falling back to the
       * built-in default, so later preference changes only reach holders created afterwards.
       */
      private val introBaseUrl = SPUtils.getString("develop_localapp_url", "https://resources.demo-cdn.example/localapp")
      init {
          rcvDraft.apply {
              // Three columns, so five drafts, for example, lay out as a row of three and a row of
              // two.
              layoutManager = GridLayoutManager(itemView.context,3)
              adapter = mAdapter
          }
          // Draft taps pass straight through to the caller's callback; this holder never handles
          // them itself.
          mAdapter.setOnOpenDraftListener(openDraftListener)
          clStartCreative.round(20f, strokeWidth = 1f, strokeColor = R.color.colorThemeColor.getResColor())
          clStartCreative.setOnClickListener {
              creativeListener?.invoke()
          }
          ivMoreDraft.setOnClickListener {
              itemView.context.startActivity(Intent(itemView.context, MineDraftActivity::class.java))
          }
          ivFunctionIntroduce.setOnClickListener {
              // Opens the player on the intro clip at a 16:9 size from position 0, using the same
              // base path as the thumbnail loaded in setData.
              itemView.context.startActivity(
                  Intent(itemView.context, FullScreenPlayActivity::class.java).putExtras(
                      bundleOf(
                          "video_id" to "",
                          "video_url" to "$introBaseUrl/soomdemo.mp4",
                          "video_thumb" to "$introBaseUrl/soomdemo.png",
                          "video_width" to 16,
                          "video_height" to 9,
                          "video_title" to "",
                          "user_info" to AccountMgr.getUserInfo(),
                          "VIEW_FROM" to 8,
                          "seek_time" to 0
                      )
                  )
              )
          }
      }
    fun setData(data: List<IllustrateDraftEntity>){
        // Each branch sets every toggled view, so a recycled holder never keeps the other layout's
        // visibility.
        if (data.isNotEmpty()) {
            ivBg.setImageResource(R.drawable.bg_white_8dp)
            ivFunctionIntroduce.visibility = View.GONE
            ivPlay.visibility = View.GONE
            tvTitle.visibility = View.VISIBLE
            ivMoreDraft.visibility = View.VISIBLE
            rcvDraft.visibility = View.VISIBLE
            tvCreateBtn.text = R.string.creative_draft.getS()
            mAdapter.apply {
                // Clear, add and a full notify replace the old draft list and redraw every cell.
                clearData()
                addData(data)
                notifyDataSetChanged()
            }
        }else{
            ivBg.setImageResource(R.mipmap.ic_home_creative_bg)
            tvTitle.visibility = View.GONE
            ivMoreDraft.visibility = View.GONE
            rcvDraft.visibility = View.GONE
            ivFunctionIntroduce.visibility = View.VISIBLE
            // The thumbnail is loaded only in the empty branch, with a corner radius of 8f, after
            // the URL passes through getRealUrl.
            loadRoundImgCenterCrop(itemView.context, "$introBaseUrl/soomdemo.png".getRealUrl(), ivFunctionIntroduce, 8f)
            ivPlay.visibility = View.VISIBLE
            tvCreateBtn.text = R.string.start_create.getS()
        }
    }

    fun setOnCreativeListener(listener:() -> Unit){
        this.creativeListener = listener
    }
}
