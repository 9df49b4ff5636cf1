/*
 * Base ViewModel that publishes loading and error state through mUiState and keeps Rx
 * subscriptions in one CompositeDisposable, which onCleared clears when the ViewModel is
 * discarded. Subclasses call the protected setters to drive the UI, and requestDeleteFile runs a
 * file deletion and posts its result to mFileDeleteObserver.
 */
package com.jalvetec.laihuabase.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.utils.schedule

import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

open class BaseViewModel : ViewModel() {

    protected var TAG = this.javaClass.name

    val mCompositeDisposable = CompositeDisposable()

    @JvmName("mCompositeDisposableOf")
    fun getMCompositeDisposable() = mCompositeDisposable

    var mUiState : MutableLiveData<UiState> = MutableLiveData()

    val mFileDeleteObserver = MutableLiveData<Boolean>()

    data class UiState(val showLoading : Boolean = false, val showError: String? = null, val msg: String? = null)

    protected fun setLoadingState() {
        mUiState.value = UiState(true)
    }

    /**
     * A bare setLoadingState() call resolves to the parameterless overload above, so this one is
     * reached only when msg is passed.
     */
    protected fun setLoadingState(msg : String? = null) {
        mUiState.value = UiState(true, null, msg)
    }

    protected fun setDismissLoadingState(errorMsg: String? = null) {
        mUiState.value = UiState(false, errorMsg, null)
    }

    override fun onCleared() {
        super.onCleared()
        clearDisposable()
    }

    private fun clearDisposable() {
        mCompositeDisposable.clear()
    }

    fun addDisposable(d : Disposable) {
        mCompositeDisposable.add(d)
    }

    fun requestDeleteFile(path: String) {
        // The subscription joins the composite so onCleared disposes it, and the empty error
        // handler leaves mFileDeleteObserver unchanged on failure.
        mCompositeDisposable.add(
            Single.create<Boolean> { it.onSuccess(FileTools.delete(path)) }.schedule()
            .subscribe({
                mFileDeleteObserver.value = it
            },{})
        )
    }
}
