/*
 * Gives activities a shared setup: onCreate reads an ActivityConfig filled by the subclass hook,
 * applies the chosen window and status-bar settings, then creates the view model and runs the
 * subclass's view, data and observer setup in a fixed order. Loading and progress dialogs are
 * created lazily, shown and hidden through guarded helpers, and dismissed again in onDestroy.
 * Audio focus uses the request object on API 26 and above and the shared listener below it. A
 * display listener is registered in onStart and removed in onStop, and it forwards display changes
 * to an overridable hook.
 */
package com.jalvetec.laihuabase.base

import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.hardware.display.DisplayManager
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.android.laihuabase.R
import com.jalvetec.framework.utils.StatusBarUtil
import com.jalvetec.framework.utils.TooFastChecker
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.permissions.RxPermissions
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.widget.dialog.LoadingDialog
import com.jalvetec.laihuabase.widget.dialog.ProgressDialog

abstract class BaseVMActivity<VM : BaseViewModel> : AppCompatActivity() {
    /**
     * Assigned only in onCreate from initVM(), so reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mViewModel: VM
        protected set

    /**
     * Stays null unless the config sets isPermissions, so callers must null-check it.
     */
    var mRxPermissions: RxPermissions? = null
    protected val TAG = javaClass.name

    private val activityConfig = ActivityConfig()
    /**
     * Read once on first access from the "source" intent extra, falling back to
     * getDefaultPageSource(), which is the class name unless overridden; later intent changes are
     * not seen.
     */
    val mPageSource: String by lazy {
        intent.getStringExtra("source") ?: getDefaultPageSource()
    }

    private val mAudioManger by lazy {
        getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * Null below API 26, which is why the audio focus methods unwrap it with ?.let.
     */
    protected val mAudioRequest by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).build()
        } else {
            null
        }
    }

    // Same listener for request and abandon, so pre-O focus is released correctly
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { }

    protected val mTooFastChecker by lazy {
        TooFastChecker()
    }

    private val loadingDialog by lazy {
        LoadingDialog(this)
    }

    private val progressDialog by lazy {
        ProgressDialog(this)
    }

    protected open fun getDefaultPageSource() = TAG

    /**
     * Called first in onCreate, before any flag is read; override it to set flags, otherwise
     * ActivityConfig's defaults apply.
     */
    protected open fun initActivityConfig(activityConfig: ActivityConfig) {

    }

    abstract fun getLayoutResId(): Int
    abstract fun initVM(): VM
    abstract fun initView()
    abstract fun initObserve()
    abstract fun initData()

    /**
     * Does nothing once the activity is finishing; a null or empty msg shows the dialog's default
     * text, and cancelCancel sets whether the dialog can be cancelled.
     */
    fun showLoadingDialog(msg: String? = null, cancelCancel: Boolean = false) {
        if (isFinishing) {
            return
        }
        loadingDialog.setCancelable(cancelCancel)
        if (msg.isNullOrEmpty()) {
            loadingDialog.show()
        } else {
            loadingDialog.show(msg)
        }
    }

    fun dismissLoadingDialog() {
        if (loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }
    }

    /**
     * Dismisses a visible instance and resets progress to 0, so every call starts a fresh run; a
     * null or empty tips keeps whatever tips text the dialog already has.
     */
    protected fun showProgressDialog(tips: String? = null, isShowCancelBtn: Boolean = false) {
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
        if (!tips.isNullOrEmpty()) {
            progressDialog.setTipsText(tips)
        }
        progressDialog.setCancelBtnShow(isShowCancelBtn)
        progressDialog.setProgress(0)
        progressDialog.show()
    }

    /**
     * Ignored while the dialog is hidden, so late progress callbacks cannot reopen it.
     */
    protected fun updateProgressDialog(progress: Int) {
        if (progressDialog.isShowing) {
            progressDialog.setProgress(progress)
        }
    }

    protected fun dismissProgressDialog() {
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    /**
     * Navigation is hidden before setContentView and the status bar colour is set after it;
     * mViewModel is assigned before initView, so initView, initData and initObserve can all use
     * it, and initData runs before observers are attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initActivityConfig(activityConfig)
        if (activityConfig.isApplyRxBus) {
            RxBus.getDefault().register(this)
        }
        if (activityConfig.isPermissions) {
            mRxPermissions = RxPermissions(this)
        }

        if (activityConfig.isHideNavigation) {
            hideNavigationBar()
        }

        setContentView(getLayoutResId())
        if (activityConfig.isUseStatusBar) {
            StatusBarUtil.setColor(this, getStatusBarColor(), 0)
        }

        if (activityConfig.keepScreenOn){
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // Portrait is forced only when the flag is set and the window already carries
        // FLAG_FULLSCREEN; otherwise the manifest orientation stands.
        if (activityConfig.isPortraitScreenOrientation && (window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        if (activityConfig.isStatusBarTransparent) {
            setStatusBarDarkMode()
        }

        // If isStatusBarTransparent is also set, dark mode is applied a second time here, which
        // has no further effect.
        if (activityConfig.isSteep) {
            StatusBarUtil.setTransparentForImageViewInFragment(this, null)
            setStatusBarDarkMode()
        }

        mViewModel = initVM()
        initView()
        initData()
        initObserve()
    }

    /**
     * Unregistering checks the same isApplyRxBus flag used to register, so the two calls stay
     * paired.
     */
    override fun onDestroy() {
        super.onDestroy()
        dismissLoadingDialog()
        dismissProgressDialog()
        if(activityConfig.isApplyRxBus){
            RxBus.getDefault().unregister(this)
        }
    }

    /**
     * Sets dark status-bar icons through three separate helpers, one generic and two
     * vendor-specific, each with a true flag; setStatusBarLightMode passes false to the same
     * three.
     */
    fun setStatusBarDarkMode() {
        StatusBarUtil.setStatusBarDarkModeOfVersionM(this)
        StatusBarUtil.MiuiSetStatusBarDarkMode(true, this)
        StatusBarUtil.FlymeSetStatusBarLightMode(window, true)
    }

    fun setStatusBarLightMode() {
        StatusBarUtil.setStatusBarDarkModeOfVersionM(this, false)
        StatusBarUtil.MiuiSetStatusBarDarkMode(false, this)
        StatusBarUtil.FlymeSetStatusBarLightMode(window, false)
    }

    /**
     * Plain IMMERSIVE, unlike useImmersiveSticky, leaves the bars visible after the user swipes
     * them in.
     */
    private fun hideNavigationBar() {
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }

    open fun getStatusBarColor(): Int {
        return ViewUtils.getColor(R.color.colorPrimary)
    }

    /**
     * The result of requestAudioFocus is ignored, so callers cannot tell whether focus was
     * granted.
     */
    protected fun requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAudioRequest?.let {
                mAudioManger.requestAudioFocus(it)
            }
        } else {
            mAudioManger.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }
    }

    /**
     * receiver is optional; when given, its media button receiver is unregistered after focus is
     * abandoned on either API path.
     */
    protected fun abandonAudioFocus(receiver: Class<*>? = null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAudioRequest?.let {
                mAudioManger.abandonAudioFocusRequest(it)
                receiver?.let {
                    mAudioManger.unregisterMediaButtonEventReceiver(ComponentName(this, it))
                }
            }
        } else {
            mAudioManger.abandonAudioFocus(audioFocusChangeListener)
            receiver?.let {
                mAudioManger.unregisterMediaButtonEventReceiver(ComponentName(this, it))
            }
        }
    }

    /**
     * Replaces the whole systemUiVisibility value, so the layout flags set by hideNavigationBar
     * are dropped.
     */
    protected fun useImmersiveSticky() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    protected open fun onViewDisplayChanged(id: Int) {

    }

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {
        }

        override fun onDisplayChanged(displayId: Int) {
            onViewDisplayChanged(displayId)
        }

        override fun onDisplayRemoved(displayId: Int) {
        }

    }

    /**
     * A null handler makes the callbacks run on the looper of the registering thread, which is the
     * main thread here.
     */
    override fun onStart() {
        super.onStart()
        val displayManager = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        displayManager.registerDisplayListener(displayListener, null)

    }

    override fun onStop() {
        super.onStop()
        val displayManager = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        displayManager.unregisterDisplayListener(displayListener)

    }

    /**
     * The JVM names keep these functions from clashing with the getMRxPermissions and
     * setMRxPermissions accessors generated for the property itself.
     */
    @JvmName("mRxPermissionsOf")
    fun getMRxPermissions() = mRxPermissions

    @JvmName("mRxPermissionsSet")
    fun setMRxPermissions(mRxPermissions: RxPermissions?) {
        this.mRxPermissions = mRxPermissions
    }


    companion object {
        const val REQUEST_CODE = 9
    }
}
