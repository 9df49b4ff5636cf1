/*
 * Shows the account-deletion notice screen and sends the user to the next step. Each of the three
 * description TextViews gets a lazily built SpannableString with fixed bold ranges. The next
 * button picks a follow-on screen by whether the stored account has a phone number. The view
 * model's UI state drives a loading dialog and error toasts.
 */
package com.jalvetec.video.account

import android.content.Intent
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.video.R
import com.jalvetec.video.account.vm.AccountViewModel
import com.jalvetec.video.vm.Injection
import com.jalvetec.xlog.JalvetecLogger
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class AccountLogoutActivity : BaseVMActivity<AccountViewModel>(), View.OnClickListener {

    /**
     * Characters 5 through 14 are bolded (the end index is exclusive). These offsets are fixed
     * positions in the string resource, so the text must be at least 15 characters long or setSpan
     * throws IndexOutOfBoundsException. Being lazy, the string is built on first use in initView,
     * when resources are available.
     */
    private val mBoldSpan1 by lazy {
        SpannableString(getString(R.string.account_logout_tips_1)).apply { setSpan(StyleSpan(Typeface.BOLD), 5, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
    }
    private val mBoldSpan2 by lazy {
        SpannableString(getString(R.string.account_logout_tips_2)).apply {
            // Two separate bold runs, characters 6–10 and 13–19, fixed against the wording of the
            // resource.
            setSpan(StyleSpan(Typeface.BOLD), 6, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(StyleSpan(Typeface.BOLD), 13, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
    private val mBoldSpan3 by lazy {
        SpannableString(getString(R.string.account_logout_detail_des)).apply {
            val des = this.toString()
            // The first character is bolded unconditionally as the leading bullet, whether or not
            // it is actually a "· " marker.
            setSpan(StyleSpan(Typeface.BOLD), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Bold every bullet marker that follows the first one
            var starIndex = 0
            while (starIndex != -1) {
                // The search starts two characters past the last hit, so the first pass begins at
                // index 2 and skips a marker at index 0. For example, with "· a\n· b" it finds
                // index 4 and bolds only the dot (4..5). The next search from 6 returns -1 and
                // ends the loop.
                starIndex = des.indexOf("· ", starIndex + 2)
                JalvetecLogger.d(TAG, "starIndex = ${starIndex}")
                if (starIndex != -1 && starIndex + 1 < des.length) {
                    setSpan(StyleSpan(Typeface.BOLD), starIndex, starIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
    }


    override fun initData() {

    }

    override fun initView() {
        ImmersionBar.with(this)
            .titleBar(R.id.vToolBar)
            .statusBarColor(R.color.white)
            .statusBarDarkFont(true)
            .init()

        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<TextView>(R.id.tvNext).setOnClickListener(this)

        findViewById<TextView>(R.id.tvDes).text = mBoldSpan1
        findViewById<TextView>(R.id.tvDes2).text = mBoldSpan2
        findViewById<TextView>(R.id.tvDes3).text = mBoldSpan3
    }

    override fun initObserve() {
        // Loading and error are independent fields, so one emission can both hide the dialog and
        // show a toast.
        mViewModel.mUiState.observe(this, Observer { uiState ->
            if (uiState.showLoading) {
                showLoadingDialog()
            } else {
                dismissLoadingDialog()
            }
            uiState.showError?.let { ToastUtils.show(it) }
        })
    }


    override fun initVM() = ViewModelProvider(this, Injection.provideViewModelFactory())[AccountViewModel::class.java]

    override fun getLayoutResId() = R.layout.activity_account_logout

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> finish()
            R.id.tvNext -> {
                // If no account info is stored, tapping next does nothing. With an empty phone
                // number the final screen opens with no "data" extra, so its code is null.
                AccountMgr.getAccountInfo()?.let {
                    if (it.phone.isNullOrEmpty()) {
                        startActivity(Intent(this, AccountLogoutFinallyActivity::class.java))
                    } else {
                        startActivity(Intent(this, CheckVerifyCodeActivity::class.java))
                    }
                }
            }
        }
        // Runs for every click, back included, after the branch has been handled.
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }
}
