/*
 * Runs the settings screen. It shows the app version and cache size, and routes taps to clearing
 * the cache, checking for updates, opening info and agreement pages, and logging out after a
 * confirmation. Three view models from the same factory feed it: SettingViewModel for cache size
 * and loading state, CommonViewModel for update info, and AccountViewModel for the logout result.
 * A finished update download goes to requestInstall, which either installs at once or opens the
 * system unknown-sources screen. onActivityResult then retries the install using the path kept in
 * AppUtils.mApkPath.
 */
package com.jalvetec.video.mine.activity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.framework.utils.AppUtils
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.function.getResColor
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.getS
import com.jalvetec.kotlin.view.setVisible
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.upgrade.UpdateAppUtils
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.video.R
import com.jalvetec.video.account.AccountSecurityActivity
import com.jalvetec.video.account.vm.AccountViewModel
import com.jalvetec.video.mine.vm.SettingViewModel
import com.jalvetec.video.vm.CommonViewModel
import com.jalvetec.video.vm.Injection
import com.jalvetec.video.web.WebActivity
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import kotlinx.android.synthetic.main.activity_setting.*

class SettingActivity : BaseVMActivity<SettingViewModel>(), View.OnClickListener {

    // Holds the active update helper. It is unregistered before being replaced, after its download
    // completes and in onDestroy, so registrations do not pile up.
    private var mUpdateAppUtils: UpdateAppUtils? = null
    private lateinit var mCommonViewModel: CommonViewModel
    private lateinit var mAccountViewModel: AccountViewModel


    override fun getLayoutResId() = R.layout.activity_setting

    override fun initVM(): SettingViewModel {
        return ViewModelProvider(this, Injection.provideViewModelFactory()).get(SettingViewModel::class.java)
    }

    override fun initView() {
        ImmersionBar.with(this)
                    .titleBar(R.id.rlSettingBar)
                    .statusBarColor(R.color.white)
                    .statusBarDarkFont(true)
                    .init()
        // initObserve reads these lateinit fields, so it must run after initView or it throws
        // UninitializedPropertyAccessException.
        mCommonViewModel = ViewModelProvider(this, Injection.provideViewModelFactory()).get(CommonViewModel::class.java)
        mAccountViewModel = ViewModelProvider(this, Injection.provideViewModelFactory()).get(AccountViewModel::class.java)

        ivBack.setOnClickListener(this)
        tvCacheKey.setOnClickListener(this)
        tvCheckUpdateKey.setOnClickListener(this)
        tvDevelop.setOnClickListener(this)
        tvAboutUsKey.setOnClickListener(this)
        tvUserAgreement.setOnClickListener(this)
        tvPrivacyAgreement.setOnClickListener(this)
        tvSignOut.setOnClickListener(this)
        tvAccountSecurityKey.setOnClickListener(this)
        tvVersion.text = String.format(getS(R.string.current_version_xxx), AppUtils.getAppVersionName())


        // The developer and account security rows show only when the stored develop_status flag is
        // true or AccountUtils reports a developer account.
        tvDevelop.setVisible(isShowDevOpt())
        tvSignOut.round(22f, getResColor(R.color.colorThemeColor))
        tvAccountSecurityKey.setVisible(isShowDevOpt())
        ivAccountSecurity.setVisible(isShowDevOpt())
    }

    override fun initData() {
        // Starts the cache size lookup, whose text result arrives through mCacheSizeObserver in
        // initObserve.
        mViewModel.requestCacheSize(this)
    }

    override fun initObserve() {
        mViewModel.run {
            mUiState.observe(this@SettingActivity, Observer {
                // Each UI state toggles the loading dialog, and if it carries an error message,
                // that message is also shown as a toast.
                if (it.showLoading) {
                    showLoadingDialog(it.msg)
                } else {
                    dismissLoadingDialog()
                }
                it.showError?.run { ToastUtils.show(this) }
            })

            mCacheSizeObserver.observe(this@SettingActivity, Observer {
                tvCache.text = it
            })
        }

        //升级版本监听
        mCommonViewModel.mUpdateEntityObserver.observe(this, Observer {
            //弹窗升级
            if (UpdateAppUtils.checkNeedUpdate(it) && it.window == 1) {
                // Relies on versionCode being present. Its trimmed text is parsed and stored in
                // the shared static sNewVersionCode.
                UpdateAppUtils.sNewVersionCode = LhStringUtils.parseInt(it.versionCode!!.trim())
                // Releases any helper left from an earlier update response before a new one
                // replaces it.
                mUpdateAppUtils?.unRegister()
                mUpdateAppUtils = UpdateAppUtils(it, this)
                // When the download finishes, the callback drops the helper and hands the APK path
                // to requestInstall.
                mUpdateAppUtils?.update(supportFragmentManager) { apkPath ->
                    mUpdateAppUtils?.unRegister()
                    mUpdateAppUtils = null
                    requestInstall(apkPath)
                }
            }
        })

        mAccountViewModel.mLogoutSuccessObserver.observe(this, Observer {
            if (it) {
                // Sends two event codes on the bus for other listeners before this screen closes.
                RxBus.getDefault().send(2050)
                RxBus.getDefault().send(222)
                finish()
            }
        })
    }


    override fun onDestroy() {
        mUpdateAppUtils?.unRegister()
        mUpdateAppUtils = null
        super.onDestroy()
    }

    private fun isShowDevOpt(): Boolean = SPUtils.getBoolean("develop_status", false) || AccountUtils.isDeveloper()

    /**
     * 有安装权限时直接安装，否则请求安装未知来源权限
     */
    fun requestInstall(apkPath: String) {
        // Below API level O without the permission, neither branch runs and no install is
        // attempted.
        if (AppUtils.hasInstallPermission(this)) {
            AppUtils.installApp(this, apkPath, "com.jalvetec.video.android7.fileprovider")
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Stashes the path in AppUtils so onActivityResult can retry the install after the
            // user returns from system settings.
            AppUtils.mApkPath = apkPath
            val packageURI = Uri.parse("package:com.jalvetec.video")
            startActivityForResult(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI), AppUtils.INSTALL_PERMISS_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is ignored; the permission is checked again directly, since that is what
        // decides between retrying and prompting.
        if (requestCode == AppUtils.INSTALL_PERMISS_CODE) {
            if (AppUtils.hasInstallPermission(this)) {
                AppUtils.retryInstall(this, "com.jalvetec.video.android7.fileprovider")
            } else {
                // If the permission is still denied, this dialog explains why, and its button
                // reopens the settings screen with the stashed path. This can repeat each time the
                // user returns without granting.
                val dialog = getDialogInstance("好的", "请允许未知来源，以便更新")
                dialog.centerClick = {
                    // 打开安装未知来源的界面
                    requestInstall(AppUtils.mApkPath)
                }
                supportFragmentManager.beginTransaction().let {
                    it.add(dialog, "permission")
                    // Adding the dialog with state loss allowed keeps the commit from failing when
                    // the result arrives after the activity's state was saved.
                    it.commitNowAllowingStateLoss()
                }
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack ->finish()

            R.id.tvCacheKey -> {
                mViewModel.requestCleanCacheSize(this)
            }
            R.id.tvCheckUpdateKey -> {
                // The answer comes back through mUpdateEntityObserver. A dialog appears only when
                // checkNeedUpdate passes and window equals 1.
                mCommonViewModel.requestUpgradeVersion()
            }
            R.id.tvDevelop ->{
                startActivity(Intent(this, DevelopActivity::class.java))
            }
            R.id.tvAboutUsKey ->{
                startActivity(Intent(this, AboutUsActivity::class.java))
            }
            R.id.tvUserAgreement ->{
                WebActivity.goWebActivity(this, "https://www.app.example/mobile/agreements/user")
            }
            R.id.tvPrivacyAgreement -> {
                WebActivity.goWebActivity(this, "https://www.app.example/mobile/agreements/privacy")
            }
            R.id.tvSignOut -> {
                val dialog = getDialogInstance(
                        getS(R.string.cancel),
                        getS(R.string.sure),
                        getS(R.string.quit_question)
                )
                // The first lambda, for cancel, does nothing. The second, for confirm, requests
                // logout, and the activity finishes only when mLogoutSuccessObserver later
                // delivers true.
                dialog.callback(
                        {},
                        {
                            mAccountViewModel.requestLogout()
                        }
                )
                dialog.show(supportFragmentManager, "quitDialog")
            }
            R.id.tvAccountSecurityKey ->{
                startActivity(Intent(this, AccountSecurityActivity::class.java))
            }
        }
        // Every click is reported to the analytics helper, including views whose id matched no
        // branch above.
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }
}
