/*
 * Last step of account deletion. It displays the current nickname, and the confirm button passes
 * the code from the "data" intent extra to the view model's delete request. Loading and error
 * states are shown as in the other account screens. When the delete-success LiveData emits true,
 * it toasts, closes every activity except the main one and itself, posts two RxBus events, and
 * then finishes, leaving the main screen on top.
 */
package com.jalvetec.video.account

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.core.JalveTecAppManager
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.video.MainActivity
import com.jalvetec.video.R
import com.jalvetec.video.account.vm.AccountViewModel
import com.jalvetec.video.vm.Injection
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class AccountLogoutFinallyActivity : BaseVMActivity<AccountViewModel>(), View.OnClickListener {
    /**
     * This is null when the screen is launched without the extra, as AccountLogoutActivity does
     * for accounts with no phone. It is passed to requestDeleteAccount unchanged.
     */
    private val mCode by lazy { intent.getStringExtra("data") }

    override fun initData() {

    }

    override fun initView() {
        ImmersionBar.with(this)
            .titleBar(R.id.vToolBar)
            .statusBarColor(R.color.white)
            .statusBarDarkFont(true)
            .init()

        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<TextView>(R.id.tvConfirm).setOnClickListener(this)
        findViewById<TextView>(R.id.tvConfirm).round(22f, Color.parseColor("#FFFF4D4F"))


        // Without stored account info the label keeps its layout text.
        AccountMgr.getAccountInfo()?.let {
            findViewById<TextView>(R.id.tvAccountName).text = "当前账号：${it.nickname}"
        }
    }

    override fun initObserve() {
        with(mViewModel) {
            mUiState.observe(this@AccountLogoutFinallyActivity, Observer { uiState ->
                if (uiState.showLoading) {
                    showLoadingDialog()
                } else {
                    dismissLoadingDialog()
                }
                uiState.showError?.let { ToastUtils.show(it) }
            })

            mDeleteAccountSuccessObserver.observe(this@AccountLogoutFinallyActivity, Observer {
                // A false emission is ignored, and the user stays on this screen.
                if (it) {
                    toastS("注销成功")
                    MainActivity::class.java.name.let { MainActivityName ->
                        AccountLogoutFinallyActivity::class.java.name.let { AccountLogoutFinallyActivityName ->
                            JalveTecAppManager.finishAllExceptActivity(MainActivityName, AccountLogoutFinallyActivityName)
                        }
                    }
                    // Broadcasts the integer events 2050 and then 222 on the default bus, for
                    // whatever subscribers listen for them.
                    RxBus.getDefault().send(2050)
                    RxBus.getDefault().send(222)
                    finish()
                }
            })
        }
    }


    override fun initVM() = ViewModelProvider(this, Injection.provideViewModelFactory())[AccountViewModel::class.java]

    override fun getLayoutResId() = R.layout.activity_account_logout_finally

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> finish()
            R.id.tvConfirm -> {
                // Every tap issues a new delete request with the same code.
                mViewModel.requestDeleteAccount(mCode)
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }
}
