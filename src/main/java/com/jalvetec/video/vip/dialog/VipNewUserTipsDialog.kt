/*
 * Shows one VIP level's new-user offer in a centred dialog: name, description, new-user and
 * original price, an optional image, and a countdown until the offer ends. initView wires the
 * close button, ties timer cancellation to dismissal, and styles the countdown boxes. It then
 * posts the filling of the views and the timer start to a Handler. The end time comes from the
 * logged-in account's appNewVipTime multiplied by 1000, and when the countdown reaches zero the
 * dialog hides itself.
 */
package com.jalvetec.video.vip.dialog

import android.content.Context
import android.graphics.Color
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.framework.utils.Utils
import com.jalvetec.framework.utils.getDHMSFormat
import com.jalvetec.framework.utils.function.round
import com.jalvetec.kotlin.view.roundRect
import com.jalvetec.laihuabase.dialog.BaseCenterDialog
import com.jalvetec.laihuabase.pay.entity.VIPLevelEntity
import com.jalvetec.laihuabase.utils.loadCommonImg
import com.jalvetec.video.R

import kotlin.math.roundToInt

class VipNewUserTipsDialog(context: Context, val bean: VIPLevelEntity) : BaseCenterDialog(context) {

    private var mCountDown: CountDownTimer? = null

    override fun initView(contentView: View) {
        contentView.findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            hide()
        }
        // Cancelling on dismiss stops a running timer from updating the views of a closed dialog.
        setOnDismissListener {
            mCountDown?.cancel()
        }
        val tvVipTypeName = contentView.findViewById<TextView>(R.id.tvVipTypeName)
        val tvVipTypeDes = contentView.findViewById<TextView>(R.id.tvVipTypeDes)
        val tvVipPrice = contentView.findViewById<TextView>(R.id.tvVipPrice)
        val tvVipOriginPrice = contentView.findViewById<TextView>(R.id.tvVipOriginPrice)
        val ivVipAct = contentView.findViewById<ImageView>(R.id.ivVipAct)
        val clVipActCountDown = contentView.findViewById<ConstraintLayout>(R.id.clVipActCountDown)
        // The radius is 8 scaled by screen density and rounded; for example, density 2.75 gives
        // 22.
        clVipActCountDown.roundRect(Color.parseColor("#FFFF7360"),
                cornerRadii = (Utils.getApplication().resources.displayMetrics.density * 8F).roundToInt().toFloat(),
                topRightRadius = (Utils.getApplication().resources.displayMetrics.density * 8F).roundToInt().toFloat())
        val tvDay = contentView.findViewById<TextView>(R.id.tvDay)
        val tvHour = contentView.findViewById<TextView>(R.id.tvHour)
        val tvMinute = contentView.findViewById<TextView>(R.id.tvMinute)
        val tvSecond = contentView.findViewById<TextView>(R.id.tvSecond)

        tvDay.round(4F, color = Color.WHITE)
        tvHour.round(4F, color = Color.WHITE)
        tvMinute.round(4F, color = Color.WHITE)
        tvSecond.round(4F, color = Color.WHITE)
        // Handler() binds to the looper of the calling thread, so this block runs on a later pass
        // of that loop, after initView has returned.
        Handler().post {
            tvVipTypeName.text = bean.levelName1
            tvVipTypeDes.text = bean.description
            tvVipPrice.text = "¥ ${bean.newUserPrice}"
            tvVipOriginPrice.text = "¥ ${bean.originalPrice}"
            // A null or empty url hides the image instead of loading it.
            if (bean.url.isNullOrEmpty()) {
                ivVipAct.visibility = View.GONE
            } else {
                ivVipAct.visibility = View.VISIBLE
                loadCommonImg(context, bean.url, ivVipAct)
            }

            // Without account info, or once the end time has passed, no timer starts and the four
            // boxes keep whatever the layout shows.
            val accountInfo = AccountMgr.getAccountInfo()
            if (accountInfo != null) {
                val endTime: Long = bean.getNewUserEndTime(accountInfo.appNewVipTime * 1000)
                if (endTime > System.currentTimeMillis()) {
                    startCountDown(endTime - System.currentTimeMillis(), tvDay, tvHour, tvMinute, tvSecond)
                }
            }

        }


    }

    private fun startCountDown(time: Long,
                               tvDay: TextView,
                               tvHour: TextView,
                               tvMinute: TextView,
                               tvSecond: TextView) {
        // Only one timer per dialog; a later call is ignored even after the first timer was
        // cancelled, since mCountDown is never reset.
        if (mCountDown != null) return
        mCountDown = object : CountDownTimer(time, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // The formatted remaining time is split on colons into four fields, one per box.
                val dhmsFormat = getDHMSFormat(millisUntilFinished).split(":")
                tvDay.text = dhmsFormat[0]
                tvHour.text = dhmsFormat[1]
                tvMinute.text = dhmsFormat[2]
                tvSecond.text = dhmsFormat[3]
            }

            // Hides the dialog once the offer runs out.
            override fun onFinish() {
                hide()
            }
        }
        mCountDown?.start()
    }

    override fun getResId(): Int {
        return R.layout.dialog_vip_new_user_tips
    }

    override fun getStyleId(): Int {
        return R.style.dialog_style_no_anim
    }
}
