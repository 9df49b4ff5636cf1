/*
 * Shows a paged list of system messages from NotifyViewModel. loadData asks for page mPageNum. Two
 * observers then turn the view model's UI state into loading dialogs and toasts, and append each
 * delivered page to the list.
 */
package com.jalvetec.video.mine.fragment

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.jalvetec.business.data.SysMsgData
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.laihuabase.base.AbsListFragment
import com.jalvetec.video.mine.adapter.MsgAdapter
import com.jalvetec.video.mine.vh.MsgViewHolder
import com.jalvetec.video.mine.vm.NotifyViewModel
import com.jalvetec.video.vm.Injection

class MsgListFragment : AbsListFragment<NotifyViewModel, SysMsgData, MsgViewHolder>() {
    /**
     * The view model is scoped to the activity, so other fragments of that activity get the same
     * instance.
     */
    override fun initVM() = ViewModelProvider(requireActivity(), Injection.provideViewModelFactory())
        .get(NotifyViewModel::class.java)

    override fun getLayoutManager() = LinearLayoutManager(requireContext())

    override fun getAdapter() = MsgAdapter(requireContext())

    override fun loadData() {
        mViewModel.requestSystemMsg(mPageNum)
    }

    override fun initObserve() {
        mViewModel.mUiState.observe(this) {
            // When loading ends, both kinds of dialog are closed. An error message, if present, is
            // toasted whatever the loading flag is.
            if (it.showLoading) {
                showLoadingDialog()
            } else {
                hideLoadingDialog()
                dismissProgressDialog()
            }
            it.showError?.let { msg ->
                ToastUtils.show(msg)
            }
        }

        mViewModel.mSysMsgListObserver.observe(this) {
            // Each delivered page first ends the refresh or load-more indicator, then its items
            // are appended.
            finishRefreshLoad()
            addData(it)
        }
    }
}
