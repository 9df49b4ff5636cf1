/*
 * Base dialog fragment that styles its own dialog window from subclass-supplied size, gravity,
 * padding, background and animation values, then inflates the subclass layout. Once the view
 * exists, it builds the view model and runs the subclass hooks in a fixed order. It then reads the
 * per-fragment config to decide on RxBus registration and permission helper creation, and reports
 * lifecycle events to the analytics auto-track helper. The loading and progress dialogs are
 * created lazily and shared by the show, update and hide helpers, and onDestroyView closes both
 * and undoes the RxBus registration.
 */
package com.jalvetec.laihuabase.base

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.android.laihuabase.R
import com.jalvetec.framework.utils.permissions.RxPermissions
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.widget.dialog.LoadingDialog
import com.jalvetec.laihuabase.widget.dialog.ProgressDialog
import com.jalvetec.xlog.JalvetecLogger
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

abstract class BaseVMDialogFragment<VM : BaseViewModel> : DialogFragment() {

    protected var mRxPermissions: RxPermissions? = null

    protected lateinit var mViewModel: VM

    private val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(context)
    }

    protected val progressDialog: ProgressDialog by lazy {
        ProgressDialog(context!!)
    }

    abstract val layoutResId: Int

    abstract val windowWidth: Int

    abstract val windowHeight: Int

    /**
     * The value -1 means no custom animation: onCreateView calls setWindowAnimations only for
     * other values, so by default the theme's animation stays.
     */
    open val windowAnimationStyle: Int get() = -1

    abstract val windowGravity: Int

    open val decorViewPaddingRect: Rect get() = Rect(0,0,0,0)

    open val backgroundDrawableResource: Int get() = R.color.translucent

    abstract fun initView() //初始化View

    abstract fun initObserve() //初始化LiveData监听

    //当前页面的标记，方便log日志的查阅
    protected var TAG: String = javaClass.name

    abstract fun initVM(): VM

    /**
     * A single config instance is filled by initFragmentConfig, and the same flags decide
     * registration in onViewCreated and unregistration in onDestroyView.
     */
    private val fragmentConfig = AppConfig()

    protected open fun initFragmentConfig(config: AppConfig) {}

    /**
     * 初始化数据
     */
    abstract fun initData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BaseDialogFragmentTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // If there is no dialog, window styling is skipped and only the layout is inflated.
        dialog?.run {
            window?.run {
                decorView.setPadding(
                    decorViewPaddingRect.left,
                    decorViewPaddingRect.top,
                    decorViewPaddingRect.right,
                    decorViewPaddingRect.bottom
                )
                setBackgroundDrawableResource(backgroundDrawableResource)
                val wlp = attributes
                wlp.width = windowWidth
                wlp.height = windowHeight
                wlp.gravity = windowGravity
                // Assigning attributes back is what pushes the changed width, height and gravity
                // to the window; editing wlp alone would not apply them.
                attributes = wlp
                if (windowAnimationStyle != -1) {
                    setWindowAnimations(windowAnimationStyle)
                }
            }
        }
        return inflater.inflate(layoutResId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The view model is assigned first so the subclass hooks that follow can use the lateinit
        // mViewModel without an uninitialized-property error.
        mViewModel = initVM()
        initView()
        initData()
        initObserve()
        super.onViewCreated(view, savedInstanceState)
        // The config is read only after the hooks; for example, a subclass that sets isPermissions
        // gets mRxPermissions here, after initView has already run.
        initFragmentConfig(fragmentConfig)
        //是否订阅rxbus事件
        if (fragmentConfig.isApplyRxBus) {
            RxBus.getDefault().register(this@BaseVMDialogFragment)
        }
        if (fragmentConfig.isPermissions) {
            mRxPermissions = RxPermissions(activity!!)
        }
        SensorsDataAutoTrackHelper.onFragmentViewCreated(this, view, savedInstanceState) // 埋点
    }

    override fun onResume() {
        super.onResume()
        JalvetecLogger.d(TAG, "onResume")
        SensorsDataAutoTrackHelper.trackFragmentResume(this) // 埋点
    }

    /**
     * 显示等待框
     * @param msg 对话框中显示的提示消息
     * @param cancelCancel 点击返回键是否能取消
     */
    protected fun showLoadingDialog(msg: String? = null, cancelCancel: Boolean = false) {
        if (isDetached) {
            JalvetecLogger.e("${TAG}is detached!")
            return
        }
        loadingDialog.setCancelable(cancelCancel)
        if (msg.isNullOrEmpty()) {
            loadingDialog.show()
        } else {
            loadingDialog.show(msg)
        }
    }

    /**
     * 隐藏等待框
     */
    protected fun hideLoadingDialog() {
        if (loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }
    }

    protected fun showProgressDialog(tips: String? = null, cancelBtnShow: Boolean = false){
        // Dismissing first makes a second call restart the dialog; because the instance is reused,
        // a null or empty tips keeps the previous tip text.
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
        if(!tips.isNullOrEmpty()){
            progressDialog.setTipsText(tips)
        }
        progressDialog.setCancelBtnShow(cancelBtnShow)
        progressDialog.setProgress(0)
        progressDialog.show()
    }

    protected fun updateProgressDialog(progress: Int){
        // Updates are dropped while the dialog is hidden, for example a late callback after
        // dismissProgressDialog.
        if(progressDialog.isShowing){
            progressDialog.setProgress(progress)
        }
    }

    protected fun dismissProgressDialog(){
        if(progressDialog.isShowing){
            progressDialog.dismiss()
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        hideLoadingDialog()
        dismissProgressDialog()
        // This mirrors the registration in onViewCreated using the same flag.
        if (fragmentConfig.isApplyRxBus) {
            RxBus.getDefault().unregister(this@BaseVMDialogFragment)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        SensorsDataAutoTrackHelper.trackOnHiddenChanged(this, hidden); // 埋点
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        SensorsDataAutoTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser); // 埋点
    }
}
