/*
 * Drives a phone-number and verification-code login screen, plus QQ, WeChat and Weibo login
 * through UMShareAPI. Text watchers and the privacy checkbox keep the get-code button's enabled
 * state and the login button's selected state in step with the input, which needs an 11-character
 * number, a 4-character code and a ticked box. Clicks go to onClick, which forwards requests to
 * the activity-scoped AccountViewModel. When the view model reports that a code was sent,
 * initObserve disables the get-code button and starts a 60-second countdown, which re-enables it
 * through the shared mVerifyCodeEnable flag. Third-party results reach authListener, which passes
 * the platform data and the host LoginActivity's page source to the view model.
 */
package com.jalvetec.video.account

import android.os.CountDownTimer
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.jalvetec.business.sensors.trackEvent
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.clearContent
import com.jalvetec.framework.utils.function.getResColor
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.base.BaseVMFragment
import com.jalvetec.laihuabase.extension.setVisible
import com.jalvetec.video.R
import com.jalvetec.video.account.vm.AccountViewModel
import com.jalvetec.video.vm.Injection
import com.jalvetec.video.web.WebActivity
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareConfig
import com.umeng.socialize.bean.SHARE_MEDIA
import kotlinx.android.synthetic.main.fragment_login_verify_code.*

/**
 * 验证码登录
 */

class LoginVerifyCodeFragment : BaseVMFragment<AccountViewModel>(), View.OnClickListener {

    // The view model comes from the host activity's ViewModelStore with the factory from
    // Injection, so it lives as long as the activity and is the same instance other requests from
    // that activity for this class receive.
    override fun initVM(): AccountViewModel = ViewModelProvider(activity as ViewModelStoreOwner, Injection.provideViewModelFactory()).get(AccountViewModel::class.java)
    override fun getLayoutResId(): Int = R.layout.fragment_login_verify_code

    // Assigned in initView, so any use before initView runs throws
    // UninitializedPropertyAccessException.
    lateinit var mThirdLoginAPI: UMShareAPI
    // Cleared while the resend countdown runs and set again in onFinish; the phone watcher
    // requires it, so typing cannot re-enable the get-code button mid-countdown.
    private var mVerifyCodeEnable = true
    // Built once, on first access in initView, giving the privacy line two clickable ranges that
    // each open a WebActivity page and report the click to SensorsDataAutoTrackHelper. The offsets
    // are fixed, so they must match the wording of R.string.login_privacy_2.
    private val clickSpan: SpannableString by lazy {
        val string = SpannableString(getString(R.string.login_privacy_2))

        // First span covers characters 2 through 9, since the end index 10 is exclusive.
        string.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Drawn in the theme colour without the default link underline.
                ds.isUnderlineText = false
                ds.color = getResColor(R.color.colorThemeLightColor)
            }

            override fun onClick(widget: View) {
                context?.let {
                    WebActivity.goWebActivity(it, "https://www.videoapp.example/mobile/agreements/user")
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(widget)
            }
        }, 2, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Second span runs from character 11 to the end of the same string.
        string.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = getResColor(R.color.colorThemeLightColor)
            }

            override fun onClick(widget: View) {
                context?.let {
                    WebActivity.goWebActivity(it, "https://www.videoapp.example/mobile/agreements/privacy")
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(widget)
            }
        }, 11, getString(R.string.login_privacy_2).length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        string
    }

    override fun initView() {
        iv_login_phone_clear.setOnClickListener(this)
        tv_login_get_code.setOnClickListener(this)
        btn_login.setOnClickListener(this)
        iv_login_wechat.setOnClickListener(this)
        iv_login_weibo.setOnClickListener(this)
        iv_login_qq.setOnClickListener(this)
        mThirdLoginAPI = UMShareAPI.get(context)
        val umShareConfig = UMShareConfig()
        // The config is set up before being applied to the shared API instance, so later
        // getPlatformInfo calls use it.
        umShareConfig.isNeedAuthOnGetUserInfo(true)
        mThirdLoginAPI.setShareConfig(umShareConfig)

        login_privacy_tv.text = clickSpan
        // LinkMovementMethod is what lets the ClickableSpans receive taps; the transparent
        // highlight hides the pressed background.
        login_privacy_tv.movementMethod = LinkMovementMethod.getInstance()
        login_privacy_tv.highlightColor = ViewUtils.getColor(android.R.color.transparent)

        ed_login_account.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Example: 11 characters typed with no countdown running enables the button; 10
                // characters, or any length during the countdown, leaves it disabled. Lengths here
                // are untrimmed.
                tv_login_get_code.isEnabled = s!!.length == 11 && mVerifyCodeEnable;
                btn_login.isSelected = ed_login_code.text.length == 4 && s.length == 11 && cbPrivacy.isChecked
                iv_login_phone_clear.setVisible(s.isNotEmpty())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        ed_login_code.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Mirrors the phone watcher's check so the login button reflects whichever field
                // changed last.
                btn_login.isSelected = s!!.length == 4 && ed_login_account.text.length == 11 && cbPrivacy.isChecked
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Tapping vCheckBox flips cbPrivacy, swaps the three social icons between their normal and
        // greyed images, and recomputes login readiness on trimmed text.
        vCheckBox.setOnClickListener {
            cbPrivacy.isChecked = !cbPrivacy.isChecked
            iv_login_wechat.setImageResource(
                    if (cbPrivacy.isChecked) {
                        R.drawable.icon_login_wechat
                    } else {
                        R.mipmap.ic_wechat_unenable
                    })
            iv_login_qq.setImageResource(
                    if (cbPrivacy.isChecked) {
                        R.drawable.icon_login_qq
                    } else {
                        R.mipmap.ic_qq_unenable
                    })
            iv_login_weibo.setImageResource(
                    if (cbPrivacy.isChecked) {
                        R.drawable.icon_login_weibo
                    } else {
                        R.mipmap.ic_weibo_unenable
                    })
            btn_login.isSelected = ed_login_account.text.trim().toString().length == 11
                    && ed_login_code.text.trim().toString().length == 4
                    && cbPrivacy.isChecked

        }
    }

    override fun initData() {}

    override fun initObserve() {
        // Only a true value starts the countdown; false leaves the button and flag unchanged.
        mViewModel.mSendVerifyCodeSuccessObserver.observe(this, Observer<Boolean> { b ->
            if (b!!) {
                mVerifyCodeEnable = false
                tv_login_get_code.isEnabled = false
                // mCountDown is a single instance, started again after each successful send.
                mCountDown.start()
            }
        })
    }
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_login_phone_clear -> ed_login_account.clearContent()
            R.id.tv_login_get_code -> {
                trackEvent("getCode", "service_type", "登录")
                mViewModel.requestSendVerifyCode(ed_login_account.editableText.toString().trim())
            }

            R.id.btn_login -> {
                // The selected state is only visual, so the rule is checked again on trimmed text.
                // Example: 11-digit number, 3-digit code, box ticked, so neither branch runs and
                // the tap does nothing.
                if (ed_login_account.editableText.toString().trim().length == 11
                        && ed_login_code.editableText.toString().trim().length == 4
                        && cbPrivacy.isChecked) {
                    trackEvent("registerLoginButtonClick")
                    mViewModel.requestVerifyCodeLogin(
                            ed_login_account.editableText.toString().trim(),
                            ed_login_code.editableText.toString().trim(),
                            (activity as LoginActivity).mPageSource)
                } else if (!cbPrivacy.isChecked) {
                    toastS("请先勾选同意《星绘用户协议》 《隐私政策》")
                }
            }
            R.id.iv_login_qq -> {
                if (!cbPrivacy.isChecked) {
                    toastS("请先勾选同意《星绘用户协议》 《隐私政策》")
                    // Returning here leaves onClick entirely, so no authorization starts while the
                    // box is unticked.
                    return
                }
                // Starts platform authorization; the outcome arrives later at authListener's
                // onComplete, onCancel or onError.
                mThirdLoginAPI.getPlatformInfo(activity, SHARE_MEDIA.QQ, authListener)
            }
            R.id.iv_login_wechat -> {
                if (!cbPrivacy.isChecked) {
                    toastS("请先勾选同意《星绘用户协议》 《隐私政策》")
                    return
                }
                mThirdLoginAPI.getPlatformInfo(activity, SHARE_MEDIA.WEIXIN, authListener)
            }
            R.id.iv_login_weibo -> {
                if (!cbPrivacy.isChecked) {
                    toastS("请先勾选同意《星绘用户协议》 《隐私政策》")
                    return
                }
                mThirdLoginAPI.getPlatformInfo(activity, SHARE_MEDIA.SINA, authListener)
            }
        }
    }

    private val authListener = object : UMAuthListener {
        override fun onStart(platform: SHARE_MEDIA) {}

        // Maps each platform to the type string passed to requestThirdLogin; platforms other than
        // these three are ignored.
        override fun onComplete(platform: SHARE_MEDIA, action: Int, data: MutableMap<String, String>) {
            when (platform) {
                SHARE_MEDIA.QQ -> {
                    mViewModel.requestThirdLogin(data, "qq", (activity as LoginActivity).mPageSource)
                    record("QQ", "成功")
                }
                SHARE_MEDIA.WEIXIN -> {
                    mViewModel.requestThirdLogin(data, "wechat", (activity as LoginActivity).mPageSource)
                    record("wechat", "成功")
                }
                SHARE_MEDIA.SINA -> {
                    mViewModel.requestThirdLogin(data, "weibo", (activity as LoginActivity).mPageSource)
                    record("weibo", "成功")
                }
                else -> {}
            }
        }

        // Shows the cancel toast for every platform, then records a failure for the three known
        // ones.
        override fun onCancel(platform: SHARE_MEDIA, action: Int) {
            ToastUtils.show(getString(R.string.cancel))
            when (platform) {
                SHARE_MEDIA.QQ -> {
                    record("QQ", "失败")
                }
                SHARE_MEDIA.WEIXIN -> {
                    record("wechat", "失败")
                }
                SHARE_MEDIA.SINA -> {
                    record("sina", "失败")
                }
                else -> {}
            }
        }

        override fun onError(platform: SHARE_MEDIA, action: Int, t: Throwable) {
            // The error toast appears only when the throwable carries a message.
            t.message?.let { ToastUtils.show(it) }
            when (platform) {
                SHARE_MEDIA.QQ -> {
                    record("QQ", "失败")
                }
                SHARE_MEDIA.WEIXIN -> {
                    record("wechat", "失败")
                }
                SHARE_MEDIA.SINA -> {
                    record("sina", "失败")
                }
                else -> {}
            }
        }

        fun record(platform: String, result: String) {
            val map = HashMap<String, String>()
            map["source"] = "登录页"
            map["platform"] = platform
            map["result"] = result
        }
    }

    // 60000 ms in total, ticking every 1000 ms. The label shows whole seconds left by integer
    // division, e.g. 45300 ms shows 45.
    private val mCountDown: CountDownTimer = object : CountDownTimer(60000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            // The view is looked up on every tick. The tick is skipped if the fragment has no view
            // at that moment.
            view?.findViewById<TextView>(R.id.tv_login_get_code)?.text = "${millisUntilFinished / 1000}"
        }

        // Restores both the flag and the button so a new code can be requested, and puts the hint
        // text back on the label.
        override fun onFinish() {
            mVerifyCodeEnable = true
            view?.findViewById<TextView>(R.id.tv_login_get_code)?.isEnabled = true
            view?.findViewById<TextView>(R.id.tv_login_get_code)?.text = getString(R.string.hint_get_verify_code)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here means no tick or finish callback runs after the fragment is destroyed.
        mCountDown.cancel()
    }
}
