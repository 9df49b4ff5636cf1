/*
 * Drives an activity sign-up screen. It asks the server to text a verification code to the phone
 * the view supplies, and when that succeeds it starts a 60-second countdown on the code button. It
 * also submits the view's user details to the server. Every outcome is reported back through view
 * callbacks and toasts. Request subscriptions go to addDisposable, while the countdown
 * subscription is kept in its own field so stopTimer can end it separately.
 */
package com.jalvetec.business.activities

import com.android.business.R
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.utils.schedule
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

class ActivitiesPresenter(val view: ActivitiesContract.IActivitiesView) : BasePresenter() {

    /**
     * A 200 code counts as success. Any other code shows the server message if one is present, and
     * a network or parsing error shows the exception message; both report false to the view.
     */
    fun getVerifyCode() {
        view.showLoadingDialog()
        val userInfo = view.getUserInfo()
        val disposable = RetrofitMgr.commonRetrofit.create(JalveTecApi.UserApi::class.java)
                .sendVerifyCode(userInfo.phone)
                .schedule()
                .subscribe(Consumer {
                    view.hideLoadingDialog()
                    if (it.code == 200) {
                        ToastUtils.show(R.string.register_verify_code_send_success)
                        view.getVerifyCodeRes(true)
                        startTimer(60)
                    } else {
                        it.msg?.toastS()
                        view.getVerifyCodeRes(false)
                    }
                }, Consumer {
                    view.hideLoadingDialog()
                    ToastUtils.show(it.localizedMessage)
                    view.getVerifyCodeRes(false)
                })
        addDisposable(disposable)
    }

    private var mTimerObservable: Observable<Int>? = null
    /**
     * Holds only the countdown subscription; the request methods use local values of the same
     * name.
     */
    private var disposable: Disposable? = null

    /**
     * The button is disabled on subscribe and re-enabled only on completion, after the last tick;
     * with count 60 the view gets (60, 60) down to (60, 1).
     */
    private fun startTimer(count: Int) {
        // emits count, count - 1, ..., 1 once per second
        mTimerObservable = Observable.interval(0, 1, TimeUnit.SECONDS)
                .map { count - it.toInt() }
                .take(count.toLong())
        disposable = mTimerObservable!!
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe({ disposable ->
                    view.enableCodeBtn(false)
                })
                .subscribe({ integer ->
                    view.updateCodeBtnTimer(count, integer)
                }, { it.printStackTrace() },
                        Action { view.enableCodeBtn(true) })
    }

    /**
     * Disposing skips onComplete, so the button is not re-enabled here; calling twice or before
     * any countdown just returns.
     */
    fun stopTimer() {
        if (disposable == null || disposable?.isDisposed == true) {
            return
        }
        disposable?.dispose()
        disposable = null
    }

    fun publishInfoToServer() {
        val userInfo = view.getUserInfo()
        val disposable = RetrofitMgr.commonRetrofit.create(JalveTecApi.ActivitiesApi::class.java)
                .publishInfo(userInfo.id, userInfo.name, userInfo.phone, userInfo.job, userInfo.company, userInfo.code)
                .schedule()
                .subscribe(Consumer { responses ->
                    responses.body()?.let {
                        // A null body() is reported as a failure after this block.
                        if (it.code == 200) {
                            view.publishInfoCallback(true)
                        } else {
                            // A throw inside this consumer is routed to the error consumer below,
                            // which reports failure and shows the generic sign-up failure toast.
                            if (it.msg == null)
                                throw NullPointerException()
                            it.msg?.toastS()
                            view.publishInfoCallback(false)
                        }
                    } ?: run {
                        view.publishInfoCallback(false)
                        ToastUtils.show(getS(R.string.activity_signup_failure))
                    }

                }, Consumer {
                    view.publishInfoCallback(false)
                    ToastUtils.show(getS(R.string.activity_signup_failure))
                    it.printStackTrace()
                })
        addDisposable(disposable)
    }
}
