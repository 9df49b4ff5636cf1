/*
 * Drives a password login form: two text watchers and a privacy checkbox keep the login button's
 * selected look in step with whether the input is complete, and onClick handles the clear icon,
 * the password eye toggle, the forgot-password link and the login itself. Login needs a password
 * longer than 5 characters, an account exactly 11 characters long and a ticked checkbox, and
 * onClick checks these again before calling requestLogin on the ViewModel. The privacy text is a
 * lazily built SpannableString with two ClickableSpans that open WebActivity.
 */
package com.jalvetec.video.account

import android.content.Intent
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

import com.jalvetec.business.sensors.trackEvent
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

class LoginPasswordFragment : BaseVMFragment<AccountViewModel>(), View.OnClickListener {

    /**
     * The ViewModel is taken from the host activity's store, not the fragment's, so it is shared
     * with anything else in that activity that asks for AccountViewModel.
     */
    override fun initVM(): AccountViewModel = ViewModelProvider(
        activity as ViewModelStoreOwner,
        Injection.provideViewModelFactory()
    ).get(
        AccountViewModel::class.java
    )

    override fun initView() {
        requireView().findViewById<ImageView>(R.id.iv_login_phone_clear).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_login_pwd_eye).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn_login).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_forget_pwd).setOnClickListener(this)
        // The tag records the eye state: "1" means the password is masked, which matches the
        // EditText's starting state, and onClick flips it between "1" and "0".
        requireView().findViewById<ImageView>(R.id.iv_login_pwd_eye).tag = "1"

        requireView().findViewById<TextView>(R.id.login_privacy_tv).apply {
            text = clickSpan
            // LinkMovementMethod is what lets the ClickableSpans in clickSpan receive taps; the
            // transparent highlight stops a colored background from showing on the tapped span.
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = ViewUtils.getColor(android.R.color.transparent)
        }
        requireView().findViewById<EditText>(R.id.ed_login_account)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // isSelected only changes how the button looks; the real gate is the same
                    // check repeated in onClick. This watcher uses untrimmed lengths, for example
                    // 11 account characters, 6 password characters and a ticked box give true.
                    requireView().findViewById<Button>(R.id.btn_login).isSelected =
                        requireView().findViewById<EditText>(R.id.ed_login_password).text.length > 5
                                && s.length == 11
                                && requireView().findViewById<AppCompatCheckBox>(R.id.cbPrivacy).isChecked
                    // The clear icon is shown only while the account field has text.
                    requireView().findViewById<ImageView>(R.id.iv_login_phone_clear)
                        .setVisible(s.isNotEmpty())
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

            })
        requireView().findViewById<EditText>(R.id.ed_login_password)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // Mirror of the account watcher, fired from the password side, so both fields
                    // re-evaluate the button whichever one changes.
                    requireView().findViewById<Button>(R.id.btn_login).isSelected = s.length > 5
                            && requireView().findViewById<EditText>(R.id.ed_login_account).text.length == 11
                            && requireView().findViewById<AppCompatCheckBox>(R.id.cbPrivacy).isChecked
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

            })

        // The whole vCheckBox area toggles the checkbox by hand and then recomputes the button
        // state, because checkbox changes do not trigger either text watcher; unlike the watchers,
        // this check trims whitespace first.
        requireView().findViewById<View>(R.id.vCheckBox).setOnClickListener {
            requireView().findViewById<AppCompatCheckBox>(R.id.cbPrivacy).isChecked =
                requireView().findViewById<AppCompatCheckBox>(R.id.cbPrivacy).isChecked.not()
            requireView().findViewById<Button>(R.id.btn_login).isSelected =
                requireView()
                    .findViewById<EditText>(R.id.ed_login_password).editableText.trim().length > 5
                        && requireView().findViewById<EditText>(R.id.ed_login_account)
                    .editableText.trim().length == 11
                        && requireView().findViewById<AppCompatCheckBox>(R.id.cbPrivacy).isChecked
        }
    }

    override fun initData() {
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_login_phone_clear -> {
                requireView().findViewById<EditText>(R.id.ed_login_account).clearContent()
            }
            R.id.iv_login_pwd_eye -> {
                // Tag "1" (masked) switches to plain text with the open-eye icon; any other tag
                // masks the text again and restores "1".
                if (v?.tag == "1") {
                    v?.tag = "0"
                    (v as ImageView).setImageResource(R.drawable.ic_eye_open)
                    requireView()
                        .findViewById<EditText>(R.id.ed_login_password).transformationMethod =
                        HideReturnsTransformationMethod.getInstance()
                } else {
                    (v as ImageView).setImageResource(R.drawable.ic_eye_closed)
                    requireView()
                        .findViewById<EditText>(R.id.ed_login_password).transformationMethod =
                        PasswordTransformationMethod.getInstance()
                    v.tag = "1"
                }
                // Moves the cursor to the end of the password after the transformation is swapped,
                // so further typing continues after the last character.
                requireView()
                    .findViewById<EditText>(R.id.ed_login_password)
                    .setSelection(
                        requireView()
                            .findViewById<EditText>(R.id.ed_login_password).editableText.length
                    )
            }
            R.id.tv_forget_pwd -> startActivity(
                Intent(
                    activity,
                    ForgetPasswordActivity::class.java
                )
            )
            R.id.btn_login -> {
                // Same rule as the button state, on trimmed text: more than 5 password characters,
                // exactly 11 account characters, checkbox ticked. If only the length rules fail
                // and the box is ticked, the click does nothing and shows no message.
                if (requireView().findViewById<EditText>(R.id.ed_login_password).editableText.toString().trim().length > 5
                    && requireView().findViewById<EditText>(R.id.ed_login_account).editableText.toString().trim().length == 11
                    && requireView().findViewById<AppCompatCheckBox>(R.id.cbPrivacy).isChecked
                ) {
                    // The tracking event is sent only when the input passes, just before the login
                    // request.
                    trackEvent("registerLoginButtonClick")
                    mViewModel.requestLogin(
                        requireView().findViewById<EditText>(R.id.ed_login_account).editableText.toString().trim(),
                        requireView().findViewById<EditText>(R.id.ed_login_password).editableText.toString().trim()
                    )
                } else if (!requireView().findViewById<AppCompatCheckBox>(R.id.cbPrivacy).isChecked) {
                    "请先勾选同意《示例用户协议》 《隐私政策》".toastS()
                }
            }
        }
    }

    /**
     * Built on first access from initView, so getString runs once the fragment is attached. The
     * spans cover character offsets 2 to 10 and 11 to the end of the resource string, so that text
     * must be at least 11 characters long or setSpan throws.
     */
    private val clickSpan: SpannableString by lazy {
        val ss =
            SpannableString(getString(R.string.login_privacy_2))
        ss.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.apply {
                    // Drops the default link underline and colors the span with the theme color.
                    isUnderlineText = false
                    color = getResColor(R.color.colorThemeLightColor)
                }
            }

            override fun onClick(widget: View) {
                // context is null once the fragment is detached, and then the tap is ignored.
                this@LoginPasswordFragment.context?.let { context ->
                    WebActivity.goWebActivity(context, "https://www.company.example/mobile/agreements/user")
                }
            }
        }, 2, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Second span, styled like the first, opening the other agreement page.
        ss.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.apply {
                    isUnderlineText = false
                    color = getResColor(R.color.colorThemeLightColor)
                }
            }

            override fun onClick(widget: View) {
                this@LoginPasswordFragment.context?.let { context ->
                    WebActivity.goWebActivity(context, "https://www.company.example/mobile/agreements/privacy")
                }
            }
        }, 11, getString(R.string.login_privacy_2).length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        ss
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_login_password
    }

    override fun initObserve() {
    }
}
