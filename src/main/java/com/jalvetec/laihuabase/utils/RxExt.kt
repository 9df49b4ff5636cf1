/*
 * Extension helpers for RxJava 2 streams. schedule() runs subscription work on the IO pool and
 * delivers results on the Android main thread, while scheduleForThread() keeps both on the
 * computation pool; the scheduleOf functions only forward to these extensions. callBack and
 * callBackInternal subscribe an ApiObserver and pass its success or failure hooks to caller
 * lambdas, returning the Disposable that cancels the subscription. The two differ in their thread
 * and in whether complete() runs before or after the result callback.
 */
package com.jalvetec.laihuabase.utils

import com.jalvetec.framework.data.api.ApiObserver
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Lets callers write `disposables += d`, so clearing or disposing the composite later also
 * disposes d.
 */
operator fun CompositeDisposable.plusAssign(disposable: Disposable) {
    add(disposable)
}

/**
 * compose keeps the chain fluent; upstream work goes to the IO pool and downstream observers run
 * on the main thread, so they may touch views.
 */
fun <T> Observable<T>.schedule(): Observable<T> = compose {
    it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Downstream observers also run on the computation pool, so they must not touch views.
 */
fun <T> Observable<T>.scheduleForThread(): Observable<T> = compose {
    it.subscribeOn(Schedulers.computation()).observeOn(Schedulers.computation())
}

/**
 * Same thread split as the Observable form, for a Single.
 */
fun <T> Single<T>.schedule(): Single<T> = compose {
    it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

fun <T> Single<T>.scheduleForThread(): Single<T> = compose {
    it.subscribeOn(Schedulers.computation()).observeOn(Schedulers.computation())
}

fun Completable.schedule(): Completable = compose {
    it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

fun Completable.scheduleForThread(): Completable = compose {
    it.subscribeOn(Schedulers.computation()).observeOn(Schedulers.computation())
}

/**
 * Function forms of schedule(), for callers that wrap the source: `schedule(single)`.
 */
@JvmName("scheduleOf")
fun <T> schedule(observable: Observable<T>): Observable<T> = observable.schedule()

@JvmName("scheduleOf")
fun <T> schedule(single: Single<T>): Single<T> = single.schedule()

@JvmName("scheduleOf")
fun schedule(completable: Completable): Completable = completable.schedule()


/**
 * observeOn forces delivery to the main thread before ApiObserver sees results. complete() runs
 * before success or failed, so something like a loading state can be cleared before the result is
 * handled; keep the returned Disposable, or add it to a CompositeDisposable, to cancel.
 */
fun <T> Observable<T>.callBack(
    success: (T) -> Unit = {},
    failed: (Throwable) -> Unit = {},
    complete: () -> Unit = {},
    interceptError: Boolean = false
): Disposable {
    return this.observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(object : ApiObserver<T>() {
            override fun onLoadSucceed(t: T) {
                complete()
                success(t)
            }

            override fun onLoadFailed(e: Throwable) {
                // The flag only decides whether ApiObserver's own interceptError() is invoked;
                // complete and failed run either way.
                if (interceptError) {
                    this.interceptError()
                }
                complete()
                failed(e)
            }
        })
}

/**
 * Function form of [Observable.callBack].
 */
@JvmName("callBackOf")
fun <T> callBack(
    observable: Observable<T>,
    success: (T) -> Unit = {},
    failed: (Throwable) -> Unit = {},
    complete: () -> Unit = {},
    interceptError: Boolean = false
): Disposable = observable.callBack(success, failed, complete, interceptError)

/**
 * No observeOn here, so the callbacks run on whatever thread upstream emits on. Unlike callBack,
 * complete() runs after success or failed.
 */
fun <T> Observable<T>.callBackInternal(
    success: (T) -> Unit = {},
    failed: (Throwable) -> Unit = {},
    complete: () -> Unit = {},
    interceptError: Boolean = false
): Disposable {
    return this.subscribeWith(object : ApiObserver<T>() {
        override fun onLoadSucceed(t: T) {
            success(t)
            complete()
        }

        override fun onLoadFailed(e: Throwable) {
            if (interceptError) {
                this.interceptError()
            }
            failed(e)
            complete()
        }
    })
}
