/*
 * Runs draft operations (upload, open, delete, copy, rename, list, resource download) through
 * DraftBusiness's RxJava streams and publishes each result into its own LiveData for the UI to
 * observe. Most operations call setLoadingState before subscribing, then call
 * setDismissLoadingState and post the value on success, or pass the error message to
 * setDismissLoadingState on failure. Every subscription goes into mCompositeDisposable from
 * BaseViewModel. The upload subscription is also kept in its own field so loadCancelUploadDraft
 * can stop it.
 */
package com.jalvetec.video.draft

import androidx.lifecycle.MutableLiveData
import com.jalvetec.business.data.DraftEntity
import com.jalvetec.business.data.DraftUploadData
import com.jalvetec.business.draft.DraftBusiness
import com.jalvetec.laihuabase.base.BaseViewModel
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.utils.schedule
import io.reactivex.disposables.Disposable

class DraftViewModel(private val mBusiness: DraftBusiness): BaseViewModel() {

    var mDraftUploadData = MutableLiveData<DraftUploadData>()
    var mDraftDeletePosition = MutableLiveData<Int>()
    var mTemplateModel = MutableLiveData<TemplateModel>()
    var mProjectId = MutableLiveData<String>()
    /**
     * Holds the list position and the new title, posted only after the rename succeeds, so the UI
     * can update that one row.
     */
    val mDraftTitleObserver = MutableLiveData<Pair<Int, String>>()
    var mDraftPlatformObserver = MutableLiveData<Int>(0)
    val mDraftListObserver = MutableLiveData<List<DraftEntity>>()
    val mDraftCopyObserver = MutableLiveData<String>()
    val mTemplateModelFinishObserver = MutableLiveData<TemplateModel>()

    /**
     * Overwritten on each loadUploadDraft call, so cancelling only reaches the latest upload.
     */
    private var draftUploadDisposable: Disposable? = null

    /**
     * Unlike loadOpenDraft, this does not call setLoadingState itself, but it still dismisses
     * loading on both outcomes. The progress callback defaults to a no-op.
     */
    fun loadUploadDraft(id:String, progress: (Int, Int) -> Unit ={_,_->}){
        draftUploadDisposable = mBusiness.loadUploadDraft(id ,false , progress)
            .subscribe({
                setDismissLoadingState()
                mDraftUploadData.value = it
            }, {
                setDismissLoadingState(it.message)
            })
        // The !! holds because the field was assigned just above.
        mCompositeDisposable.add(draftUploadDisposable!!)
    }

    /**
     * CompositeDisposable.remove also disposes the subscription. The field is not cleared, so a
     * repeat call resets UiState again. Nothing happens if no upload was started.
     */
    fun loadCancelUploadDraft(){
        draftUploadDisposable?.let {
            mUiState.value = UiState(showLoading = false)
            mCompositeDisposable.remove(it)
        }
    }

    fun loadOpenDraft(id: String, isLocal: Boolean = true, source: String = "作品-打开草稿") {
        setLoadingState()
        mCompositeDisposable.add(mBusiness.loadOpenDraft(id, isLocal, source).subscribe({
            setDismissLoadingState()
            mTemplateModel.value = it
        },{
            setDismissLoadingState(it.message)
        }))
    }

    /**
     * Position is not sent to the business layer. It is only echoed back so the UI knows which row
     * to remove.
     */
    fun loadDeleteDraft(id: String,position:Int, platform: Int) {
        setLoadingState()
        mCompositeDisposable.add(mBusiness.loadDeleteDraft(id,platform).subscribe({
            setDismissLoadingState()
            mDraftDeletePosition.value = position
        },{
            setDismissLoadingState(it.message)
        }))
    }

    fun loadOpenWebDraft(id: String) {
        setLoadingState()
        mCompositeDisposable.add(mBusiness.loadOpenWebDraft(id).subscribe({
            setDismissLoadingState()
            mProjectId.value = it
        },{
            setDismissLoadingState(it.message)
        }))
    }

    /**
     * Shows no loading state. Errors set UiState directly with showError, and only it.data reaches
     * the observer.
     */
    fun loadDraftList(platform: Int, pageNum: Int, currentEndTime: Long, direction: Int = 0) {
        mCompositeDisposable.add(mBusiness.loadDraftList(platform, pageNum, currentEndTime, direction).subscribe({
            mDraftListObserver.value = it.data
        },{
            mUiState.value = UiState(showLoading = false, showError = it.message)
        }))
    }

    fun loadCopyDraft(id: String, platform: Int = 0, direction: Int = 2) {
        setLoadingState()
        mCompositeDisposable.add(mBusiness.loadCopyDraft(id, platform, direction).subscribe({
            setDismissLoadingState()
            mDraftCopyObserver.value = it.data
        },{
            setDismissLoadingState(it.message)
        }))
    }

    fun requestModifyDraftTitle(id: String, platform: Int, title: String, position: Int){
        setLoadingState()
        mCompositeDisposable.add(mBusiness.requestModifyDraftTitle(id, platform, title).subscribe({
            setDismissLoadingState()
            mDraftTitleObserver.value = Pair(position, title)
        },{
            setDismissLoadingState(it.message)
        }))
    }

    /**
     * This is the only stream here that gets schedule(). It shows no loading state of its own but
     * dismisses loading on both outcomes.
     */
    fun requestOpenDraftDownloadResource(model: TemplateModel,progressCallback: (Int,Int) -> Unit){
        mCompositeDisposable.add(mBusiness.requestOpenDraftDownloadResource(model,progressCallback)
            .schedule().subscribe({
                setDismissLoadingState()
                mTemplateModelFinishObserver.value = it.data
            },{
                setDismissLoadingState(it.message)
            }))
    }
}
