/*
 * Login screen that hosts two login fragments, one for verification codes and one for passwords,
 * and swaps between them in a single container. setFragmentFocus is the only place that changes
 * the mode: it updates the back icon and the right-hand button, creates each fragment the first
 * time it is needed, and shows it while hiding the others. On start the view model is asked for a
 * token, and its result feeds straight into a one-key login request. Observers turn UI state into
 * a loading dialog and toasts. A successful login sends two bus events, opens MainActivity and
 * closes this screen.
 */
package com.jalvetec.video.account

import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.video.MainActivity
import com.jalvetec.video.R
import com.jalvetec.video.account.vm.AccountViewModel
import com.jalvetec.video.vm.Injection
import com.umeng.socialize.UMShareAPI
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseVMActivity<AccountViewModel>() {

    override fun getDefaultPageSource(): String = "首页-我的"

    // Current mode; it decides both which fragment is visible and what the back button does.
    private var mLoginType = LOGIN_TYPE_VERIFY_CODE

    // Each fragment is created only on its first selection, and the isInitialized checks below
    // ensure it is added once.
    private lateinit var mLoginPasswordFragment: LoginPasswordFragment
    private lateinit var mLoginVerifyCodeFragment: LoginVerifyCodeFragment

    override fun getLayoutResId(): Int {
        return R.layout.activity_login
    }

    override fun initView() {

        ImmersionBar.with(this)
                .titleBar(R.id.titleBar)
                .statusBarColor(R.color.white)
                .statusBarDarkFont(true)
                .init()

        // The first call creates, adds and shows the verification-code fragment.
        setFragmentFocus(mLoginType)

        ivBack.setOnClickListener {

            // The back button closes the screen only in verification-code mode; from password mode
            // it goes back to verification-code mode.
            if (mLoginType == LOGIN_TYPE_VERIFY_CODE) {
                finish()
            } else if (mLoginType == LOGIN_TYPE_PASSWORD) {
                mLoginType = LOGIN_TYPE_VERIFY_CODE
                setFragmentFocus(mLoginType)
            }
        }

        tvRight.setOnClickListener {
            mLoginType = LOGIN_TYPE_PASSWORD
            setFragmentFocus(mLoginType)
        }
    }

    override fun initData() {
        // The token comes back through mJiGuangTokenObserver, which then starts the one-key login.
        mViewModel.requestJiGuangToken(this)
    }

    override fun initObserve() {
        mViewModel.mUiState.observe(this) {

            if (it.showLoading) {
                showLoadingDialog()
            } else {
                dismissLoadingDialog()
            }

            // msg and showError are checked separately, so a single state can show two toasts.
            it.msg?.let { msg -> ToastUtils.show(msg) }
            it.showError?.let { error -> ToastUtils.show(error) }
        }

        mViewModel.mLoginSuccessObserver.observe(this) {
            // Both events are sent before MainActivity is started and this activity finishes.
            RxBus.getDefault().send(24580)
            RxBus.getDefault().send(24579)
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }


        mViewModel.mOneKeyLoginStatusCodeObserver.observe(this) {
            // status code 3: one-key login failed
            if (it != null && it == 3) {
                ToastUtils.show(R.string.one_key_login_failure)
            }
        }

        mViewModel.mJiGuangTokenObserver.observe(this) {
            mViewModel.requestOneKeyLogin(it, mPageSource)
        }
    }


    private fun setFragmentFocus(type: Int) {

        // Keeps mLoginType in step even when a caller passes a type directly.
        mLoginType = type

        val showFragment: Fragment?
        when (type) {
            LOGIN_TYPE_VERIFY_CODE -> {
                ivBack.setImageResource(R.drawable.icon_close)
                tvRight.visibility = View.VISIBLE
                if (!::mLoginVerifyCodeFragment.isInitialized) {
                    // The local val shadows the field; the next line stores it so later calls
                    // reuse the same instance.
                    val mLoginVerifyCodeFragment = LoginVerifyCodeFragment()
                    this.mLoginVerifyCodeFragment = mLoginVerifyCodeFragment
                    addFragment(mLoginVerifyCodeFragment, "LoginVerifyCodeFragment")
                }
                showFragment = this.mLoginVerifyCodeFragment
            }
            LOGIN_TYPE_PASSWORD -> {
                ivBack.setImageResource(R.drawable.btn_back_selector)
                tvRight.visibility = View.GONE
                if (!::mLoginPasswordFragment.isInitialized) {
                    mLoginPasswordFragment = LoginPasswordFragment()
                    addFragment(mLoginPasswordFragment, "LoginPasswordFragment")
                }
                showFragment = mLoginPasswordFragment
            }
            else -> {
                // Any other type leaves the shown fragment unchanged, but the type is still stored
                // in mLoginType.
                showFragment = null
            }
        }

        if (showFragment != null) {
            switchFragment(showFragment)
        }
    }

    private fun addFragment(fragment: Fragment, tag: String) {
        // Skips the add if the fragment is already attached, which avoids adding it twice.
        if (!fragment.isAdded) {
            supportFragmentManager.beginTransaction()
                    .add(com.yalantis.ucrop.R.id.frameLayout, fragment, tag)
                    .setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
                    .commitAllowingStateLoss()
        }
    }

    private fun switchFragment(targetFragment: Fragment) {
        // All visible fragments are hidden and the target is shown in one transaction, which is
        // committed right away.
        val tx = supportFragmentManager.beginTransaction()
        hideAllSelected(tx)
        tx.show(targetFragment)
        tx.commitNowAllowingStateLoss()
    }

    private fun hideAllSelected(tx: FragmentTransaction) {
        supportFragmentManager.fragments.forEach {
            // Only fragments that are added and currently visible are hidden.
            if (it != null && it.isAdded && it.isVisible) {
                tx.hide(it)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes activity results on to UMShareAPI so its authorization flows receive them.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    override fun initVM(): AccountViewModel {
        // The view model is scoped to this activity and built by the factory from Injection.
        return ViewModelProvider(this, Injection.provideViewModelFactory()).get(AccountViewModel::class.java)
    }

    companion object {
        /**
         * Mode values used by mLoginType and setFragmentFocus.
         */
        private const val LOGIN_TYPE_VERIFY_CODE = 1
        private const val LOGIN_TYPE_PASSWORD = 2

    }
}
