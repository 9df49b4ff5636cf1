/*
 * Account security screen that shows whether a phone, WeChat, QQ and Weibo are bound to the stored
 * account. Click listeners are registered on six items, but only back and account deletion have a
 * branch. The other items reach only the analytics call. Bind states are re-read on every resume,
 * not once at setup.
 */
package com.jalvetec.video.account

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.video.R
import com.jalvetec.video.account.vm.AccountViewModel
import com.jalvetec.video.vm.Injection
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class AccountSecurityActivity : BaseVMActivity<AccountViewModel>(), View.OnClickListener {
    override fun initData() {

    }

    override fun initView() {
        ImmersionBar.with(this)
            .titleBar(R.id.vToolBar)
            .statusBarDarkFont(true)
            .init()

        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<TextView>(R.id.tvModifyPasswordKey).setOnClickListener(this)
        findViewById<TextView>(R.id.tvPhoneKey).setOnClickListener(this)
        findViewById<TextView>(R.id.tvWechatKey).setOnClickListener(this)
        findViewById<TextView>(R.id.tvQQKey).setOnClickListener(this)
        findViewById<TextView>(R.id.tvWeiboKey).setOnClickListener(this)
        findViewById<TextView>(R.id.tvAccountLogout).setOnClickListener(this)
    }

    override fun initVM() = ViewModelProvider(this, Injection.provideViewModelFactory())[AccountViewModel::class.java]

    override fun getLayoutResId() = R.layout.activity_account_security

    /**
     * The password, phone and social rows share this listener but have no branch, so tapping them
     * only records the click.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> finish()
            R.id.tvAccountLogout -> {
                // Starts the deletion flow, which continues through AccountLogoutActivity and may
                // return to the main screen.
                startActivity(Intent(this, AccountLogoutActivity::class.java))
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }


    override fun initObserve() {

    }

    override fun onResume() {
        super.onResume()
        // Refreshing here rather than in initView means a bind change made on another screen shows
        // up as soon as the user returns.
        setAccountBindStatus()
    }

    private fun setAccountBindStatus() {
        // With no stored account info, every row keeps its layout defaults.
        AccountMgr.getAccountInfo()?.let {
            with(findViewById<TextView>(R.id.tvPhoneValue)) {
                // Each row follows the same rule. A null or empty id shows bind_status_none at 60%
                // opacity, and any other value shows bind_status_bind at full opacity.
                text = getS(if ((it.phone.isNullOrEmpty())) R.string.bind_status_none else R.string.bind_status_bind)
                alpha = if (it.phone.isNullOrEmpty()) 0.6f else 1f
            }
            with(findViewById<TextView>(R.id.tvWechatValue)) {
                text = getS(if (it.wechatId.isNullOrEmpty()) R.string.bind_status_none else R.string.bind_status_bind)
                alpha = if (it.wechatId.isNullOrEmpty()) 0.6f else 1f
            }
            with(findViewById<TextView>(R.id.tvQQValue)) {
                text = getS(if (it.qqId.isNullOrEmpty()) R.string.bind_status_none else R.string.bind_status_bind)
                alpha = if (it.qqId.isNullOrEmpty()) 0.6f else 1f
            }
            with(findViewById<TextView>(R.id.tvWeiboValue)) {
                text = getS(if (it.weiboId.isNullOrEmpty()) R.string.bind_status_none else R.string.bind_status_bind)
                alpha = if (it.weiboId.isNullOrEmpty()) 0.6f else 1f
            }
        }
    }
}
