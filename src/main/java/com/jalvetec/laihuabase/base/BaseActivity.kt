/*
 * Abstract activity base that subclasses tune by overriding initActivityConfig, which onCreate
 * calls first, before the layout from getResId is attached. onCreate then applies that config in
 * order: navigation hiding, status bar color and dark mode, keep-screen-on, RxBus registration and
 * orientation; it then calls init and wires the title bar. The same config object is read again in
 * onWindowFocusChanged and onDestroy, which unregisters from RxBus and drops the presenter's view
 * if mPresenter was set. The class also implements IBaseView's loading dialog, reports page start
 * and end to StatisHelper on resume and pause, and offers notch and tall-screen checks.
 */
package com.jalvetec.laihuabase.base

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity

import com.android.laihuabase.R
import com.jalvetec.framework.utils.StatusBarUtil
import com.jalvetec.framework.utils.TooFastChecker
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.permissions.RxPermissions
import com.jalvetec.laihuabase.mvp.IBasePresenter
import com.jalvetec.laihuabase.mvp.IBaseView
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.statics.StatisHelper
import com.jalvetec.laihuabase.widget.dialog.LoadingDialog

import java.io.File

abstract class BaseActivity<P : IBasePresenter> : AppCompatActivity(), IBaseView {
    protected val TAG: String = this.javaClass.simpleName
    /**
     * Filled once by initActivityConfig in onCreate; later reads in onWindowFocusChanged and
     * onDestroy see whatever values it holds at that time.
     */
    private val activityConfig = ActivityConfig()
    protected val mTooFastChecker: TooFastChecker by lazy { TooFastChecker() }
    var mRxPermission: RxPermissions? = null


    /**
     * Never assigned here, so subclasses must set it; onDestroy checks isInitialized before
     * calling dropView.
     */
    lateinit var mPresenter: P

    /**加载动画*/
    val loadingDialog by lazy { LoadingDialog(this) }

    /**
     * On create.
     *
     * @param savedInstanceState the saved instance state
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run first, because every step below reads the flags it sets.
        initActivityConfig(activityConfig)
        if (activityConfig.isHideNavigation) {
            hideNavigationBar()
        }
        setContentView(getResId())
        if (activityConfig.isUseStatusBar) {
            StatusBarUtil.setColor(this, getStatusBarColor(), 0)
        }
        if (activityConfig.keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        if (activityConfig.isApplyRxBus) {
            // Unregistered in onDestroy under the same flag; if the flag changes between the two
            // calls, registration and unregistration no longer match.
            RxBus.getDefault().register(this)
        }
        activityConfig.run {
            if (isPortraitScreenOrientation) {
                // Portrait is requested whenever the FLAG_FULLSCREEN bit is set in the window flags.
                if ((window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
            if (isStatusBarTransparent) {
                setStatusBarDarkMode()
            }
            if (isSteep) {
                // Lets content draw under the status bar; tryInitTitleBar later pads the toolbar
                // to make room for it.
                StatusBarUtil.setTransparentForImageViewInFragment(this@BaseActivity, null)
                setStatusBarDarkMode()
            }
        }
        // Setting requestedOrientation can throw; the exception is printed and ignored. Example:
        // isPortraitScreenOrientation true but no FLAG_FULLSCREEN means the block above set
        // nothing, so NOSENSOR is applied.
        try {
            // This runs after the block above; a portrait request made there is kept, otherwise
            // NOSENSOR is applied.
            if (!activityConfig.isPortraitScreenOrientation || requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Runs after the layout and config are in place, so subclasses can look up views here.
        init(savedInstanceState)

        tryInitTitleBar()
    }

    /** Layout set as the content view in onCreate. */
    abstract fun getResId(): Int

    /** Called once the layout is in place, with the saved state given to onCreate. */
    abstract fun init(savedInstanceState: Bundle?)

    //黑色状态栏
    fun setStatusBarDarkMode() {
        // The same dark-mode setting is passed to three StatusBarUtil helpers in turn;
        // setStatusBarLightMode below mirrors it with false.
        StatusBarUtil.setStatusBarDarkModeOfVersionM(this)
        StatusBarUtil.MiuiSetStatusBarDarkMode(true, this)
        StatusBarUtil.FlymeSetStatusBarLightMode(window, true)
    }

    //白色状态栏
    fun setStatusBarLightMode() {
        StatusBarUtil.setStatusBarDarkModeOfVersionM(this, false)
        StatusBarUtil.MiuiSetStatusBarDarkMode(false, this)
        StatusBarUtil.FlymeSetStatusBarLightMode(window, false)
    }

    private fun tryInitTitleBar() {
        // Nullable lookup, so layouts without a back image are skipped.
        findViewById<View?>(R.id.title_bar_back_img)?.click {
            onBackPressed()
        }
        if (activityConfig.isSteep) {
            // Pushes the toolbar down by the status bar height so it does not sit under the bar
            // drawn over the content.
            ViewUtils.setPaddingTop(findViewById<View>(R.id.toolbarLayout), StatusBarUtil.getStatusBarHeight(this))
        }
    }

    /**
     * 解析该主机是否具属全屏手机
     *
     * @return boolean
     */
    fun hasNotchInScreen(): Boolean {
        return try {
            // Checks run in order and stop at the first true; any exception from a check gives
            // false.
            hasNotchInHW() || hasNotchInOppo() || hasNotchInVivo() || hasNotchInAndroidP()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Android 9.0 判断
     */
    fun hasNotchInAndroidP(): Boolean {
        // 通过 DisplayCutout 判断是否为全面屏
        var hasNotch = false
        val decorView = this.window.decorView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Any non-empty list of cutout rectangles counts as a notch; below Android P the
            // result stays false.
            val rootWindowInsets = decorView.rootWindowInsets
            val displayCutout = rootWindowInsets.displayCutout
            if (displayCutout != null) {
                if (displayCutout.boundingRects.size > 0) {
                    hasNotch = true
                }
            }
        }
        return hasNotch
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPageEnd in onPause, both using the name from getPageName.
        StatisHelper.onPageStart(getPageName())
        StatisHelper.onResume(this)
    }


    override fun onPause() {
        super.onPause()
        StatisHelper.onPageEnd(getPageName())
        StatisHelper.onPause(this)
    }


    /**
     * 华为是否有刘海
     *
     * @return boolean
     */
    fun hasNotchInHW(): Boolean {
        return try {
            // Found by reflection; a missing class or method, or any other Throwable, yields
            // false.
            val HwNotchSizeUtilClazz = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil")
            val method = HwNotchSizeUtilClazz.getMethod("hasNotchInScreen")
            method.invoke(HwNotchSizeUtilClazz) as Boolean
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * opp是否有刘海
     *
     * @return boolean
     */
    fun hasNotchInOppo(): Boolean {
        // Reads a system feature flag, with no reflection.
        return packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism")
    }


    /**
     * 解析VIVO 是否有刘海
     */
    private fun hasNotchInVivo(): Boolean {
        var ret = false
        try {
            //通过类加载器去加载VIVO特定一些类
            val FtFeatureCls = classLoader.loadClass("android.util.FtFeature")
            //在该类里面找到isFeatureSupport（）方法
            val methods = FtFeatureCls.declaredMethods
            if (methods != null) {
                for (method in methods) {
                    // Matches the name ignoring case, invokes the first match with the Class
                    // object as receiver and stops; a non-Boolean result fails the cast and lands
                    // in the catch.
                    if (method.name.equals("isFeatureSupport", true)) {
                        // 0x20 为刘海特性
                        ret = method.invoke(FtFeatureCls, 32) as Boolean
                        break
                    }
                }
            }
        } catch (e: Exception) {
            //找不到类名时反射会抛出异常，此时视为没有刘海
        }
        return ret
    }

    /**
     * The Status bar color. 状态栏颜色，在子类中重写指定
     */
    @ColorInt
    open fun getStatusBarColor(): Int {
        // Used only when isUseStatusBar is true; subclasses override it to change the color.
        return ViewUtils.getColor(R.color.colorPrimary)
    }

    /**
     * 隐藏底部虚拟导航栏
     */
    fun hideNavigationBar() {
        val decorView = this.window.decorView
        // With IMMERSIVE, a swipe brings the bars back, and onWindowFocusChanged reapplies these
        // flags when focus returns.
        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
        decorView.systemUiVisibility = uiOptions
    }

    /**
     * 显示底部虚拟导航栏，全屏不会隐藏
     */
    fun showNavigationBar() {
        val decorView = this.window.decorView
        // Replaces all flags, so the navigation-hiding bits are dropped while the status bar stays
        // hidden.
        val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN
        decorView.systemUiVisibility = uiOptions
    }

    /**
     * 隐藏状态栏
     */
    fun hideStatusBar() {
        val decorView = window.decorView
        // ORs into the current flags, keeping bits set elsewhere.
        val option = (decorView.systemUiVisibility
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE)
        decorView.systemUiVisibility = option
    }

    fun showStatusBar() {
        val decorView = window.decorView
        // Clears only the FULLSCREEN bit; the layout flags set by hideStatusBar remain.
        decorView.systemUiVisibility = decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN.inv()
    }


    /**隐藏加载框*/
    override fun hideLoadingDialog() {
        // Dismisses only a showing dialog, so repeated calls do nothing.
        if (loadingDialog.isShowing) loadingDialog.dismiss()
    }

    /**
     * Show loading dialog.
     *
     * @param msg the msg
     */
    override fun showLoadingDialog(msg: String?, cancelCancel: Boolean) {
        // Does nothing while the activity is finishing.
        if (isFinishing) {
            return
        }
        loadingDialog.setCancelable(cancelCancel)
        // A null or empty message shows the dialog's default text; otherwise the given text is
        // shown.
        if (msg.isNullOrEmpty()) {
            loadingDialog.show()
        } else {
            loadingDialog.show(msg!!)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Non-short-circuit and, with the same result as &&; it rehides the navigation bar each
        // time focus comes back, for example after a dialog closes.
        if (hasFocus and activityConfig.isHideNavigation) {
            hideNavigationBar()
        }
    }

    /**
     * On destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Closes any open dialog as the activity goes away.
        hideLoadingDialog()
        if (this::mPresenter.isInitialized) {
            mPresenter.dropView()
        }
        if (activityConfig.isApplyRxBus) {
            RxBus.getDefault().unregister(this)
        }
    }

    /**
     * Delivered by RxBus only while this activity is registered, that is when isApplyRxBus is
     * true.
     */
    @Subscribe(code = 2051)
    fun onAccountBanReceive() {
        handleAccountBan()
    }

    //处理账号封号 子类覆盖
    open fun handleAccountBan() {
        // Default handling closes the activity; subclasses override it to react differently.
        finish()
    }


    /**
     * 刷新媒体库
     */
    fun scanMedia(path: String) {
        val uri = Uri.fromFile(File(path))
        // Asks the media scanner to index the single file at this path.
        sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
    }

    /**
     * On Android N and above, sends the broadcast explicitly to every matching receiver.
     * @param context
     * @param intent
     */
    protected fun sendBroadcastCompat(context: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            context.sendBroadcast(intent)
            return
        }
        // Works on a copy, so the caller's intent keeps no component; each matching receiver gets
        // its own explicit send, e.g. two receivers mean two broadcasts.
        val i = Intent(intent)
        for (info in context.packageManager.queryBroadcastReceivers(i, 0)) {
            i.setClassName(info.activityInfo.packageName, info.activityInfo.name)
            context.sendBroadcast(i)
        }
    }

    /**
     * Caches the tall-screen result per activity instance.
     */
    @Volatile
    private var mHasCheckAllScreen = false
    @Volatile
    private var mIsAllScreenDevice = false

    /**
     * 获取是否是全面屏手机
     *
     * @param context
     * @return
     */
    fun isAllScreenDevice(context: Context): Boolean {
        // After the first call, the cached result is returned even when a different context is
        // passed.
        if (mHasCheckAllScreen) {
            return mIsAllScreenDevice
        }
        mHasCheckAllScreen = true
        mIsAllScreenDevice = false
        // real size
        val windowManager = context.getSystemService(WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val point = Point()
        display.getRealSize(point)
        var width: Float
        var height: Float
        // Normalizes so height is the longer side, whatever the rotation. Example: 1080x2340 gives
        // 2340/1080 ≈ 2.17, which is at least 1.97, so true; 1080x1920 gives ≈ 1.78, so false.
        if (point.x < point.y) {
            width = point.x.toFloat()
            height = point.y.toFloat()
        } else {
            width = point.y.toFloat()
            height = point.x.toFloat()
        }
        if (height / width >= 1.97f) {
            mIsAllScreenDevice = true
        }
        return mIsAllScreenDevice
    }

    open fun getPageName(): String {
        // Empty by default; subclasses return the name sent to StatisHelper.
        return ""
    }

    /**
     * No-op by default; subclasses override it to set flags before onCreate applies them.
     */
    protected open fun initActivityConfig(activityConfig: ActivityConfig) = Unit
}
