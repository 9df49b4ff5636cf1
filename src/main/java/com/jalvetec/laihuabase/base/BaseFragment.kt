/*
 * A generic fragment base that inflates the layout from getResId, registers with RxBus if the
 * subclass config asks for it, and then calls the subclass init hook; when the view is destroyed
 * it releases the presenter view, the bus registration and the loading dialog. It also derives one
 * flag, isVisibleToUsers, from three sources: resume and pause, setUserVisibleHint, and
 * onHiddenChanged. Hint and hidden changes are passed down to child BaseFragments. Every change
 * goes through setVisibleToUser, so onVisibleToUserChanged fires only on real transitions after
 * the view exists.
 */
package com.jalvetec.laihuabase.base

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.jalvetec.framework.utils.StatusBarUtil
import com.jalvetec.framework.utils.TooFastChecker
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.laihuabase.mvp.IBasePresenter
import com.jalvetec.laihuabase.mvp.IBaseView
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.statics.StatisHelper
import com.jalvetec.laihuabase.widget.dialog.LoadingDialog
import com.jalvetec.xlog.JalvetecLogger
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

/**
 * mPresenter is not assigned in this class, so subclasses must set it; onDestroyView checks
 * isInitialized before calling dropView.
 */
abstract class BaseFragment<P: IBasePresenter>: Fragment(), IBaseView {

    protected var TAG: String = javaClass.name

    lateinit var mPresenter: P

    lateinit var mRootView: View

    private val fragmentConfig: FragmentConfig = FragmentConfig()

    /**
     * 防快速点击
     */
    protected val toofastChecker by lazy {
        TooFastChecker()
    }

    /**
     * Lazy, so the dialog is built with the context present at first access; hideLoadingDialog in
     * onDestroyView also counts as an access.
     */
    val loadingDialog by lazy { LoadingDialog(context)}

    override fun showLoadingDialog(msg: String?, cancelCancel: Boolean) {
        // When the fragment is detached, the call only logs and nothing is shown.
        if(isDetached){
            JalvetecLogger.t(TAG)
            JalvetecLogger.e("fragment is detached!")
            return
        }
        loadingDialog.setCancelable(cancelCancel)
        // A null or empty message uses the plain show(); any other text is passed to show(msg).
        if(msg.isNullOrEmpty()){
            loadingDialog.show()
        }else {
            loadingDialog.show(msg)
        }
    }

    override fun hideLoadingDialog() {
        if(loadingDialog.isShowing){
            loadingDialog.dismiss()
        }
    }

    open fun getPageName(): String {
        return javaClass.simpleName
    }

    protected fun isTooFast(): Boolean {
        return toofastChecker.isTooFast()
    }

    /**
     * Set in onCreateView and never cleared; until then setVisibleToUser ignores every call.
     */
    private var isOnCreateView: Boolean = false
    /**
     * Null means the matching framework callback has not fired yet; isPassivityVisible treats null
     * as no information.
     */
    var isHiddenChanged: Boolean? = null
        private set
    var isSetUserVisibleHint: Boolean? = null
        private set
    /**
     * 对用户是否可见
     */
    var isVisibleToUsers: Boolean = false
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isOnCreateView = true
        val view = LayoutInflater.from(activity).inflate(getResId(), null,false)
        mRootView = view
        return view
    }

    override fun onViewCreated(view: View,savedInstanceState: Bundle?) {
        // The superclass receives null, while init below still gets the real savedInstanceState.
        super.onViewCreated(view, null)

        // The config must be filled before isApplyRxBus is read; the same flag is read again in
        // onDestroyView, so registering and unregistering stay paired.
        initFragmentConfig(fragmentConfig)

        if (fragmentConfig.isApplyRxBus) {
            RxBus.getDefault().register(this)
        }

        init(savedInstanceState)

        SensorsDataAutoTrackHelper.onFragmentViewCreated(this, view, savedInstanceState)
    }

    /** Layout set as the content view in onCreate. */
    abstract fun getResId(): Int

    /** Called once the layout is in place, with the saved state given to onCreate. */
    abstract fun init(savedInstanceState: Bundle?)

    protected fun initStateBar(layoutTitle: View?) {
        if (layoutTitle == null) {
            return
        }
        // Throws if the fragment has no context, for example when it is not attached.
        val statusBarHeight = StatusBarUtil.getStatusBarHeight(context?:throw NullPointerException())
        ViewUtils.setPaddingTop(layoutTitle, statusBarHeight)
    }

    override fun onResume() {
        super.onResume()
        StatisHelper.onPageStart(getPageName())
        val parent = parentFragment
        // A nested fragment becomes visible on resume only if its BaseFragment parent is already
        // visible. If the parent is hidden, the child stays invisible even when its own state
        // allows it.
        if (parent is BaseFragment<*>) {
            if (parent.isVisibleToUsers && isPassivityVisible()) {
                setVisibleToUser(true)
            }
        } else {
            if (isPassivityVisible()) {
                setVisibleToUser(true)
            }
        }
        SensorsDataAutoTrackHelper.trackFragmentResume(this)
    }

    override fun onPause() {
        super.onPause()
        StatisHelper.onPageEnd(getPageName())
        if (isPassivityVisible()) {
           setVisibleToUser(false)
        }
    }

    /**
     * Being hidden wins over the hint. For example, hidden=false and hint=false gives false,
     * hidden=true gives false whatever the hint is, and with neither callback received the result
     * is true.
     */
    private fun isPassivityVisible(): Boolean {
        val isHiddenChanged = this.isHiddenChanged
        val isSetUserVisibleHint = this.isSetUserVisibleHint
        if (isHiddenChanged != null && isSetUserVisibleHint != null) {
            return if (!isHiddenChanged) isSetUserVisibleHint else false
        } else if(isHiddenChanged != null){
            return !isHiddenChanged
        }else if(isSetUserVisibleHint != null){
            return isSetUserVisibleHint
        }
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if(::mPresenter.isInitialized){
            mPresenter.dropView()
        }
        if (fragmentConfig.isApplyRxBus) {
            RxBus.getDefault().unregister(this)
        }
        hideLoadingDialog()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isSetUserVisibleHint = isVisibleToUser
        setVisibleToUser(isVisibleToUser)
        // Only direct children whose own state allows visibility receive the new value.
        // setVisibleToUser does not recurse, so grandchildren are not updated from here.
        val childFragmentManager: FragmentManager? = getValidChildFragmentManager()
        val list = childFragmentManager?.fragments
        if(list!=null && list.isNotEmpty()) {
            list.forEach {
                if(it is BaseFragment<*> && it.isPassivityVisible()){
                    it.setVisibleToUser(isVisibleToUser)
                }
            }
        }
        SensorsDataAutoTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        this.isHiddenChanged = hidden
        setVisibleToUser(!hidden)
        val childFragmentManager: FragmentManager? = getValidChildFragmentManager()
        val list = childFragmentManager?.fragments
        if(list!=null && list.isNotEmpty()) {
            list.forEach {
                if(it is BaseFragment<*> && it.isPassivityVisible()){
                    it.setVisibleToUser(!hidden)
                }
            }
        }
        SensorsDataAutoTrackHelper.trackOnHiddenChanged(this,hidden)
    }

    /**
     * Reading childFragmentManager throws when the fragment is not attached; null makes the child
     * propagation a no-op.
     */
    private fun getValidChildFragmentManager(): FragmentManager? = try {
        childFragmentManager
    } catch (e: Exception) {
        null
    }

    private fun setVisibleToUser(isVisibleToUser: Boolean) {
        if (!isOnCreateView) {
            return
        }
        // Repeating the current value returns early, so resume followed by a hint of true calls
        // the hook only once.
        if (isVisibleToUser == this.isVisibleToUsers) {
            return
        }
        this.isVisibleToUsers = isVisibleToUser
        onVisibleToUserChanged(isVisibleToUser)
    }

    protected open fun onVisibleToUserChanged(isVisibleToUser: Boolean) {
        Log.d(TAG, "##onVisibleToUserChanged() isVisibleToUser = $isVisibleToUser")
    }

    /**
     * Empty hook that runs before RxBus registration and init, so subclasses can adjust options
     * such as isApplyRxBus.
     */
    protected open fun initFragmentConfig(fragmentConfig: FragmentConfig) {

    }

    open class FragmentConfig : AppConfig()

}
