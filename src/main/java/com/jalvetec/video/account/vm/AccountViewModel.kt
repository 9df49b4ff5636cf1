/*
 * Runs the app's account flows (password, code, one-key and third-party login, session refresh,
 * password reset, phone and platform binding, logout and account deletion) on top of
 * AccountBusiness. Each request method follows the same path: show a loading state, subscribe to
 * the business stream and add the subscription to the shared composite disposable, then on success
 * store user data through AccountUtils or AccountMgr and post to one LiveData field. On error the
 * loading state is dismissed with the error message. One-key login takes two calls:
 * requestJiGuangToken publishes an SDK token on mJiGuangTokenObserver, and requestOneKeyLogin then
 * sends that token to the server.
 */
package com.jalvetec.video.account.vm

import android.content.Context

import androidx.lifecycle.MutableLiveData

import cn.jiguang.verifysdk.api.AuthPageEventListener
import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jiguang.verifysdk.api.LoginSettings
import cn.jiguang.verifysdk.api.VerifyListener

import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.mine.account.AccountBusiness
import com.jalvetec.framework.inject.Injection
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.base.BaseViewModel
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.video.R
import com.jalvetec.video.account.jg.JVerificationUtils
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.umeng.analytics.AnalyticsConfig

import io.reactivex.schedulers.Schedulers

class AccountViewModel(private val mBusiness: AccountBusiness) : BaseViewModel() {
    //登录成功
    val mLoginSuccessObserver = MutableLiveData<Boolean>()
    //退出登录成功
    val mLogoutSuccessObserver = MutableLiveData<Boolean>()
    //刷新会话
    val mRefreshSessionObserver = MutableLiveData<Boolean>()
    /**
     * Receives the caller's type tag paired with true when requestRefreshSession is given any type
     * other than -1, so each caller can tell which refresh finished.
     */
    val mRefreshSessionPairObserver = MutableLiveData<Pair<Int,Boolean>>()
    //校验验证码
    val mCheckVerifyCodeEnableObserver = MutableLiveData<Boolean>()
    //获取用户信息类型
    val mUserInfoTypeObserver = MutableLiveData<Int>()
    //发送验证码
    val mSendVerifyCodeSuccessObserver = MutableLiveData<Boolean>()
    //检查账号
    val mAccountCheckSuccessObserver = MutableLiveData<Boolean>()
    //重新设置密码
    val mEditAndResetPWDSuccessObserver = MutableLiveData<Boolean>()
    //一键登录请求状态
    val mOneKeyLoginStatusCodeObserver = MutableLiveData<Int>()
    //一键登录成功token
    val mJiGuangTokenObserver = MutableLiveData<String>()
    //绑定/解绑手机
    val mBindPhoneSuccessObserver = MutableLiveData<Boolean>()
    //解绑第三方
    val mUnBindThirdPlatformSuccessObserver = MutableLiveData<Pair<String,Boolean>>()
    //删除账号
    val mDeleteAccountSuccessObserver = MutableLiveData<Boolean>()


    fun requestLogin(userName: String, password: String) {
        setLoadingState()
        getMCompositeDisposable().add(mBusiness.requestLogin(userName, password)
                .subscribe({
                    // The user id is saved on its own before the full account entity, and the
                    // success observer fires only after both are stored.
                    AccountUtils.saveUserId(it.data!!.id)
                    AccountMgr.saveAccountInfo(it.data!!)
                    setLoadingState(getS(R.string.login_success))
                    mLoginSuccessObserver.value = true
                }, {
                    setDismissLoadingState(it.message)
                }))
    }

    fun requestVerifyCodeLogin(phone: String, code: String,source:String) {
        setLoadingState()
        // Besides phone and code, the request carries the app channel read through
        // AnalyticsConfig, the caller's source, and the Sensors anonymous id.
        getMCompositeDisposable().add(mBusiness.requestVerifyCodeLogin(phone, code,
            AnalyticsConfig.getChannel(Injection.getAppInject().application.applicationContext),source,SensorsDataAPI.sharedInstance().getAnonymousId())
                .subscribe({
                    AccountUtils.saveUserId(it.data!!.id)
                    AccountMgr.saveAccountInfo(it.data!!)
                    setLoadingState(getS(R.string.login_success))
                    mLoginSuccessObserver.value = true
                }, {
                    setDismissLoadingState(it.message)
                }))
    }

    fun requestJiGuangToken(context: Context){
        // When the SDK reports that verification cannot be used, the method returns without
        // posting to any observer.
        if (JVerificationInterface.checkVerifyEnable(context)) {
            val loginSettings = LoginSettings()
            loginSettings.isAutoFinish = true
            // The login timeout is given in milliseconds, so this allows ten seconds.
            loginSettings.timeout = 10000
            loginSettings.setAuthPageEventListener(object : AuthPageEventListener(){
                override fun onEvent(code: Int, msg: String?) {
                }
            })
            // Codes from the custom auth page are posted to the same status observer that the
            // loginAuth result below writes to.
            JVerificationUtils.setUI(context) { code, _ ->
                mOneKeyLoginStatusCodeObserver.setValue(code)
            }
            JVerificationInterface.loginAuth(context, loginSettings, object : VerifyListener {
                override fun onResult(code: Int, token: String?, operator: String?) {
                     // Maps SDK result codes to the app's own status values: 6000 posts 2 and then
                     // the token, 6002 posts 4, and any other code posts 3. For example, a result
                     // of 6001 posts 3.
                     when(code){
                         6000->{
                             // The status is set before the token, so a status observer sees 2
                             // before the token observer fires.
                             mOneKeyLoginStatusCodeObserver.setValue(2)
                             mJiGuangTokenObserver.setValue(token)
                         }
                         6002->{
                             mOneKeyLoginStatusCodeObserver.setValue(4)
                         }
                         else->{//默认
                             mOneKeyLoginStatusCodeObserver.setValue(3)
                         }
                     }
                }
            })
        }
    }

    fun requestOneKeyLogin(token: String,source:String) {
        setLoadingState()
        val map : MutableMap<String,String> = HashMap()
        map["loginToken"] = token
        // The channel goes under "source" and the caller's source under "utmSource", the same
        // values requestVerifyCodeLogin passes as separate arguments.
        map["source"] = AnalyticsConfig.getChannel(Injection.getAppInject().application.applicationContext)
        map["utmSource"] = source
        map["anonymousId"] = SensorsDataAPI.sharedInstance().getAnonymousId()
        getMCompositeDisposable().add(mBusiness.requestOneKeyLogin(map)
            .subscribe({
                AccountUtils.saveUserId(it.data!!.id)
                AccountMgr.saveAccountInfo(it.data!!)
                setLoadingState(getS(R.string.login_success))
                mLoginSuccessObserver.value = true
            }, {
                setDismissLoadingState(it.message)
            }))
    }

    fun requestThirdLogin(data: Map<String, String>, platform: String, source: String = "") {
        setLoadingState()
        getMCompositeDisposable().add(mBusiness.requestThirdLogin(data, platform, source)
                .subscribe({
                    AccountUtils.saveUserId(it.data!!.id)
                    // Third-party login returns a different data type, so it is turned into a user
                    // entity with getUserEntity before it is stored.
                    AccountMgr.saveAccountInfo(it.data!!.getUserEntity())
                    setLoadingState(getS(R.string.login_success))
                    mLoginSuccessObserver.value = true
                }, {
                    setDismissLoadingState(it.message)
                }))
    }

    /**
     * No loading state is shown here, and errors are swallowed, so a failed refresh posts nothing.
     * With the default -1 only mRefreshSessionObserver fires, while requestRefreshSession(5) posts
     * Pair(5, true).
     */
    fun requestRefreshSession(type:Int = -1) {
        getMCompositeDisposable().add(mBusiness.requestRefreshSession().subscribe({
            AccountUtils.saveUserId(it.data!!.id)
            AccountMgr.saveAccountInfo(it.data!!)
            if(type == -1){
                mRefreshSessionObserver.value = true
            }else{
                mRefreshSessionPairObserver.value = Pair(type,true)
            }
        }, {
        }))
    }


    fun requestCheckVerifyCode(phone: String, code: String) {
        setLoadingState()
        // This chain calls schedule() itself before subscribing.
        getMCompositeDisposable().add(mBusiness.requestCheckVerifyCode(phone, code).schedule()
                .subscribe({
                    setDismissLoadingState()
                    // Any non-error reply dismisses loading, but the observer gets true only when
                    // the response code is 200. A reply with code 400, for example, posts false.
                    mCheckVerifyCodeEnableObserver.value = it.code == 200
                }, {
                    setDismissLoadingState(it.message)
                }))
    }

    /**
     * The code check and the password change run in sequence. Any non-error reply from the check,
     * whatever its code, moves on to the edit or reset call. observeOn(Schedulers.io()) starts the
     * second request on an IO thread, and schedule() comes after flatMap so it applies to the
     * final result. An error in either step goes to the single error handler.
     */
    fun requestEditOrResetPassword(action: String = "find", phone: String, code: String, oldPsw: String?, psw: String?) {
        setLoadingState()
        getMCompositeDisposable().add(
                mBusiness.requestCheckVerifyCode(phone, code)
                        .observeOn(Schedulers.io())
                        .flatMap { mBusiness.requestEditOrResetPassword(action, phone, oldPsw, psw) }
                        .schedule()
                        .subscribe({
                            setDismissLoadingState()
                            mEditAndResetPWDSuccessObserver.value = true
                        }, {
                            setDismissLoadingState(it.message)
                        })
        )
    }

    fun requestAccountCheck(account: String) {
        setLoadingState()
        getMCompositeDisposable().add(mBusiness.requestAccountCheck(account)
                .subscribe({
                    // Only response code 2001 counts as success, so a reply with code 200 posts
                    // false.
                    if (it.code == 2001) {
                        setDismissLoadingState()
                        mAccountCheckSuccessObserver.value = true
                    } else {
                        setDismissLoadingState()
                        mAccountCheckSuccessObserver.value = false
                    }
                }, {
                    setDismissLoadingState(it.message)
                }))
    }

    fun requestLogout() {
        setLoadingState()
        getMCompositeDisposable().add(mBusiness.requestLogout()
                .subscribe({
                    setDismissLoadingState(getS(R.string.logout_success))
                    // Local account data is cleared only after the server confirms logout. On
                    // error it stays in place.
                    AccountUtils.clearAccountInfo()
                    mLogoutSuccessObserver.value = true
                }, {
                    setDismissLoadingState(it.message)
                }))
    }

    fun requestSendVerifyCode(phone: String, email: String = "") {
        setLoadingState()
        // Only the phone is forwarded to the business call.
        getMCompositeDisposable().add(mBusiness.requestSendVerifyCode(phone)
                .subscribe({
                    setDismissLoadingState()
                    mSendVerifyCodeSuccessObserver.value = true
                }, {
                    setDismissLoadingState(it.message)
                }))
    }

    /**
     * No loading state is shown and errors post nothing. A reply with null data posts 0 instead of
     * a type.
     */
    fun requestUserInfoType(type: Int = 23) {
        getMCompositeDisposable().add(mBusiness.requestUserInfoType(type)
                .subscribe({
                    val data = it.data
                    if (data != null) {
                        mUserInfoTypeObserver.value = data.type
                    } else {
                        mUserInfoTypeObserver.value = 0
                    }
                }, {

                }))
    }

    fun requestBindUnbindPhone(action: String, phone: String?, email: String? = null, code: String) {
        setLoadingState()
        getMCompositeDisposable().add(mBusiness.requestBindUnbindPhone(action, phone, email, code)
                .subscribe({
                    setDismissLoadingState()
                    // The cached user's phone is overwritten with the phone that was passed, which
                    // may be null. With no cached account, only the success observer fires.
                    AccountMgr.getAccountInfo()?.let { user->
                        user.phone = phone
                        AccountMgr.saveAccountInfo(user)
                    }
                    mBindPhoneSuccessObserver.value = true
                }, {
                    setDismissLoadingState(it.message)
                }))
    }

    fun requestUnbindThirdPlatform(platform: String) {
        setLoadingState()
        getMCompositeDisposable().add(mBusiness.requestUnbindThirdPlatform(platform)
                .subscribe({
                    setDismissLoadingState()
                    AccountMgr.getAccountInfo()?.let { user->
                        when(platform){
                            "wechat"->{
                                user.wechatId = null
                            }
                            "weibo"->{
                                user.weiboId = null
                            }
                            "qq"->{
                                user.qqId = null
                            }
                        }
                        AccountMgr.saveAccountInfo(user)
                    }
                    mUnBindThirdPlatformSuccessObserver.value = Pair(platform,true)
                }, {
                    setDismissLoadingState(it.message)
                    // Unlike the other methods, failure is also posted here, paired with the
                    // platform so the UI can tell which unbind failed.
                    mUnBindThirdPlatformSuccessObserver.value = Pair(platform,false)

                }))
    }

    fun requestDeleteAccount(code: String?) {
        setLoadingState()
        getMCompositeDisposable().add(mBusiness.requestDeleteAccount(code).subscribe({
            // Local account data is cleared before loading is dismissed and before the deletion
            // observer fires.
            AccountUtils.clearAccountInfo()
            setDismissLoadingState()
            mDeleteAccountSuccessObserver.value = true
        }, {
            setDismissLoadingState(it.message)
        }))
    }
}
