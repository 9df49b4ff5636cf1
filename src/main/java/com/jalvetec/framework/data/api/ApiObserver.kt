/*
 * Wraps an RxJava ResourceObserver so subclasses only handle success and failure. Both error and
 * completion dispose the observer. After an error, the injected re-login check and default error
 * handler run unless the subclass intercepted it.
 */
package com.jalvetec.framework.data.api

import com.jalvetec.framework.inject.Injection
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.ResourceObserver

abstract class ApiObserver<T> : ResourceObserver<T>() {

    protected var isIntercepted = false
        private set

    final override fun onNext(t : T) {
        onLoadSucceed(t)
    }

    protected abstract fun onLoadSucceed(data: T)

    final override fun onError(e: Throwable) {
        dispose()
        onLoadFailed(e)
        // interceptError must be called inside onLoadFailed to take effect, since the flag is read
        // right after it returns.
        if (!isIntercepted) {
            Injection.appInject.handleNeedReLogin(e)
            Single.just(e).observeOn(AndroidSchedulers.mainThread()).subscribe(Injection.appInject.defErrorHandler)
        }

    }

    protected abstract fun onLoadFailed(e: Throwable)

    override fun onComplete() {
        dispose()
    }

    protected fun interceptError() {
        isIntercepted = true
    }

}
