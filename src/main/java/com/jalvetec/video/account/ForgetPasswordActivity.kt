/*
 * A two-step password reset screen. Step one takes an 11-digit phone number and asks the
 * AccountViewModel to check it; a true result raises mStep, and setStep swaps the account views
 * for the code and password views. Step two requests a verification code, which starts a 60-second
 * countdown on the button once sending succeeds, and then submits phone, code and new password;
 * success shows a toast and closes the screen. The back icon lowers the step before it finishes
 * the activity, and setStep reads mStep to decide which group is shown.
 */
package com.jalvetec.video.account

import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.dataValidation.FormatValidationTools
import com.jalvetec.framework.utils.function.clearContent
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.extension.setVisible
import com.jalvetec.video.R
import com.jalvetec.video.account.vm.AccountViewModel
import com.jalvetec.video.vm.Injection
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import kotlinx.android.synthetic.main.activity_forget_pwd.*

class ForgetPasswordActivity : BaseVMActivity<AccountViewModel>(), View.OnClickListener {
    // 1 or less means account entry, and anything higher shows the code and password views; only a
    // true account check raises it and only the back icon lowers it.
    private var mStep = 1

    override fun initView() {
        ImmersionBar.with(this).run {
            titleBar(R.id.tool_bar)
            statusBarColor(R.color.white)
            statusBarDarkFont(true)
            init()
        }

        // Must run before setStep, because setStep toggles the groups whose members are assigned
        // here.
        initGroup()

        setStep()

        tv_title.text = R.string.reset_pwd.getS()

        code_group.visibility = View.GONE

        ivBack.setOnClickListener(this)
        iv_login_phone_clear.setOnClickListener(this)
        btn_forget_pwd_next.setOnClickListener(this)
        btn_forget_get_code.setOnClickListener(this)
        iv_forget_pwd_eye.setOnClickListener(this)
        // "1" marks the password as hidden; the eye handler flips this tag between "1" and "0".
        iv_forget_pwd_eye.tag = "1"

        ed_forget_pwd_account.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) { iv_login_phone_clear.setVisible(s!!.isNotEmpty()) }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Enables Next only at exactly 11 characters, the same length the click handler
                // checks again.
                btn_forget_pwd_next.isEnabled = ed_forget_pwd_account.editableText.length == 11
            }
        })
    }

    private fun initGroup() {
        // These id arrays decide which views appear and disappear together when setStep toggles a
        // group.
        account_group.referencedIds = intArrayOf(R.id.ed_forget_pwd_account, R.id.view)
        code_group.referencedIds = intArrayOf(R.id.btn_forget_get_code, R.id.view3, R.id.iv_forget_pwd_eye, R.id.ed_forget_pwd_verify_code, R.id.ed_forget_pwd_pwd, R.id.view4)
    }
    override fun initData() {
    }

    override fun initObserve() {
        mViewModel.also {
            it.mUiState.observe(this, Observer {
                // Each state emission drives the loading dialog and also toasts any message or
                // error it carries.
                if (it.showLoading) showLoadingDialog() else dismissLoadingDialog()
                it.msg?.let { msg -> ToastUtils.show(msg) }
                it.showError?.let { error -> ToastUtils.show(error) }
            })

            it.mAccountCheckSuccessObserver.observe(this, Observer {
                if (it) {
                    // The step advances only on true; false leaves the user on the account step.
                    mStep++
                    setStep()
                }
            })

            it.mSendVerifyCodeSuccessObserver.observe(this, Observer {
                // The button is locked and the countdown starts only after the view model reports
                // the code was sent, not when the button is tapped.
                btn_forget_get_code.isEnabled = false
                mCountDown.start()
            })

            it.mEditAndResetPWDSuccessObserver.observe(this, Observer {
                if(it) {
                    ToastUtils.show(R.string.reset_pwd_success_and_go_login)
                    finish()
                }
            })
        }
    }

    private fun setStep() {
        if (mStep <= 1) {
            account_group.setVisible(true)
            // Returning to step one shows the clear icon again only if the account field still
            // holds text.
            iv_login_phone_clear.setVisible(ed_forget_pwd_account.text.isNotEmpty())
            code_group.setVisible(false)
        } else {
            account_group.setVisible(false)
            iv_login_phone_clear.setVisible(false)
            code_group.setVisible(true)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> {
                if (mStep <= 1) {
                    finish()
                } else {
                    // On step two, back returns to the account step instead of closing, and the
                    // typed number is kept.
                    mStep--
                    setStep()
                }
            }
            R.id.iv_login_phone_clear -> ed_forget_pwd_account.clearContent()
            R.id.btn_forget_pwd_next -> {
                val account = ed_forget_pwd_account.editableText.trim().toString()

                // Next serves both steps, so the number is checked each time; for example
                // "13800000000" passes, while "23800000000" fails the leading-1 check.
                if (FormatValidationTools.isEmpty(account) || account.length != 11 || !account.startsWith("1")) {
                    ToastUtils.show(R.string.phone_num_error)
                } else if (mStep <= 1) {
                    mViewModel.requestAccountCheck(account)
                } else {
                    val verifyCode = ed_forget_pwd_verify_code.editableText.trim().toString()
                    val pwd = ed_forget_pwd_pwd.editableText.trim().toString()

                    // Checks run in order and only the first failure is toasted; for example a
                    // 5-character password reports password_too_short even when the code is empty.
                    when {
                        FormatValidationTools.isEmpty(pwd) -> ToastUtils.show(R.string.register_pwd_empty)
                        pwd.length < 6 -> ToastUtils.show(R.string.password_too_short)
                        FormatValidationTools.isEmpty(verifyCode) -> ToastUtils.show(R.string.register_verify_code_empty)
                        else -> mViewModel.requestEditOrResetPassword(phone = account, code = verifyCode, oldPsw = null, psw = pwd)
                    }
                }
            }
            R.id.btn_forget_get_code -> {
                // The number is sent after trimming but without the format checks that Next
                // applies.
                val account = ed_forget_pwd_account.editableText.toString()
                mViewModel.requestSendVerifyCode(account.trim())
            }
            R.id.iv_forget_pwd_eye -> {
                // The id already matched here, so v is non-null in this branch.
                if (v?.tag == "1") {
                    v.tag = "0"
                    (v as ImageView).setImageResource(R.drawable.ic_eye_open)
                    //显示
                    ed_forget_pwd_pwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    val eye = v as ImageView
                    eye.setImageResource(R.drawable.ic_eye_closed)
                    //隐藏
                    ed_forget_pwd_pwd.transformationMethod = PasswordTransformationMethod.getInstance()
                    eye.tag = "1"
                }
                //光标重新定位
                ed_forget_pwd_pwd.setSelection(ed_forget_pwd_pwd.editableText.length)
            }
        }
        // Every click is reported to the analytics helper after its handler runs.
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    // Runs for 60000 ms and ticks every 1000 ms; onTick shows whole seconds left, for example
    // 59500 ms shows "59", and onFinish unlocks the button and restores its label.
    private val mCountDown = object : CountDownTimer(60000, 1000) {
        override fun onFinish() {
            btn_forget_get_code.isEnabled = true
            btn_forget_get_code.text = getString(R.string.hint_get_verify_code)
        }
        override fun onTick(millisUntilFinished: Long) {
            btn_forget_get_code.text = (millisUntilFinished / 1000).toString()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the timer so its callbacks do not touch the views after the activity is
        // destroyed.
        mCountDown.cancel()
    }

    override fun getLayoutResId(): Int = R.layout.activity_forget_pwd

    // The view model is built by the Injection factory and scoped to this activity.
    override fun initVM(): AccountViewModel = ViewModelProvider(this, Injection.provideViewModelFactory()).get(AccountViewModel::class.java)
}
