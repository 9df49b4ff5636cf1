/*
 * Base fragment that inflates the layout id returned by getLayoutResId. In onViewCreated it builds
 * the view model, runs the subclass init hooks, applies the per-fragment config for RxBus and
 * permissions, and reports the view to the analytics auto-track helper. The lazily created loading
 * and progress dialogs are driven through helpers, with progress update and dismiss left public.
 * onDestroyView closes both dialogs and reverses RxBus registration under the same flag.
 */
package com.jalvetec.laihuabase.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.jalvetec.framework.utils.permissions.RxPermissions
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.widget.dialog.LoadingDialog
import com.jalvetec.laihuabase.widget.dialog.ProgressDialog
import com.jalvetec.xlog.JalvetecLogger
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

abstract class BaseVMFragment<VM : BaseViewModel> : Fragment() {

    protected var mRxPermissions: RxPermissions? = null

    protected lateinit var mViewModel: VM

    /**
     * The dialog is built once, on first access, from the fragment's context and then reused.
     */
    private val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(context)
    }

    protected val progressDialog: ProgressDialog by lazy {
        ProgressDialog(context!!)
    }

    abstract fun getLayoutResId(): Int

    abstract fun initView() //初始化View

    abstract fun initObserve() //初始化LiveData监听

    //当前页面的标记，方便log日志的查阅
    protected var TAG: String = javaClass.name

    abstract fun initVM(): VM

    private val fragmentConfig = AppConfig()

    protected open fun initFragmentConfig(config: AppConfig) {}

    /**
     * 初始化数据
     */
    abstract fun initData()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutResId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The view model is assigned before the hooks so initView, initData and initObserve can
        // read the lateinit mViewModel.
        mViewModel = initVM()
        initView()
        initData()
        initObserve()
        super.onViewCreated(view, savedInstanceState)
        // The flags take effect only here, after the init hooks, and the same instance is checked
        // again in onDestroyView to pair register with unregister.
        initFragmentConfig(fragmentConfig)
        //是否订阅rxbus事件
        if (fragmentConfig.isApplyRxBus) {
            RxBus.getDefault().register(this@BaseVMFragment)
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
        // A detached fragment only logs and shows nothing.
        if (isDetached) {
            JalvetecLogger.e("${TAG}is detached!")
            return
        }
        loadingDialog.setCancelable(cancelCancel)
        // A null or empty msg falls back to the no-argument show().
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
        // Closing a dialog that is already up lets the call reset it; a null or empty tips keeps
        // whatever text the reused dialog last had.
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

    fun updateProgressDialog(progress: Int){
        // This does nothing unless the dialog is showing, so progress sent after dismissal is
        // ignored.
        if(progressDialog.isShowing){
            progressDialog.setProgress(progress)
        }
    }

    fun dismissProgressDialog(){
        if(progressDialog.isShowing){
            progressDialog.dismiss()
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        hideLoadingDialog()
        dismissProgressDialog()
        if (fragmentConfig.isApplyRxBus) {
            RxBus.getDefault().unregister(this@BaseVMFragment)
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
