/*
 * MainActivity hosts the two bottom tabs, create and mine, and switches between them by hiding and
 * showing fragments instead of replacing them. It checks for an app upgrade and installs the
 * downloaded APK, sending the user to the unknown-sources setting on Android 8+ when install
 * permission is missing. It also accepts PPT/PPTX intents: PPTViewModel opens the file and emits a
 * path, and that path is passed to PPTTranslateService for conversion to images. Results come back
 * as bus events to the @Subscribe methods. Those methods share mParsingDialog, which is shown when
 * conversion starts and dismissed on success or failure.
 */
package com.jalvetec.video

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.business.data.BannerTypeData
import com.jalvetec.framework.utils.AppUtils
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.NetworkUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.core.JalveTecAppManager
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.laihuabase.upgrade.UpdateAppUtils
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.video.account.LoginActivity
import com.jalvetec.video.account.MultiDeviceLoginActivity
import com.jalvetec.video.account.vm.AccountViewModel
import com.jalvetec.video.creation.ppt.PPTViewModel
import com.jalvetec.video.ext.click
import com.jalvetec.video.illustrate.bean.PPT2ImgEventBean
import com.jalvetec.video.illustrate.bean.PPTImageBean
import com.jalvetec.video.illustrate.vm.IllustrateDraftViewModel
import com.jalvetec.video.illustrate.widget.PPTImgDialog
import com.jalvetec.video.service.PPTTranslateService
import com.jalvetec.video.vm.CommonViewModel
import com.jalvetec.video.vm.Injection
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

/**
 * Implements View.OnClickListener so both tab labels route through onClick.
 */
class MainActivity : BaseVMActivity<CommonViewModel>(), View.OnClickListener {

    /**
     * These lateinit view models are assigned in initView, so reading them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mAccountViewModel: AccountViewModel
    private lateinit var mPPTViewModel: PPTViewModel
    private lateinit var mDraftViewModel: IllustrateDraftViewModel
    /**
     * This is nullable so the success and failure handlers do nothing when no parsing dialog has
     * been shown.
     */
    private var mParsingDialog: AlertDialog? = null

    override fun getLayoutResId() = R.layout.activity_main

    override fun initData() {
    }

    override fun initView() {
        ImmersionBar.with(this).apply {
            transparentStatusBar()
            statusBarDarkFont(true)
        }.init()
        // Every view model here comes from the same factory and is scoped to this activity.
        mAccountViewModel = ViewModelProvider(this, Injection.provideViewModelFactory())
            .get(AccountViewModel::class.java)
        // The session is refreshed at every start, and onRefreshSession repeats the same request
        // on demand.
        mAccountViewModel.requestRefreshSession()
        mPPTViewModel = ViewModelProvider(this, Injection.provideViewModelFactory()).get(PPTViewModel::class.java)
        mDraftViewModel = ViewModelProvider(this, Injection.provideViewModelFactory())
            .get(IllustrateDraftViewModel::class.java)
        mViewModel.requestUpgradeVersion()
        mViewModel.requestConfigInfo(5)

        //保证仅有一个首页Fragment。防止多次实例化
        setFragmentFocus(BOTTOM_NAV_CREATE)
        val tvCreate = findViewById<TextView>(R.id.tvCreate)
        tvCreate.setOnClickListener(this)
        val tvMine = findViewById<TextView>(R.id.tvMine)
        tvMine.setOnClickListener(this)
        // Handles the intent that launched the activity, and onNewIntent handles later ones
        // delivered to this instance.
        openPPT(intent)

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openPPT(intent)
    }

    override fun initVM(): CommonViewModel {
        return ViewModelProvider(this, Injection.provideViewModelFactory()).get(CommonViewModel::class.java)
    }

    override fun initObserve() {
        mViewModel.mUpdateEntityObserver.observe(this, Observer {
            if (UpdateAppUtils.checkNeedUpdate(it)) {
                // An update that checkNeedUpdate accepts is acted on only when window is 1, and
                // any other value is ignored.
                if (it.window == 1) {
                    // versionCode is force-unwrapped, so a null value throws here, and it is
                    // trimmed before parsing.
                    UpdateAppUtils.sNewVersionCode = LhStringUtils.parseInt(it.versionCode!!.trim())
                    mUpdateAppUtils = UpdateAppUtils(it, this)
                    // The callback receives the downloaded APK path, and the updater is
                    // unregistered before install begins.
                    mUpdateAppUtils?.update(supportFragmentManager) { path ->
                        mUpdateAppUtils?.unRegister()
                        requestInstall(path)
                    }
                }
            }
        })
        mPPTViewModel.mUiState.observe(this, Observer {
            // Each UI state emission sets the loading dialog, and a non-null showError is also
            // shown as a toast.
            if (it.showLoading) showLoadingDialog() else dismissLoadingDialog()
            it.showError?.let { msg -> ToastUtils.show(msg) }
        })
        mPPTViewModel.mPPTPathObserver.observe(this, Observer {
            // A null path ends the observer without starting conversion.
            startTranslatePPT2IMG(it ?: return@Observer)
        })
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // A launch extra "type" of 0 or absent returns from onPostCreate, a non-local return out
        // of let. Otherwise "data" is used as both data and linkUrl, so type 3 with data "x" gives
        // BannerTypeData(3, "x", "x"), which is then dispatched through click.
        intent?.let {
            val type = it.getIntExtra("type", 0)
            if (type == 0) {
                return
            }
            val resId = it.getStringExtra("data")
            val bean = BannerTypeData(type = type, data = resId, linkUrl = resId)
            bean.click(this, mPageSource)
        }
    }


    //首页tab与fragment的显示。
    private fun setFragmentFocus(position: Int) {
        // Both label and icon of each tab get their selected state from the same position
        // comparison.
        findViewById<TextView>(R.id.tvCreate).isSelected = position == BOTTOM_NAV_CREATE
        findViewById<ImageView>(R.id.ivCreate).isSelected = position == BOTTOM_NAV_CREATE
        findViewById<TextView>(R.id.tvMine).isSelected = position == BOTTOM_NAV_MINE
        findViewById<ImageView>(R.id.ivMine).isSelected = position == BOTTOM_NAV_MINE
        var fragment: Fragment? = null
        when (position) {
            BOTTOM_NAV_CREATE ->{
                // On first use the fragment is looked up by tag, so one restored by the
                // FragmentManager after recreation is reused instead of a second copy being added.
                if (!this::mCreateFragment.isInitialized) {
                    mCreateFragment = supportFragmentManager.findFragmentByTag("CreateFragment") as? CreateFragment
                        ?: CreateFragment()
                    addFragment(mCreateFragment, "CreateFragment")
                }
                fragment = mCreateFragment
            }
            BOTTOM_NAV_MINE -> {
                if (!this::mMineFragment.isInitialized) {
                    mMineFragment = supportFragmentManager.findFragmentByTag("MineFragment") as? MineFragment
                        ?: MineFragment()
                    addFragment(mMineFragment, "MineFragment")
                }
                fragment = mMineFragment
            }
        }
        if (fragment != null) {
            switchFragment(fragment)
        }
    }

    private fun addFragment(fragment: Fragment, tag: String) {
        // A fragment is added only if it isn't already added, and it is allowed to reach RESUMED.
        // The commit runs asynchronously and tolerates state loss.
        if (!fragment.isAdded) {
            supportFragmentManager.beginTransaction().add(R.id.frameLayout, fragment, tag)
                .setMaxLifecycle(fragment, Lifecycle.State.RESUMED).commitAllowingStateLoss()
        }
    }

    private fun switchFragment(targetFragment: Fragment) {
        // Hides every visible fragment and shows the target in one transaction. commitNow applies
        // it synchronously, so the next hideAllSelected reads current visibility.
        val transaction = supportFragmentManager.beginTransaction()
        hideAllSelected(transaction)
        transaction.show(targetFragment)
        transaction.commitNowAllowingStateLoss()
    }

    private fun hideAllSelected(transaction: FragmentTransaction) {
        val fragmentList = supportFragmentManager.fragments
        fragmentList.forEach {
            // Only fragments that are added and currently visible are hidden, and null entries are
            // skipped.
            if (it != null && it.isAdded && it.isVisible) {
                transaction.hide(it)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvCreate -> setFragmentFocus(BOTTOM_NAV_CREATE)
            R.id.tvMine -> {
                // The mine tab needs a login, so without one LoginActivity opens and the tab
                // selection stays as it was.
                if (AccountUtils.hasLogined()) {
                    setFragmentFocus(BOTTOM_NAV_MINE)
                } else {
                    startActivity(Intent(this, LoginActivity::class.java))
                }
            }
        }
        // Tracks every click, including views whose id matches neither tab.
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    internal lateinit var mMineFragment: MineFragment
    internal lateinit var mCreateFragment: CreateFragment
    internal var mUpdateAppUtils: UpdateAppUtils? = null

    internal fun requestInstall(path: String) {
        // If permission is already held, the APK installs directly. On Android 8+ the path is
        // stored in AppUtils.mApkPath, and the unknown-sources settings page opens for this
        // package, with its result handled in onActivityResult.
        if (AppUtils.hasInstallPermission(this)) {
            AppUtils.installApp(this, path, "com.jalvetec.video.android7.fileprovider")
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 8.0判断允许未知应用
            AppUtils.mApkPath = path
            val packageURI = Uri.parse("package:com.jalvetec.video")
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI)
            startActivityForResult(intent, AppUtils.INSTALL_PERMISS_CODE)
        }
    }

    private fun openPPT(intent: Intent?) {
        intent?.let {
            // Only the PPTX and PPT MIME types trigger opening, with the intent's data URI. Null,
            // empty or other types are ignored.
            val type = it.type
            if (!type.isNullOrEmpty()) {
                when (type) {
                    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                    "application/vnd.ms-powerpoint" -> {
                        mPPTViewModel.requestOpenPPT(it.data, this)
                    }
                    else -> {

                    }
                }
            }
        }
    }

    private fun startTranslatePPT2IMG(path: String) {
        //非wifi环境下先询问用户是否继续解析
        if (!NetworkUtils.isWifiConnected()) {
            // Off Wi-Fi, conversion starts only after the user confirms. Cancel just closes the
            // prompt.
            AlertDialog.Builder(this)
                .setTitle(getS(R.string.tips))
                .setMessage(getS(R.string.suggest_start_translate_in_wifi))
                .setPositiveButton(getS(R.string.confirm)) { dialog, which ->
                    showPPT2ImgStartDialog()
                    PPTTranslateService.startTranslateService(this, path, 2)
                    SensorsDataAutoTrackHelper.trackDialog(dialog, which)
                }.setNegativeButton(getS(R.string.cancel), null).show()
        } else {
            showPPT2ImgStartDialog()
            PPTTranslateService.startTranslateService(this, path, 2)
        }

    }

    //显示解析dialog
    @Subscribe(code = 20883)
    fun showPPT2ImgStartDialog() {
        // The dialog is not cancelable, so it closes only through its Cancel button, which asks
        // the service to stop, or through the success and failure handlers. Bus code 20883 can
        // also open it.
        mParsingDialog = AlertDialog.Builder(this)
            .setTitle(getS(R.string.ppt_parsing))
            .setMessage(getS(R.string.parsing_need_long_time))
            .setView(R.layout.dialog_ppt_to_img_translating)
            .setCancelable(false)
            .setPositiveButton(getS(R.string.cancel)) { dialog, which ->
                PPTTranslateService.cancelTranslate(this)
                SensorsDataAutoTrackHelper.trackDialog(dialog, which)
            }.show()

    }

    //解析成功并保存了图片后该方法被调用
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPPT2ImgSuccess(bean: PPT2ImgEventBean) {

        // The comma-separated list turns into one PPTImageBean per entry, so "a.png,b.png" gives
        // two beans. An empty string still gives one bean with an empty url.
        mParsingDialog?.dismiss()
        val list = bean.urlListString.split(",")
        val urlList = mutableListOf<PPTImageBean>()
        list.forEach { url ->
            val urlBean = PPTImageBean(url)
            urlList.add(urlBean)
        }
        // The value the dialog passes back initializes IllustrateModelMgr before the draft
        // resource download is requested.
        PPTImgDialog(this, urlList) {
            IllustrateModelMgr.init(it)
            mDraftViewModel.requestDownloadInitDraftResource(3)
        }.show()
    }

    @Subscribe(code = 20885, threadMode = ThreadMode.MAIN)
    fun onPPT2ImgFailure() {
        // On failure the parsing dialog is only dismissed, and nothing else is shown.
        mParsingDialog?.dismiss()
    }

    @Subscribe(code = 222, threadMode = ThreadMode.MAIN)
    fun onAccountLogout() {
        // After logout the create tab is selected, since the mine tab needs a login.
        setFragmentFocus(BOTTOM_NAV_CREATE)
    }

    // A web page asks for a session refresh (WebActivity JS bridge refreshSession).
    @Subscribe(code = 2049, threadMode = ThreadMode.MAIN)
    fun onRefreshSession() {
        mAccountViewModel.requestRefreshSession()
    }

    @Subscribe(code = 2052)
    fun onMultiDeviceLogin() {
        // The activity stack is checked first, so repeated events don't stack several
        // MultiDeviceLoginActivity screens.
        if (!JalveTecAppManager.containsActivity(MultiDeviceLoginActivity::class.java.name)) {
            startActivity(Intent(this, MultiDeviceLoginActivity::class.java))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On returning from settings, a granted permission retries the install with the stored
        // path. Otherwise a dialog explains why the permission is needed, and its center button
        // calls requestInstall again, which reopens the settings page.
        if (requestCode == AppUtils.INSTALL_PERMISS_CODE) {
            if (AppUtils.hasInstallPermission(this)) {
                AppUtils.retryInstall(this, "com.jalvetec.video.android7.fileprovider")
            } else {
                getDialogInstance(getS(R.string.ok), getS(R.string.please_allow_unknown_source_to_install_apk))
                    .run {
                        centerClick = {
                            requestInstall(AppUtils.mApkPath)
                        }
                        this
                    }
                    .let {
                        // The dialog fragment is added under the tag "permission" and committed
                        // immediately, tolerating state loss.
                        val ft = supportFragmentManager.beginTransaction()
                        ft.add(it, "permission")
                        ft.commitNowAllowingStateLoss()
                    }
            }
        }
    }

    companion object {
        /**
         * These tab positions are compared against in setFragmentFocus and onClick.
         */
        private const val BOTTOM_NAV_CREATE = 0
        private const val BOTTOM_NAV_MINE = 1
    }

    override fun onDestroy() {
        super.onDestroy()
        // mUpdateAppUtils is set only when the update dialog was shown, so otherwise this call
        // does nothing.
        mUpdateAppUtils?.unRegister()
    }
}
