/*
 * Wallet screen that shows the coin balance and links to recharge and two history lists. initView
 * styles the views and registers the activity as the click handler for all four buttons, and
 * onClick routes each by view id. The balance is requested again on every onResume. The value
 * arrives through mCoinBalanceObserver, observed in initObserve, and is shown formatted by
 * getDisplayPrice.
 */
package com.jalvetec.video.mine.activity

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.function.round
import com.jalvetec.kotlin.view.roundRect
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.extension.dp2px
import com.jalvetec.video.R
import com.jalvetec.video.pay.vm.PayViewModel
import com.jalvetec.video.vm.Injection
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

//我的钱包
class MineWalletActivity : BaseVMActivity<PayViewModel>(), View.OnClickListener {
    override fun initView() {
        ImmersionBar.with(this@MineWalletActivity).transparentStatusBar().init()

        // With the status bar transparent, content is drawn beneath it, so the back button gets a
        // top margin equal to the status bar height plus a 10dp left margin.
        findViewById<ImageView>(R.id.ivBack).let {
            val layoutParams: ConstraintLayout.LayoutParams =
                it.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.setMargins(
                dp2px(10.0f),
                ImmersionBar.getStatusBarHeight(this@MineWalletActivity),
                0,
                0
            )
            it.layoutParams = layoutParams
        }

        findViewById<TextView>(R.id.tvRechargeHistory).let {
            it.round(
                5F,
                0,
                1F,
                Color.parseColor("#FFD8D8D8")
            )
        }
        findViewById<TextView>(R.id.tvBuyHistory).let {
            it.round(
                5F,
                0,
                1F,
                Color.parseColor("#FFD8D8D8")
            )
        }

        // Only the two bottom corners are rounded, 6dp each; the top corners stay square.
        findViewById<ImageView>(R.id.ivChargeHistory).let {
            it.roundRect(
                Color.parseColor("#ff7373"),
                leftBottom = dp2px(6f),
                rightBottom = dp2px(6f)
            )
        }
        findViewById<ImageView>(R.id.ivBuyHistory).let {
            it.roundRect(
                Color.parseColor("#ff7373"),
                leftBottom = dp2px(6f),
                rightBottom = dp2px(6f)
            )
        }

        // All clickable views share this activity as listener, so any new button needs a matching
        // branch in onClick.
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<TextView>(R.id.tvRechargeHistory).setOnClickListener(this)
        findViewById<TextView>(R.id.tvBuyHistory).setOnClickListener(this)
        findViewById<TextView>(R.id.tvCharge).setOnClickListener(this)

    }

    /**
     * Fetching here rather than in initData also refreshes the balance when the user comes back
     * from RechargeActivity or a history screen.
     */
    override fun onResume() {
        super.onResume()
        mViewModel.requestCoinBalance()
    }

    override fun initData() {

    }

    override fun initObserve() {
        // Bound to the activity lifecycle, so tvCoinNum is only updated while the screen is
        // started, and the latest value is delivered when it resumes.
        mViewModel.mCoinBalanceObserver
            .observe(this, object : Observer<String> {
                override fun onChanged(s: String) {
                    findViewById<TextView>(R.id.tvCoinNum).text =
                        LhStringUtils.getDisplayPrice(s.toString())
                }
            })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> finish()

            // Both history buttons open PayHistoryActivity; only the "type" extra differs, 7 here
            // and 1 for the purchase list.
            R.id.tvRechargeHistory -> {
                val intent: Intent = Intent(this@MineWalletActivity, PayHistoryActivity::class.java)
                intent.putExtras(bundleOf("type" to 7))
                startActivity(intent)

            }
            R.id.tvBuyHistory -> {
                val intent: Intent = Intent(this@MineWalletActivity, PayHistoryActivity::class.java)
                intent.putExtras(bundleOf("type" to 1))
                startActivity(intent)

            }
            R.id.tvCharge -> {
                startActivity(Intent(this@MineWalletActivity, RechargeActivity::class.java))
            }
        }
        // Runs for every click, including ivBack after finish() and any id not matched above.
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    override fun initVM(): PayViewModel {
        return ViewModelProvider(this, Injection.provideViewModelFactory()).get(PayViewModel::class.java)
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_mine_wallet
    }
}
