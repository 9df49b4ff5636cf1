/*
 * Shows a paged list of drafts and routes each row's tap and menu actions to a DraftViewModel
 * shared with the parent fragment. Loading depends on mType, the draft source, and on mPageNum.
 * Pages after the first pass the date of the last loaded row as a cursor. Results come back
 * through the LiveData observers set up in initObserve. They append pages, remove deleted rows and
 * rename titles, or reload from page 1 after a source switch or a copy. Row actions open a
 * DraftOperateDialog, and its callback codes pick which ViewModel call to make.
 */
package com.jalvetec.video.creation.draft

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalvetec.business.data.DraftEntity
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.base.AbsListFragment
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.video.R
import com.jalvetec.video.creation.adapter.DraftAdapter
import com.jalvetec.video.creation.video.ModifyTitleDialog
import com.jalvetec.video.creation.vh.DraftViewHolder
import com.jalvetec.video.draft.DraftViewModel
import com.jalvetec.video.vm.Injection

class DraftListFragment : AbsListFragment<DraftViewModel,DraftEntity,DraftViewHolder>() {

    /**
     * Draft source passed to loadDraftList and read by showEmpty; it starts at 0 and changes only
     * when mDraftPlatformObserver emits.
     */
    private var mType = 0

    override fun initVM():DraftViewModel {
        // Scoped to the parent fragment, so child fragments of the same parent share this instance
        // and its LiveData; the cast throws if there is no parent fragment.
        return ViewModelProvider(parentFragment as ViewModelStoreOwner,Injection.provideViewModelFactory())[DraftViewModel::class.java]
    }
    override fun getLayoutManager(): LinearLayoutManager {
        return LinearLayoutManager(context!!)
    }
    override fun getAdapter(): DraftAdapter {
        // A tap opens the draft directly, while the second callback shows the operation menu for
        // that row.
        return DraftAdapter(context!!,{ _, bean -> openDraft(bean.getRealId(),bean.platform)},
                { position, bean, _ -> showOperationDialog(position,bean) })
    }

    override fun loadData() {
        mViewModel.loadDraftList(mType,mPageNum,getCurrentEndTime())
    }

    override fun initObserve() {
       mViewModel.mUiState.observe(this){
           if(it.showLoading){
               showLoadingDialog()
           }else{
               hideLoadingDialog()
               dismissProgressDialog()
           }
           it.showError?.let {mes ->
               ToastUtils.show(mes)
           }
       }
        mViewModel.mDraftPlatformObserver.observe(this){type->
            this.mType = type
            // Switching source restarts at page 1, so getCurrentEndTime sends 0 instead of a
            // cursor taken from the previous source's rows.
            mPageNum = 1
            loadData()
        }

        mViewModel.mDraftListObserver.observe(this){
            finishRefreshLoad()
            addData(it)
        }
        mViewModel.mDraftUploadData.observe(this){
            ToastUtils.show(R.string.upload_success)
            refreshData()
        }
        mViewModel.mDraftDeletePosition.observe(this){
            // Ignores positions past the end, e.g. with 3 rows a position of 3 is skipped.
            if(it < mAdapter.itemCount){
                mAdapter.removeIndexNotifyData(it)
            }
        }
        mViewModel.mTemplateModel.observe(this){
        }
        mViewModel.mProjectId.observe(this){
        }
        mViewModel.mDraftCopyObserver.observe(this){
            // A copy adds a new draft, so the list is reloaded from page 1 instead of appending.
            mPageNum = 1
            loadData()
        }
        mViewModel.mDraftTitleObserver.observe(this){
            (mAdapter as DraftAdapter).modifyTitle(it.first,it.second)
        }
    }
    private fun getCurrentEndTime(): Long{
        // Page 1 sends 0; for page 2 onward the date of the last row already shown is sent, or 0
        // when the adapter holds no rows.
        var ts = 0L
        if (mPageNum != 1) {  //其他分页取最下面视频创建时间
            val bean = mAdapter.getLastData()
            ts = bean?.date ?: 0L
        }
        return ts
    }
    private fun showOperationDialog(position: Int, bean: DraftEntity) {
        DraftOperateDialog(context!!, position, bean.platform) { pos, type ->
            when (type) {
                DraftOperateDialog.UPLOAD -> {
                    uploadDraft(bean.getRealId())
                }
                DraftOperateDialog.DELETE -> {
                    deleteDraft(bean.getRealId(),pos,bean.platform)
                }
                DraftOperateDialog.EDIT ->{
                    openDraft(bean.getRealId(),bean.platform)
                }
                DraftOperateDialog.COPY->{
                    copyDraft(bean.getRealId(),bean.platform)
                }
                DraftOperateDialog.MODIFY_TITLE->{
                    ModifyTitleDialog(context!!, bean.getTitle(),true){
                        modifyTitle(bean.getRealId(),bean.platform,it,position)
                    }.show()
                }
            }

        }.show()
    }
    fun openDraft(id:String ,type:Int){
        // Sources 0 and 2 both go through loadOpenDraft and differ only in its boolean flag; any
        // other value does nothing.
        when(type){
            0->{
                mViewModel.loadOpenDraft(id,true)
            }
            1->{//云端草稿箱
                mViewModel.loadOpenWebDraft(id)
            }
            2->{
                mViewModel.loadOpenDraft(id,false)
            }
        }
    }
    fun uploadDraft(id:String){
        // The progress dialog is updated from the upload callback and closed by the mUiState
        // observer once showLoading is false.
        showProgressDialog(getS(R.string.uploading_draft))
        mViewModel.loadUploadDraft(id) { progress, speed->
            updateProgressDialog(progress)
        }
    }
    fun deleteDraft(id:String,position: Int , platform:Int){
        getDialogInstance(getS(R.string.cancel),
                getS(R.string.sure),getS(R.string.del_draft),true)
                .callback(null,{
                    // Runs only after the confirm button is pressed; the row itself is removed
                    // later, when mDraftDeletePosition emits its position.
                    mViewModel.loadDeleteDraft(id,position,platform)
                }).show(childFragmentManager,"deleteDraft")
    }
    fun modifyTitle(id: String,platform:Int,title:String,position: Int){
        mViewModel.requestModifyDraftTitle(id,platform,title,position)
    }
    fun copyDraft(id: String,platform: Int){
      mViewModel.loadCopyDraft(id,platform)
    }
    override fun showEmpty(msg: String?) {
        // The msg argument is not used; source 1 gets its own text and image and passes true as
        // the final flag, while every other source shares the default text and image.
        showEmpty(getS(if (mType != 1) R.string.no_data_go_creative else R.string.no_data),
                if (mType != 1) R.drawable.ic_draft_no_data else R.drawable.ic_draft_web_no_data,
                getS(R.string.click_know_web_draft),mType == 1)
    }

    override fun goLook() {

    }
}
