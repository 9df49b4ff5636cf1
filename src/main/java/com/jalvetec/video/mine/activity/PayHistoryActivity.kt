/*
 * Shows a list of payment history records whose kind comes from the launching intent, and sets the
 * screen title to match. initView builds the adapter and then asks PayViewModel for the list.
 * initObserve reacts to two streams: the UI state drives the loading dialog and error toasts, and
 * the list stream fills the adapter and toggles the empty label. mAdapter is lateinit and is only
 * assigned in initView, so the list observer needs initView to have run before the first list
 * arrives.
 */
package com.jalvetec.video.mine.activity

import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.kotlin.view.setVisible
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.video.R
import com.jalvetec.video.mine.adapter.PayHistoryAdapter
import com.jalvetec.video.pay.vm.PayViewModel
import com.jalvetec.video.vm.Injection

class PayHistoryActivity:BaseVMActivity<PayViewModel>() {

    private lateinit var mAdapter: PayHistoryAdapter
    // history type from the launching intent: 7 is recharge history, otherwise purchase history
    private val mHistoryType by lazy {
        // If the extra is missing this falls back to 1, which takes the non-7 branch for the
        // title; the same value also goes unchanged to the adapter and to the request.
        intent.getIntExtra("type",1)
    }

    override fun initView() {
        ImmersionBar.with(this).titleBar(R.id.toolbar).statusBarColor(R.color.white).statusBarDarkFont(true).init()
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tvTitle).text =  getS(if (mHistoryType == 7) R.string.title_recharge_history else R.string.buy_history)

        mAdapter = PayHistoryAdapter(this,mHistoryType)
        findViewById<RecyclerView>(R.id.rcv).run {
            layoutManager = LinearLayoutManager(this@PayHistoryActivity)
            adapter = mAdapter
        }
        // The request returns nothing here; its result arrives later through
        // mPayHistoryListObserver in initObserve.
        mViewModel.requestPayHistoryList(mHistoryType)
    }

    override fun initData() {

    }

    override fun initObserve() {
        mViewModel.run {
            mUiState.observe(this@PayHistoryActivity, Observer{ uiModel ->
                if (uiModel.showLoading) {
                    showLoadingDialog()
                } else {
                    dismissLoadingDialog()
                }

                uiModel?.showError?.run {
                    ToastUtils.show(this)
                }
            })

            mPayHistoryListObserver.observe(this@PayHistoryActivity, Observer {
                // The empty label is worked out again after each emission from the adapter's full
                // item count, so it hides as soon as the adapter holds any item.
                mAdapter.addData(it)
                mAdapter.notifyDataSetChanged()
                findViewById<TextView>(R.id.tvEmpty).setVisible(mAdapter.itemCount == 0)
            })
        }
    }

    override fun initVM(): PayViewModel {
         // The Injection factory builds the PayViewModel; ViewModelProvider keeps one instance per
         // activity across configuration changes.
         return ViewModelProvider(this,Injection.provideViewModelFactory()).get(PayViewModel::class.java)
    }

    override fun getLayoutResId()= R.layout.activity_pay_history
}
