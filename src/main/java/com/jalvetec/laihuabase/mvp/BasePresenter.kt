/*
 * Base presenter that collects RxJava subscriptions in one CompositeDisposable so they can be
 * cleared or disposed along with the view, and supplies stream transformers. provideTransformer
 * registers each subscription, rejects an empty first page, and runs work on the IO scheduler with
 * results delivered on the main thread. jalveTecApiTransformer filters ResultData and maps errors
 * through ApiCodeUtils.
 */
package com.jalvetec.laihuabase.mvp

import com.jalvetec.framework.utils.TooFastChecker
import com.jalvetec.laihuabase.http.ApiCodeUtils
import com.jalvetec.laihuabase.http.ApiException
import com.jalvetec.laihuabase.http.ResultFilter
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.utils.schedule
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.Single
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

open class BasePresenter : IBasePresenter {
    var TAG: String = javaClass.simpleName
        protected set

    private var mCompositeDisposable = CompositeDisposable()
    /**
     * Created on first access only.
     */
    val mTooFastChecker: TooFastChecker by lazy {
        TooFastChecker()
    }

    override fun dropView() {
        unDisposable()
    }

    override fun addDisposable(disposable: Disposable) {
        mCompositeDisposable.add(disposable)
    }

    override fun remove(disposable: Disposable) {
        mCompositeDisposable.remove(disposable)
    }

    override fun <T> provideTransformer(isloadMore: Boolean): ObservableTransformer<T, T> {
        return object : ObservableTransformer<T, T> {
            override fun apply(observable: Observable<T>): Observable<T> {
                return observable.doOnSubscribe(Consumer { d -> addDisposable(d) })
                        .map {
                            // A null result or empty list on a refresh becomes ApiException(-1);
                            // on load-more it passes through, and BaseListPresenter then reports
                            // hasMore false because the size is not PAGE_COUNT.
                            if (it == null || it is List<*> && it.size == 0) {
                                if (!isloadMore) {
                                    throw ApiException(-1, "数据为空")
                                }
                            }
                            it
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
            }
        }
    }

    /**
     * dispose() is final: anything added afterwards is disposed at once, whereas clearDisposable
     * keeps the container usable.
     */
    override fun unDisposable() {
        mCompositeDisposable.dispose()
    }

    fun clearDisposable() {
        mCompositeDisposable.clear()
    }

    fun hasDisposable(): Boolean {
        return mCompositeDisposable.size() > 0
    }

    /**
     * Errors raised upstream or by ResultFilter are replaced by ApiCodeUtils.checkError's result
     * before schedule() is applied.
     */
    open fun <T> jalveTecApiTransformer(): SingleTransformer<ResultData<T>, ResultData<T>> {
        return SingleTransformer {
            it.doOnSubscribe {
                }
                    .map(ResultFilter())
                    .onErrorResumeNext { t: Throwable ->
                        Single.error(ApiCodeUtils.checkError(t))
                    }.schedule()
        }
    }
}
