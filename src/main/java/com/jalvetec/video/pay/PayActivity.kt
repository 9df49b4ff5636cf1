/*
 * Shows a bottom-anchored payment sheet where the user picks a payment method and pays for the
 * program type given in the launching intent. initView selects WeChat first, and each method click
 * goes through changePayTypeSelected, which sets the pay button label or, for coins, asks
 * PayViewModel for a balance that the balance observer turns into a label. A pay click sends an
 * order request to PayViewModel, and results come back through mPayResultObserver, either from the
 * view model or from the WeChat bus callback. Only the confirm button on the success dialog sets
 * RESULT_OK and finishes.
 */
package com.jalvetec.video.pay

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.jalvetec.business.sensors.trackChargeCoin
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.function.getResColor
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.extension.setVisible
import com.jalvetec.laihuabase.pay.entity.PayResultData
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.video.mine.activity.RechargeActivity
import com.jalvetec.video.pay.vm.PayViewModel
import com.jalvetec.video.R
import com.jalvetec.video.vm.Injection
import com.jalvetec.video.web.WebActivity
import kotlinx.android.synthetic.main.activity_pay.*

class PayActivity : BaseVMActivity<PayViewModel>(), View.OnClickListener {
    // 1 = Alipay, 2 = WeChat, 3 = coins
    private var mPayType = 2
    // Defaults to 1 when the extra is absent. Types 1 and 4 take the VIP order path, 5 is a coin
    // recharge, and any other value makes the pay button do nothing in onClick.
    private val mPayProgramType : Int by lazy { intent.getIntExtra("PAY_PROGRAM_TYPE", 1) }
    // Read lazily, on first use after the intent is available, and sent as the goods id in both
    // order requests.
    private val mGoodsId : String by lazy { intent.getStringExtra("id") }
    private val mPrice : String by lazy { intent.getStringExtra("KEY_PAY_PROGRAM_PRICE") }
    private val mVipMonth : String by lazy { intent.getStringExtra("KEY_PAY_PROGRAM_VIP_MONTH") }
    // An empty name picks the generic welcome text on success instead of the purchase message that
    // names the level.
    private val mVipLevelName : String by lazy { intent.getStringExtra("KEY_PAY_PROGRAM_VIP_LEVEL_NAME") ?: "" }

    override fun getLayoutResId(): Int {
        return R.layout.activity_pay
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Sizes and anchors the window before super.onCreate runs, then sets the bottom slide
        // animation for entering.
        setLayout()
        overridePendingTransition(R.anim.dialog_enter_bottom_anim, R.anim.dialog_exit_bottom_anim)
        super.onCreate(savedInstanceState)
    }

    override fun initData() {

    }

    // Program type 1 uses the regular radio and theme colour; any other type uses the golden ones.
    override fun initView() {
        tvWechatPay.setOnClickListener(this)
        tvAliPay.setOnClickListener(this)
        tvCoinPay.setOnClickListener(this)
        tvPay.setOnClickListener(this)
        tvUserAgreement.setOnClickListener(this)

        ivWechatPaySelector.setImageResource(if (mPayProgramType == 1) R.drawable.selector_pay_radio_btn else R.drawable.selector_pay_golden_radio_btn)
        ivAliPaySelector.setImageResource(if (mPayProgramType == 1) R.drawable.selector_pay_radio_btn else R.drawable.selector_pay_golden_radio_btn)
        ivCoinPaySelector.setImageResource(if (mPayProgramType == 1) R.drawable.selector_pay_radio_btn else R.drawable.selector_pay_golden_radio_btn)
        // Starts with WeChat selected, which also sets the pay button to show the price.
        changePayTypeSelected(2)
        tvPay.round(22f, getResColor(if (mPayProgramType == 1) R.color.colorThemeColor else R.color.colorGolden))

        // Coin payment is not offered when recharging coins
        tvCoinPay.setVisible(mPayProgramType != 5)
        ivCoinPay.setVisible(mPayProgramType != 5)
        ivCoinPaySelector.setVisible(mPayProgramType != 5)
        tvCoinNum.setVisible(mPayProgramType != 5)


    }

    override fun initObserve() {
        // Shows or hides the loading dialog on every state change and toasts an error when one is
        // present.
        mViewModel.mUiState.observe(this, Observer {
            if (it.showLoading) showLoadingDialog() else dismissLoadingDialog()
            it.showError?.let { content ->
                ToastUtils.show(content)
            }
        })
        // The second value of the pair is the status code. The WeChat callback posts 2 as the
        // first value.
        mViewModel.mPayResultObserver.observe(this, Observer {
            val result = it.second
            when (result) {
                200 -> {
                    // A recharge (type 5) gets its own success text. Every other type uses the VIP
                    // messages.
                    val message = if (mPayProgramType == 5) {
                        getS(R.string.recharge_success)
                    } else {
                        if (mVipLevelName.isEmpty()) getString(R.string.vip_welcome_join) else getString(R.string.purchase_give_success, mVipLevelName)
                    }
                    AlertDialog.Builder(this)
                            .setTitle(getS(R.string.tips))
                            .setMessage(message)
                            .setPositiveButton(getS(R.string.confirm)) { dialogInterface: DialogInterface, i: Int ->
                                setResult(Activity.RESULT_OK)
                                finish()
                            }
                            .show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResColor(R.color.colorThemeColor))
                }
                // A 500 status is ignored and shows no dialog.
                500 -> {
                    // no dialog for this result
                }
                else -> {
                    // For example, 408 maps to pay_cancel, while 404 and any code not listed both
                    // map to pay_error.
                    val errorStringId = when (result) {
                        408 -> R.string.pay_cancel
                        400 -> R.string.pay_failure
                        6002 -> R.string.pay_network_error
                        404 -> R.string.pay_error
                        else -> R.string.pay_error
                    }
                    AlertDialog.Builder(this)
                            .setTitle(getS(R.string.tips))
                            .setMessage(getS(errorStringId))
                            .setPositiveButton(getS(R.string.confirm), null)
                            .show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResColor(R.color.colorThemeColor))
                }
            }

        })
        // The balance text is always updated. The button label changes only if coins are still
        // selected, since the response can arrive after the user has switched methods. With
        // balance "30" and price "25" the label offers to pay. With "10" it becomes the recharge
        // prompt.
        mViewModel.mCoinBalanceObserver.observe(this, Observer {
            tvCoinNum.text = "(剩余:$it)"
            if (mPayType != 3) return@Observer
            if (it.toFloat() >= mPrice.toFloat()) {
                tvPay.text = "来画币 $mPrice ${getS(R.string.immediately_pay)} "
            } else {
                tvPay.text = getS(R.string.go_recharge_desc)
            }
        })
    }

    // For coins, no label is set here. It waits for the balance response handled in initObserve.
    private fun changePayTypeSelected(payType: Int) {
        mPayType = payType
        ivWechatPaySelector.isSelected = mPayType == 2
        ivAliPaySelector.isSelected = mPayType == 1
        ivCoinPaySelector.isSelected = mPayType == 3
        if (mPayType == 3) {
            mViewModel.requestCoinBalance()
        } else {
            tvPay.text = "¥ $mPrice ${getS(R.string.immediately_pay)} "
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvWechatPay -> {
                changePayTypeSelected(2)
            }
            R.id.tvAliPay -> {
                changePayTypeSelected(1)
            }
            R.id.tvCoinPay -> {
                changePayTypeSelected(3)
            }
            R.id.tvPay -> {
                // The label itself carries the not-enough-coins state set by the balance observer,
                // so matching the recharge text sends the user to RechargeActivity and closes this
                // sheet.
                if (tvPay.text == getS(R.string.go_recharge_desc)) {
                    startActivity(Intent(this, RechargeActivity::class.java))
                    finish()
                } else {
                    when (mPayProgramType) {
                        1, 4 -> {
                            mViewModel.requestVipPayOrderInfo(mGoodsId, mVipMonth, mPayType, this)
                        }
                        5 -> {
                            // For tracking, method 2 is reported as WeChat and anything else as
                            // Alipay.
                            trackChargeCoin(mPrice, mPrice, if (mPayType == 2) "微信" else "支付宝", mPageSource)
                            mViewModel.requestRechargeCoinPayOrderInfo(mGoodsId, mPayType, this, "")
                        }
                    }
                }
            }
            R.id.tvUserAgreement -> {
                WebActivity.goWebActivity(this, "https://www.videoapp.example/mobile/agreements/video")
            }
        }
    }

    // Receives the WeChat payment result from the bus and maps its status onto the same codes the
    // result observer handles. Setting LiveData.value must happen on the main thread.
    @Subscribe(code = 2305)
    fun onWechatPayCallback(wxData: PayResultData) {
        val resultStatus = wxData.status
        val payStatus = when (resultStatus) {
            ValueOf.Pay.PAY_STATUS_SUCCESS -> 200
            ValueOf.Pay.PAY_STATUS_FALIURE -> 400
            ValueOf.Pay.PAY_STATUS_CANCEL -> 408
            else -> 404
        }
        mViewModel.mPayResultObserver.value = Pair(2, payStatus)
    }

    override fun onDestroy() {
        super.onDestroy()
        overridePendingTransition(R.anim.dialog_enter_bottom_anim, R.anim.dialog_exit_bottom_anim)
    }

    // Full width, content height, bottom gravity and no decor padding let the sheet span the
    // screen edge to edge. The soft keyboard is kept hidden.
    private fun setLayout() {
        window?.apply {
            val layoutParams = attributes
            layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
            attributes = layoutParams
            setGravity(Gravity.BOTTOM)
            decorView.setPadding(0, 0, 0, 0)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        }
    }

    override fun initVM(): PayViewModel {
        // Injection supplies the factory, and ViewModelProvider keeps one PayViewModel for this
        // activity across configuration changes.
        return ViewModelProvider(this, Injection.provideViewModelFactory()).get(PayViewModel::class.java)
    }
}
