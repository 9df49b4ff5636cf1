/*
 * Drives the verification-code step of account deregistration: on opening it shows a masked phone
 * number and asks AccountViewModel to send a code, and it stops with a blocking dialog when the
 * stored account has no phone. LiveData from the view model switch the loading dialog, start a
 * 60-second resend lockout after a successful send, and, once the entered code checks out, hand
 * that code to AccountLogoutFinallyActivity. The phone shown and sent comes from AccountMgr each
 * time, while submission uses the phone cached in initData.
 */
package com.jalvetec.video.account

import android.content.Intent
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.video.R
import com.jalvetec.video.account.vm.AccountViewModel
import com.jalvetec.video.vm.Injection

import kotlinx.android.synthetic.main.activity_check_verify_code.*

class CheckVerifyCodeActivity: BaseVMActivity<AccountViewModel>(), View.OnClickListener {

    override fun getLayoutResId() = R.layout.activity_check_verify_code

    override fun initView() {
        ImmersionBar.with(this)
                .titleBar(R.id.titleBar)
                .statusBarColor(R.color.white)
                .statusBarDarkFont(true)
                .init()

        ivBack.setOnClickListener(this)
        tvSubmit.setOnClickListener(this)
        tvGetVerifyCode.setOnClickListener(this)
        // Submit is enabled only when the raw input is exactly 4 characters; the check runs before
        // any trimming.
        etVerifyCode.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable) {
                tvSubmit.isEnabled = s.length == 4
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })
        val userInfo = AccountMgr.getAccountInfo()
        // Numbers of 8 characters or fewer are skipped, so no code is sent and the substring calls
        // below stay in range.
        if (userInfo == null || userInfo.phone.isNullOrEmpty() || userInfo.phone!!.length <= 8) return
        // Hide the middle digits of the phone number
        val phone = buildString {
            append(userInfo.phone!!.substring(0, 3))
            append("****")
            append(userInfo.phone!!.substring(7, userInfo.phone!!.length))
        }
        tvDes.text = String.format(getS(R.string.phone_number_format_view), phone)
        mViewModel.requestSendVerifyCode(userInfo.phone!!)
    }

    private var mPhone: String? = null

    override fun initData() {
        val userInfo = AccountMgr.getAccountInfo()
        if (userInfo != null) {
            mPhone = userInfo.phone
        }
        if (mPhone.isNullOrEmpty()) {
            // The dialog cannot be cancelled and its only button finishes the activity, so the
            // user cannot go on without a phone number.
            AlertDialog.Builder(this)
                    .setTitle(getS(R.string.tips))
                    .setMessage("账号异常，无法进行注销")
                    .setCancelable(false)
                    .setPositiveButton(getS(R.string.confirm)) { _, _ ->
                        finish()
                    }
                    .show()
        }
    }

    override fun initObserve() {
        mViewModel.mUiState.observe(this, Observer {
            if (it.showLoading) {
                showLoadingDialog()
            } else {
                dismissLoadingDialog()
            }

            it.showError?.let { error ->
                ToastUtils.show(error)
            }
        })
        // The resend button stays disabled only after the view model reports a successful send,
        // not when it is tapped.
        mViewModel.mSendVerifyCodeSuccessObserver.observe(this, Observer {
            if (it) {
                tvGetVerifyCode.isEnabled = false
                mCountDown.start()
            }
        })
        mViewModel.mCheckVerifyCodeEnableObserver.observe(this, Observer {
            if (it) {
                val intent = Intent(this, AccountLogoutFinallyActivity::class.java)
                // The trimmed code goes to the next screen under the "data" key, and this screen
                // finishes so Back does not return to it.
                intent.putExtras(bundleOf("data" to etVerifyCode.editableText.toString().trim()))
                startActivity(intent)
                finish()
            }
        })
    }

    override fun initVM(): AccountViewModel {
        return ViewModelProvider(this, Injection.provideViewModelFactory()).get(AccountViewModel::class.java)
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.tvSubmit -> mViewModel.requestCheckVerifyCode(mPhone!!,
                    etVerifyCode.editableText.toString().trim())
            R.id.ivBack -> finish()
            // Resending repeats the same length check, masking and request that initView runs.
            R.id.tvGetVerifyCode -> {
                val userInfo = AccountMgr.getAccountInfo()
                if (userInfo == null || userInfo.phone.isNullOrEmpty() || userInfo.phone!!.length <= 8) return
                // Hide the middle digits of the phone number
                val phone = buildString {
                    append(userInfo.phone!!.substring(0, 3))
                    append("****")
                    append(userInfo.phone!!.substring(7, userInfo.phone!!.length))
                }
                tvDes.text = String.format(getS(R.string.phone_number_format_view), phone)
                mViewModel.requestSendVerifyCode(userInfo.phone!!)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops onTick and onFinish from touching the views after the activity is
        // destroyed.
        mCountDown.cancel()
    }
    // Counts down 60 seconds in 1-second ticks, showing whole seconds left, e.g. 59000 ms shows
    // "59"; onFinish re-enables the button and restores its hint text.
    private val mCountDown: CountDownTimer = object : CountDownTimer(60000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            tvGetVerifyCode.text = "${millisUntilFinished / 1000}"
        }

        override fun onFinish() {
            tvGetVerifyCode.isEnabled = true
            tvGetVerifyCode.text = getString(R.string.hint_get_verify_code)
        }
    }
}
