/*
 * Lists VIP levels as selectable rows. While a level's new-user offer is still running and the
 * user is not VIP, the row shows the new-user price with a live day/hour/minute/second countdown.
 * onBindViewHolder chooses between the offer and the regular price, lays out the name and icon,
 * and wires row clicks to a single selected position that is pushed to selectListener on rebind.
 * setShowNewUserVip supplies the offer time and VIP flag and then refreshes. startCountDown keeps
 * one timer per level through the level's isCountDown flag, and cancelCountDown stops every timer
 * started.
 */
package com.jalvetec.video.vip.adapter

import android.content.Context
import android.graphics.Color
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams

import com.jalvetec.framework.utils.getDHMSFormat
import com.jalvetec.framework.utils.function.round
import com.jalvetec.kotlin.view.roundRect
import com.jalvetec.kotlin.view.setVisible
import com.jalvetec.laihuabase.base.BaseVMAdapter
import com.jalvetec.laihuabase.ext.dpInt
import com.jalvetec.laihuabase.pay.entity.VIPLevelEntity
import com.jalvetec.laihuabase.utils.loadCommonImg
import com.jalvetec.video.R
import com.jalvetec.video.vip.vh.VipViewHolder
import com.scwang.smart.refresh.layout.util.SmartUtil

class VipAdapter(private val context: Context, private val selectListener: ((VIPLevelEntity) -> Unit)?) : BaseVMAdapter<VIPLevelEntity, VipViewHolder>(context) {
    /**
     * Passed to getNewUserEndTime for every level; stays 0 until setShowNewUserVip is called.
     */
    private var mAppNewVipTime: Long = 0
    /**
     * -1 means nothing is selected, so no row is highlighted and selectListener is not invoked
     * until a click.
     */
    private var mSelectedPosition = -1
    /**
     * Every timer started by startCountDown, kept here so cancelCountDown can stop them.
     */
    private val countDownList: ArrayList<CountDownTimer> = ArrayList()
    private var isVip = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VipViewHolder {
        val inflate = LayoutInflater.from(context).inflate(R.layout.item_vip_list, parent, false)
        return VipViewHolder(inflate)
    }

    override fun onBindViewHolder(holder: VipViewHolder, position: Int) {
        val bean = data[position]
        if (bean.isEdu == 0) {
            holder.itemView.setBackgroundResource(R.drawable.selector_vip_person)
        } else {
            holder.itemView.setBackgroundResource(R.drawable.selector_vip_education)
        }

        holder.itemView.isSelected = mSelectedPosition == position
        // The listener fires on each bind of the selected row, so every full refresh reports the
        // current selection again, not only a click.
        if (mSelectedPosition == position) {
            selectListener?.invoke(bean)
        }
        holder.setText(R.id.tvVipTypeName, bean.levelName1)
                .setText(R.id.tvVipTypeDes, bean.description)
                .setText(R.id.tvVipOriginPrice, "¥ ${bean.originalPrice}")
        holder.tvVipTypeDes.setVisible(!bean.description.isNullOrEmpty())
        holder.ivVipAct.setVisible(!bean.url.isNullOrEmpty())
        loadCommonImg(context, bean.url, holder.ivVipAct)

        // The offer branch needs the end time to still be in the future and the user to not be
        // VIP; otherwise the row shows the regular price and hides the countdown box.
        if (bean.getNewUserEndTime(mAppNewVipTime) > System.currentTimeMillis() && !isVip) {
            //新用户VIP
            holder.setText(R.id.tvVipPrice, "¥ ${bean.newUserPrice}")
            holder.clVipActCountDown.visibility = View.VISIBLE
            holder.clVipActCountDown.roundRect(Color.parseColor("#FFFF7360"), cornerRadii = SmartUtil.dp2px(8F).toFloat(),
                    topRightRadius = SmartUtil.dp2px(8F).toFloat())
            holder.findView<View>(R.id.tvDay).round(4F, color = Color.WHITE)
            holder.findView<View>(R.id.tvHour).round(4F, color = Color.WHITE)
            holder.findView<View>(R.id.tvMinute).round(4F, color = Color.WHITE)
            holder.findView<View>(R.id.tvSecond).round(4F, color = Color.WHITE)
            val countDownTime: Long = bean.getNewUserEndTime(mAppNewVipTime)
            // isCountDown stops a rebind from starting a second timer for the same level; for
            // example, an end time 90,000 ms from now starts a 90-second timer ticking once per
            // second.
            if (countDownTime > System.currentTimeMillis() && !bean.isCountDown) {
                startCountDown(countDownTime - System.currentTimeMillis(), holder)
                bean.isCountDown = true
            }
        } else {
            holder.setText(R.id.tvVipPrice, "¥ ${bean.price}")
            holder.clVipActCountDown.visibility = View.GONE
        }
        // With a description or countdown visible, the name is pinned to the top with a 14dp top
        // margin and the icon spans from name to description; otherwise the name is centred
        // between parent top and bottom and the icon aligns to the name alone.
        if (holder.tvVipTypeDes.visibility == View.VISIBLE || holder.clVipActCountDown.visibility == View.VISIBLE) {
            (holder.tvVipTypeName.layoutParams as LayoutParams).run {
                leftToLeft = LayoutParams.PARENT_ID
                topToTop = LayoutParams.PARENT_ID
                rightToLeft = R.id.ivVipAct
                bottomToBottom = LayoutParams.UNSET
                bottomToTop = LayoutParams.UNSET
                setMargins(20F.dpInt, 14F.dpInt, 13F.dpInt, 0)
                holder.tvVipTypeName.layoutParams = this
            }
            (holder.ivVipAct.layoutParams as LayoutParams).run {
                topToTop = R.id.tvVipTypeName
                bottomToBottom = R.id.tvVipTypeDes
                rightToLeft = R.id.tvVipPrice
                holder.ivVipAct.layoutParams = this
            }
        } else {
            (holder.tvVipTypeName.layoutParams as LayoutParams).run {
                leftToLeft = LayoutParams.PARENT_ID
                topToTop = LayoutParams.PARENT_ID
                rightToLeft = R.id.ivVipAct
                bottomToBottom = LayoutParams.PARENT_ID
                bottomToTop = LayoutParams.UNSET
                setMargins(20F.dpInt, 0, 13F.dpInt, 0)
                holder.tvVipTypeName.layoutParams = this
            }
            (holder.ivVipAct.layoutParams as LayoutParams).run {
                topToTop = R.id.tvVipTypeName
                bottomToBottom = R.id.tvVipTypeName
                rightToLeft = R.id.tvVipPrice
                holder.ivVipAct.layoutParams = this
            }
        }
        // position is captured at bind time; notifyDataSetChanged rebinds every row, so the
        // highlight moves and the listener reports the newly selected level.
        holder.itemView.setOnClickListener {
            if (mSelectedPosition == position)
                return@setOnClickListener
            mSelectedPosition = position
            notifyDataSetChanged()
        }
    }

    fun setShowNewUserVip(time: Long, vip: Boolean) {
        mAppNewVipTime = time
        isVip = vip
        // No refresh when the list is empty.
        if (data.size > 0) {
            notifyDataSetChanged()
        }
    }

    /**
     * The timer writes into the holder it was started with every 1000 ms, splitting
     * getDHMSFormat's result on colons into four fields for day, hour, minute and second.
     */
    private fun startCountDown(time: Long, holder: VipViewHolder) {
        val countDownTimer = object : CountDownTimer(time, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val dhmsFormat = getDHMSFormat(millisUntilFinished).split(":")
                holder.setText(R.id.tvDay, dhmsFormat[0])
                        .setText(R.id.tvHour, dhmsFormat[1])
                        .setText(R.id.tvMinute, dhmsFormat[2])
                        .setText(R.id.tvSecond, dhmsFormat[3])
            }

            override fun onFinish() {
                // Clearing isCountDown only on expired levels lets the refresh move them to the
                // regular-price branch, while running offers keep their flag and start no new
                // timer.
                data.forEach {
                    if (it.getNewUserEndTime(mAppNewVipTime) <= System.currentTimeMillis()) {
                        it.isCountDown = false
                    }
                }
                notifyDataSetChanged()
            }
        }
        countDownTimer.start()
        countDownList.add(countDownTimer)
    }

    fun cancelCountDown() {
        // Cancelled timers stay in the list.
        countDownList.forEach {
            it.cancel() //取消倒计时
        }
    }
}
