/*
 * Lists wallet records, either recharges or purchases depending on historyType, each with a
 * summary and a detail group that opens on tap. Bind fills the title, time, signed price, order
 * data and a payment label. It then shows or hides the detail group from the expandedItems set,
 * which keeps the open state in the adapter so it survives view recycling.
 */
package com.jalvetec.video.mine.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.Group
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.kotlin.view.setVisible
import com.jalvetec.laihuabase.base.BaseVMAdapter
import com.jalvetec.laihuabase.pay.entity.WalletHistoryEntity
import com.jalvetec.video.R
import com.jalvetec.video.mine.vh.PayHistoryViewHolder
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class PayHistoryAdapter(val context: Context, private val historyType:Int = 7): BaseVMAdapter<WalletHistoryEntity, PayHistoryViewHolder>(context) {

    /**
     * Holds the records whose details are open; membership depends on WalletHistoryEntity's equals
     * and hashCode.
     */
    private val expandedItems = HashSet<WalletHistoryEntity>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PayHistoryViewHolder {
        val inflate = LayoutInflater.from(context).inflate(R.layout.item_pay_history, parent, false)
        return PayHistoryViewHolder(inflate)
    }

    override fun onBindViewHolder(holder: PayHistoryViewHolder, position: Int) {
        val data = data[position]
        // historyType 7 shows recharge history, anything else purchase history
        holder.setText(R.id.tv_wallet_history_title, if (historyType == 7) {
            getS(R.string.wallet_recharge_history_recharge_title, data.goodsBody)
        } else {
            getS(R.string.wallet_buy_history_buy_title, data.goodsBody)
        })
                .setText(R.id.tv_wallet_history_time, data.getSimpleTime())
                .setText(R.id.tv_wallet_history_price, (if (historyType == 7) {
                    "¥"
                } else {
                    "-"
                }) + LhStringUtils.getDisplayPrice(data.total))
                .setText(R.id.tv_wallet_history_name, data.goodsBody)
                .setText(R.id.tv_wallet_history_create_time, data.getFullTime())
                .setText(R.id.tv_wallet_history_order_no, data.tradeNo)
                .setText(R.id.tv_wallet_history_pay_type, when(data.payType){
                    // payType codes map to fixed labels; codes not listed, such as 6, fall to the
                    // last label.
                    0 -> "微信"
                    1 -> "支付宝"
                    2 -> "网银"
                    3 -> "苹果支付"
                    4 -> "线下支付"
                    5 -> "代理商支付"
                    7 -> "来画币"
                    else -> "其他"
                })

        // Each tap flips the detail group between shown and hidden. The expanded state is kept
        // per record in the adapter and restored on bind.
        val groupDetail = holder.findView<Group>(R.id.groupDetail)
        setVisible(groupDetail, expandedItems.contains(data))
        holder.itemView.setOnClickListener {
            // remove returns true when the record was open, so expand becomes false; for a closed
            // record it returns false, expand becomes true and the record is added.
            val expand = !expandedItems.remove(data)
            if (expand) expandedItems.add(data)
            // groupDetail was looked up during this bind, so the click changes the group in the
            // view this holder currently shows.
            setVisible(groupDetail, expand)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }

}
