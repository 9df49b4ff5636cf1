package com.jalvetec.laihuabase.mvp

import io.reactivex.ObservableTransformer
import io.reactivex.disposables.Disposable

/**
 * What every MVP presenter offers its screen: its subscriptions end with the screen (dropView).
 */
interface IBasePresenter {
    fun dropView()

    fun addDisposable(disposable: Disposable)

    fun remove(disposable: Disposable)

    /** Threads a request and, for a first load, fails an empty answer with ApiException. */
    fun <T> provideTransformer(isloadMore: Boolean): ObservableTransformer<T, T>

    fun unDisposable()
}
