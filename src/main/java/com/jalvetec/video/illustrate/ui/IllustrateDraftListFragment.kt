/*
 * Shows a paged list of illustrate drafts and routes every user action on them through a view
 * model it shares with its parent fragment. Row clicks and the operation dialog call `requestX`
 * methods on the view model, and the results come back through LiveData observers. Those observers
 * update the adapter, show toasts, or move on to the next step. Opening a draft is a chain: check
 * resources, request the draft detail, store the model, download its resources, then start
 * `IllustrateEditActivity`. `mType` and `mPageNum` are shared state that every `loadData` call
 * reads.
 */
package com.jalvetec.video.illustrate.ui

import android.content.Intent
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalvetec.business.data.illustrate.IllustrateDraftEntity
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.base.AbsListFragment
import com.jalvetec.laihuabase.base.AppConfig
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr
import com.jalvetec.laihuabase.illustrate.effect.base.ByteDanceEffectProxy
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.video.R
import com.jalvetec.video.creation.draft.DraftOperateDialog
import com.jalvetec.video.creation.video.ModifyTitleDialog
import com.jalvetec.video.illustrate.IllustrateEditActivity
import com.jalvetec.video.illustrate.adapter.IllustrateDraftAdapter
import com.jalvetec.video.illustrate.adapter.vh.IllustrateDraftViewHolder
import com.jalvetec.video.illustrate.vm.IllustrateDraftViewModel
import com.jalvetec.video.vm.Injection
import io.reactivex.functions.Consumer

class IllustrateDraftListFragment : AbsListFragment<IllustrateDraftViewModel, IllustrateDraftEntity, IllustrateDraftViewHolder>() {

    /**
     * Platform type last pushed by `mIllustrateDraftPlatformObserver`, starting at 0. It is sent
     * with every list request and also picks the empty view and whether save events refresh the
     * list.
     */
    private var mType = 0

    override fun initFragmentConfig(config: AppConfig) {
        super.initFragmentConfig(config)
        // Turns on RxBus for this fragment so the `@Subscribe` handler at the end of the class can
        // receive events.
        config.isApplyRxBus = true
    }

    override fun initVM(): IllustrateDraftViewModel {
        // Owned by the parent fragment, so fragments under the same parent share one view model
        // instance. The cast fails if this fragment has no parent fragment.
        return ViewModelProvider(parentFragment as ViewModelStoreOwner, Injection.provideViewModelFactory()).get(IllustrateDraftViewModel::class.java)
    }

    override fun getLayoutManager(): LinearLayoutManager {
        return LinearLayoutManager(context!!)
    }

    override fun getAdapter(): IllustrateDraftAdapter {
        // The first callback opens the clicked draft; the second gets the row position and shows
        // the operation dialog.
        return IllustrateDraftAdapter(context!!, { _, draft ->
            openDraft(draft.id, draft.platform)
        }) { pos, draft, _ ->
            showOperationDialog(pos, draft)
        }
    }

    override fun goLook() {
    }

    override fun loadData() {
        mViewModel.requestIllustrateDraftList(mType, mPageNum, getCurrentEndTime())
    }

    override fun initObserve() {
        // When loading ends, both the loading dialog and any upload or download progress dialog
        // are closed.
        mViewModel.mUiState.observe(this, Observer {
            if (it.showLoading) {
                showLoadingDialog()
            } else {
                hideLoadingDialog()
                dismissProgressDialog()
            }
            it.showError?.run { ToastUtils.show(this) }
        })

        mViewModel.mIllustrateDraftPlatformObserver.observe(this, Observer {
            mType = it
            // Resetting to page 1 before loading makes `getCurrentEndTime` return 0, so the new
            // platform's list starts from the top.
            mPageNum = 1
            loadData()
        })

        mViewModel.mIllustrateDraftListObserver.observe(this, Observer {
            finishRefreshLoad()
            addData(it)
        })

        mViewModel.mIllustrateDraftModelObserver.observe(this, Observer {
            IllustrateModelMgr.setDraftModel(it.first, it.second)
            downLoadDraftRes()
        })

        mViewModel.mIllustrateDraftDeletePositionObserver.observe(this, Observer {
            mAdapter.removeIndexNotifyData(it)
            // Removes the row at the index that was passed to the delete request, then sends RxBus
            // code 24579 to other subscribers.
            RxBus.getDefault().send(24579)
        })

        mViewModel.mIllustrateDraftTitleObserver.observe(this, Observer {
            (mAdapter as IllustrateDraftAdapter).modifyTitle(it.first, it.second)
        })

        mViewModel.mRefreshObserver.observe(this, Observer {
            mPageNum = 1
            loadData()
            RxBus.getDefault().send(24579)
        })

        mViewModel.mByteDanceInitObserver.observe(this, Observer {
            // Only shows a toast when the first flag is true; the second flag picks the success or
            // failure message.
            if(it.first){
                if (it.second){
                    toastS(R.string.creating_illustrate_success_and_next_step)
                }else{
                    toastS(R.string.creating_illustrate_failure_and_again)
                }
            }
        })

    }

    private fun getCurrentEndTime(): Long {
        // Cursor paging: page 1 sends 0, and later pages send the date of the last loaded item.
        // For example, on page 2 with the last row dated 1000, the request gets 1000; if the
        // adapter is empty it gets 0.
        if (mPageNum != 1) return mAdapter.getLastData()?.date ?: 0L
        return 0L
    }

    private fun showOperationDialog(pos: Int, draft: IllustrateDraftEntity) {
        // Delete uses the position the dialog hands back (`p`), while the title edit uses the
        // original `pos`.
        val dialog = DraftOperateDialog(context!!, pos, draft.platform){ p, operate ->
            when (operate) {
                DraftOperateDialog.UPLOAD -> {
                    uploadDraft(draft.id)
                }
                DraftOperateDialog.DELETE -> {
                    deleteDraft(draft.id, p, draft.platform)
                }
                DraftOperateDialog.EDIT -> {
                    openDraft(draft.id, draft.platform)
                }
                DraftOperateDialog.COPY -> {
                    copyDraft(draft.id, draft.platform)
                }
                DraftOperateDialog.MODIFY_TITLE -> {
                    ModifyTitleDialog(context!!, draft.title, true) {
                        modifyTitle(draft.id, draft.platform, it, pos)
                    }.show()
                }
            }
        }
        dialog.show()
    }

    fun openDraft(id: String, platform: Int) {
        // If resources are missing, the draft is not opened; instead initialisation is requested,
        // and its outcome arrives as a toast through the init observer.
        val resExists = ByteDanceEffectProxy.checkResExists()
        if (resExists) {
            mViewModel.requestIllustrateDraftDetail(id, platform)
        } else {
            mViewModel.requestTryInitByteDance(context!!, true)
        }
    }

    fun uploadDraft(id: String) {
        // The progress dialog is fed `current` from the upload callback (`total` is ignored) and
        // is closed when `mUiState` reports loading has ended.
        showProgressDialog(getS(R.string.uploading_draft))
        mViewModel.requestUploadIllustrateDraft(id) { current, total ->
            updateProgressDialog(current)
        }
    }

    fun deleteDraft(id: String, index: Int, platform: Int) {
        getDialogInstance(getS(R.string.cancel), getS(R.string.sure), getS(R.string.del_draft), true)
            .callback(null, {
                // Runs only on confirmation; passing `index` lets the delete-position observer
                // remove the right row.
                mViewModel.requestDeleteIllustrateDraft(id, platform, index)
            }, null)
            .show(childFragmentManager, "deleteDraft")
    }

    fun modifyTitle(id: String, platform: Int, title: String, pos: Int) {
        mViewModel.requestModifyIllustrateDraftTitle(id, platform, title, pos)
    }

    fun copyDraft(id: String, platform: Int) {
        mViewModel.requestCopyIllustrateDraft(id, platform)
    }

    override fun showEmpty(msg: String?) {
        // Type 12 gets its own empty text and image, and only then shows the hint.
        showEmpty(getS(if (mType != 12) R.string.no_data_go_creative else R.string.no_data),
        if (mType != 12) R.drawable.ic_draft_no_data else R.drawable.ic_draft_web_no_data,
            getS(R.string.click_know_web_draft),
            mType == 12)
    }

    /***
     * 加载绘本的所有资源文件
     */
    private fun downLoadDraftRes() {
        showProgressDialog(getS(R.string.downloading_resource))
        // The download is added to the view model's disposables so it is tied to the view model's
        // lifetime.
        mViewModel.addDisposable(IllustrateModelMgr.downLoadRes { current, _ ->
            updateProgressDialog(current)
        }.subscribe(Consumer {
            dismissProgressDialog()

            val intent = Intent(activity, IllustrateEditActivity::class.java)
            intent.putExtras(bundleOf("KEY_INTO_TYPE" to 2))
            startActivity(intent)
        }, Consumer {
            // A failed download only closes the dialog, with no message and no editor launch.
            dismissProgressDialog()
        }))
    }

    @Subscribe(code = 24576, threadMode = ThreadMode.MAIN)
    fun onIllustrateDraftSaveRefresh() {
        // RxBus code 24576 reloads the list on the main thread, except when `mType` is 12.
        if (mType != 12) {
            refreshData()
        }
    }
}
