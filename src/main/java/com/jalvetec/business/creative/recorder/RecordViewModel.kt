/*
 * Exposes a RecordObserver to the UI through LiveData. The view model is itself the observer's
 * status listener, so each state number lands in mRecordState and each progress tick in
 * mRecordProgress. Saving ends capture, builds the WAV inside a Single and posts its path to
 * mRecordFilePath, while pauseRecord and stopRecord forward ON_PAUSE and ON_STOP when the view
 * model is registered.
 */
package com.jalvetec.business.creative.recorder

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import com.jalvetec.laihuabase.base.BaseViewModel
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.utils.schedule
import io.reactivex.Single

class RecordViewModel: BaseViewModel(), LifecycleObserver, Function1<Int,Unit> {

    private val mRecord: RecordObserver

    private var mFileName = ""

    init {
        // The first segment prefix is the current epoch time in whole seconds as a decimal string.
        mRecord = RecordObserver((System.currentTimeMillis() / 1000).toString(), this)
        mRecord.setOnRecordProgressListener {
          mRecordProgress.value = it
        }
    }

    override fun invoke(state: Int) {
        mRecordState.value = state
    }

    var mRecordFilePath = MutableLiveData<String>()

    var mRecordState = MutableLiveData<Int>()

    var mRecordProgress = MutableLiveData<Long>()

    /**
     * Resets the elapsed time so the next take counts from zero; the new name only affects
     * segments made by later onStart calls.
     */
    fun setRecordName(fileName: String){
        mFileName = fileName
        mRecord.fileName = fileName
        mRecord.mCurrentTime = 0
    }

    fun setRecordMaxTime(maxTime: Long){
        mRecord.mMaxTime = maxTime
    }

    /**
     * Prepares only from IDLE; onStart itself ignores every state except PREPARED and PAUSE.
     */
    fun startRecord() {
        if (mRecord.mStatus == RecordObserver.STATE_IDLE) mRecord.onPrepare()
        mRecord.onStart()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun pauseRecord() {
        mRecord.onPause()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stopRecord() {
        mRecord.onStop()
    }

    /**
     * Pausing then stopping leaves the state in STOP, which onReset accepts; onReset runs only
     * when segments exist.
     */
    fun deleteRecord() {
        if (mRecord.isAudioRecording()) {
            mRecord.onPause()
            mRecord.onStop()
        }
        if (!mRecord.isEmptyPCMFlies()) {
            mRecord.onReset()
        }
    }

    /**
     * The temporary segments are deleted only after a successful save; on failure they stay so
     * saving can be tried again.
     */
    fun saveRecord() {
        if (mRecord.isAudioRecording()) {
            mRecord.onPause()
            mRecord.onStop()
        }
        val disposable = Single.create<String> {
            val targetFilePath =
                CacheMgr.getFileLocalFilePath(mFileName, "wav", false)
            if (mRecord.saveAudioFile(targetFilePath)) {
                mRecord.clearTempFile()
                it.onSuccess(targetFilePath)
            } else {
                it.onError(Throwable("保存录音出错"))
            }
        }.schedule().subscribe({
            mRecordFilePath.value = it
        }, {
            it.printStackTrace()
        })
        mCompositeDisposable.add(disposable)
    }

    /**
     * onRelease releases the device and deletes any remaining segments.
     */
    override fun onCleared() {
        super.onCleared()
        mRecord.onReset()
        mRecord.onRelease()
    }

}
