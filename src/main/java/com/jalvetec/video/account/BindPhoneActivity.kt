/*
 * Lets the user bind a phone number to their account by requesting a verification code and then
 * submitting it. Text watchers enable or disable the two buttons as the fields change. The
 * get-code click asks AccountViewModel to send a code, and a success result starts a 60-second
 * countdown. The mCounting flag, shared by the phone watcher, the success observer and the timer,
 * keeps the get-code button disabled during that countdown. The next click sends a bind request,
 * and a bind success shows a toast and closes the screen.
 */
package com.jalvetec.video.account

import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.function.clearContent
import com.jalvetec.kotlin.view.setVisible
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.video.account.vm.AccountViewModel
import com.jalvetec.video.R
import com.jalvetec.video.vm.Injection
import kotlinx.android.synthetic.main.activity_bind_phone.*

class BindPhoneActivity : BaseVMActivity<AccountViewModel>(), View.OnClickListener {

    override fun initView() {
        ImmersionBar.with(this)
                .titleBar(R.id.base_title)
                .statusBarColor(R.color.white)
                .statusBarDarkFont(true)
                .init()
        ivBack.setOnClickListener(this)
        // Starts disabled because the phone field is empty; the phone watcher enables it once 11
        // characters are present.
        btn_bind_get_code.isEnabled = false
        iv_phone_clear.setOnClickListener(this)
        btn_bind_get_code.setOnClickListener(this)
        btn_bind_phone_next.setOnClickListener(this)
        ed_bind_phone_account.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                iv_phone_clear.setVisible(s!!.isNotEmpty())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The code can be requested only when the phone field holds exactly 11 characters
                // and no countdown is running.
                btn_bind_get_code.isEnabled = !mCounting && ed_bind_phone_account.editableText.length == 11
            }
        })
        ed_bind_phone_verify_code.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs only when the code field changes, so edits to the phone field alone do not
                // update this button.
                btn_bind_phone_next.isEnabled = (ed_bind_phone_account.editableText.length == 11
                        && ed_bind_phone_verify_code.editableText.isNotEmpty())
            }

        })
    }

    override fun initData() {

    }

    override fun initObserve() {
        mViewModel.let {
            // Each state toggles the loading dialog, then toasts msg and showError when they are
            // non-null, so both can appear for one state.
            it.mUiState.observe(this, Observer { state ->
                if (state.showLoading) {
                    showLoadingDialog()
                } else {
                    dismissLoadingDialog()
                }
                state.msg?.let { msg ->
                    ToastUtils.show(msg)
                }
                state.showError?.let { msg ->
                    ToastUtils.show(msg)
                }
            })
            it.mSendVerifyCodeSuccessObserver.observe(this, Observer { success ->
                if (success) {
                    // Setting mCounting makes the phone watcher keep this button disabled while
                    // the countdown runs.
                    btn_bind_get_code.isEnabled = false
                    mCounting = true
                    mCountDown.start()
                }
            })
            // The emitted value is not checked, so any emission shows the success toast and closes
            // the screen.
            it.mBindPhoneSuccessObserver.observe(this, Observer {
                ToastUtils.show(R.string.account_phone_bind_success)
                finish()
            })
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> {
                finish()
            }
            R.id.iv_phone_clear -> {
                // Clearing fires the phone watcher, which hides this icon and disables the
                // get-code button.
                ed_bind_phone_account.clearContent()
            }
            R.id.btn_bind_get_code -> {
                mViewModel.requestSendVerifyCode(ed_bind_phone_account.editableText.toString().trim())
            }
            R.id.btn_bind_phone_next -> {
                // Sends the action "bind" with the trimmed phone and code, passing null as the
                // third argument.
                mViewModel.requestBindUnbindPhone("bind", ed_bind_phone_account.editableText.toString().trim(), null, ed_bind_phone_verify_code.editableText.trim().toString())
            }

        }
    }

    private var mCounting = false

    // Runs for 60000 ms and ticks every 1000 ms; a tick with 59000 ms remaining shows "59" on the
    // button.
    private val mCountDown = object : CountDownTimer(60 * 1000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            btn_bind_get_code.text = (millisUntilFinished / 1000).toString()
        }

        // Clears the flag and restores the button so another code can be requested.
        override fun onFinish() {
            mCounting = false
            btn_bind_get_code.isEnabled = true
            btn_bind_get_code.text = getString(R.string.hint_get_verify_code)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling keeps pending ticks from touching the views of a destroyed activity.
        mCountDown.cancel()
    }

    override fun initVM(): AccountViewModel {
        val factory = Injection.provideViewModelFactory()
        return ViewModelProvider(this, factory).get(AccountViewModel::class.java)
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_bind_phone
    }
}
