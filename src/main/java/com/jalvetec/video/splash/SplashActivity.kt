/*
 * Runs the app's launch sequence: until the user has agreed to the privacy terms, a privacy dialog
 * comes first, and declining it closes the screen. After that, a first run or a newer app version
 * goes to the guide, and otherwise the view model is asked for splash info. The observer in
 * initObserve either shows the returned bitmap and starts a countdown, or goes straight to
 * MainActivity when the value is null. Three paths end the screen: tapping skip, tapping the
 * splash image (which forwards its type and URL), or the countdown running out.
 */
package com.jalvetec.video.splash

import android.content.Intent
import android.os.CountDownTimer
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.framework.utils.AppUtils
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.extension.dp2px
import com.jalvetec.video.MainActivity
import com.jalvetec.video.R
import com.jalvetec.video.application.JalveTecApplication
import com.jalvetec.video.splash.vm.SplashViewModel
import com.jalvetec.video.vm.Injection
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import kotlinx.android.synthetic.main.activity_splash.*
import org.json.JSONObject

class SplashActivity : BaseVMActivity<SplashViewModel>(){
    private var mCountDownTimer: CountDownTimer? = null

    override fun initVM(): SplashViewModel {
        return ViewModelProvider(this, Injection.provideViewModelFactory()).get(SplashViewModel ::class.java)
    }

    override fun getLayoutResId(): Int = R.layout.activity_splash

    override fun initView() {
        //透明化状态栏和NavigationBar
        ImmersionBar.with(this)
            .transparentStatusBar()
            .transparentNavigationBar()
            .init()

        //校正跳过按钮的位置
        clSkip.layoutParams = (clSkip.layoutParams as ConstraintLayout.LayoutParams).apply {
            // Pushes the skip button below the transparent status bar by a top margin equal to its
            // height, with a 10dp right margin.
            setMargins (0, ImmersionBar.getStatusBarHeight(this@SplashActivity) , dp2px(10f), 0)
        }

        // The guide/splash step only runs once the dialog reports agreement, or at once if
        // agreement is already stored.
        if (showPrivacy()){
            PrivacyDialog(this){
                if (it){
                    goGuide()
                }else{
                    finish()
                }
            }.show()
        }else{
            goGuide()
        }
        clSkip.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        ivSplash.setOnClickListener {
            // Tapping does nothing until splash info has arrived; after that the extras let
            // MainActivity open the splash target.
            val splashBean = mViewModel.mSplashConfigInfoObserver.value ?: return@setOnClickListener
            startActivity(Intent(this, MainActivity::class.java).apply {
                putExtras(bundleOf("type" to splashBean.type, "data" to splashBean.webUrl, "source" to "闪屏页"))
            })
            finish()
        }
    }

    override fun initObserve() {
        mViewModel.mSplashConfigInfoObserver.observe(this, Observer {
            if (it != null) {
                ivSplash.setImageBitmap(it.bitmap)
                initAdvInfo(it)
            } else {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        })
    }

    private fun goGuide() {
        if (showGuide()) {
            startActivity(Intent(this, GuideActivity::class.java))
            finish()
        } else {
            // The result comes back through mSplashConfigInfoObserver, which is handled in
            // initObserve.
            mViewModel.requestSplashInfo()
        }
    }

    private fun initAdvInfo(bean: SplashViewModel.SplashInfoBean) {
        ivSplash.visibility = View.VISIBLE
        clSkip.visibility = View.VISIBLE

        // The delay and the isAnimating check keep a repeated emission from restarting an
        // animation that is already running.
        if (!tvSkip.isAnimating) {
            tvSkip.postDelayed({
                tvSkip.setRepeatCount(bean.time)
                tvSkip.playAnimation()
            }, 100)
        }
        initCountDown(bean.time)
    }

    private fun initCountDown(time: Int) {
        // Only one timer is created, so later splash emissions cannot start a second navigation to
        // MainActivity.
        if (mCountDownTimer != null) return
        // Ticks once a second for bean.time seconds, for example 5 gives 5000 ms; integer division
        // truncates, so 2400 ms left shows "2".
        mCountDownTimer = object : CountDownTimer(time * 1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                tvCountDownNum.text = (millisUntilFinished / 1000).toString()
            }

            override fun onFinish() {
                // The last tick can come before zero, so the label is set here to make it end on
                // "0".
                tvCountDownNum.text = "0"
                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                finish()
            }
        }
        mCountDownTimer?.start()
    }

    /**
     * 是否显示隐私协议对话框
     */
    private fun showPrivacy(): Boolean {
        return !SPUtils.getBoolean("KEY_AGREE_PRIVACY", false)
    }

    /**
     * 为当前应用获取引导页面，只在首次安装或版本升级后显示
     */
    private fun showGuide(): Boolean {
        // Both values are read before they are overwritten below, so the check compares against
        // the state from the previous launch.
        val key = SPUtils.getBoolean("KEY_SHOW_GUIDE", true)
        val curVersionCode = SPUtils.getInt("KEY_SPLASH_VERSION_CODE", 0)
        // These writes happen on every call, so a second call within the same version returns
        // false; the guide shows only once per install or upgrade.
        SPUtils.putBoolean("KEY_SHOW_GUIDE", false)
        SPUtils.putInt("KEY_SPLASH_VERSION_CODE", AppUtils.getAppVersionCode())
        return key || AppUtils.getAppVersionCode() > curVersionCode
    }

    override fun initData() {
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer so onFinish cannot start MainActivity after this activity is gone.
        mCountDownTimer?.cancel()
    }

    private fun trackInstallation () {
        try {
            val properties = JSONObject()
            properties.put("DownloadChannel", JalveTecApplication.getInstance().channel)
            SensorsDataAPI.sharedInstance().trackInstallation("AppInstall", properties)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
