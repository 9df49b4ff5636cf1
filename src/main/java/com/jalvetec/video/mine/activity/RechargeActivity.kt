/*
 * Lets the user pick one coin package from a three-column grid and then start payment for it.
 * initView requests the price list; the observer copies a non-empty result into mCoinPriceList,
 * marks the first entry selected and hands the list to the adapter. Tapping a grid item moves the
 * isSelect flag, and tapping the recharge button launches PayActivity for the selected entry.
 * mCoinPriceList is shared state: the list observer, the item click listener and onClick all
 * change or read it, and the adapter reads isSelect from it when drawing.
 */
package com.jalvetec.video.mine.activity

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.pay.entity.CoinEntity
import com.jalvetec.video.R
import com.jalvetec.video.pay.PayActivity
import com.jalvetec.video.pay.vm.PayViewModel
import com.jalvetec.video.vm.Injection

/**
 * @description 充值 laihua币
 */

class RechargeActivity : BaseVMActivity<PayViewModel>(), View.OnClickListener {

    /**
     * Built during field initialisation, before initView runs. The click lambdas inside capture
     * mAdapter and mCoinPriceList but only read them when a click happens.
     */
    val mAdapter = getAdapter()
    var mCoinPriceList = mutableListOf<CoinEntity>()
    override fun initView() {
        ImmersionBar.with(this).titleBar(R.id.toolbar).statusBarColor(R.color.white).statusBarDarkFont(true).init()
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<TextView>(R.id.tvRecharge).setOnClickListener(this)
        findViewById<RecyclerView>(R.id.rcv).run {
            layoutManager = GridLayoutManager(this@RechargeActivity,3)
            adapter = mAdapter
        }

        mViewModel.requestCoinPriceList()
    }

    override fun initData() {

    }

    override fun initVM(): PayViewModel {
        return ViewModelProvider(this,Injection.provideViewModelFactory())[PayViewModel::class.java]
    }

    override fun getDefaultPageSource()="我的钱包"

    override fun initObserve() {
        mViewModel.run {
            mUiState.observe(this@RechargeActivity, Observer{ uiModel ->
                if (uiModel.showLoading) {
                    showLoadingDialog()
                } else {
                    dismissLoadingDialog()
                }
                uiModel?.showError?.run {
                    ToastUtils.show(this)
                }
            })

            mCoinPriceListObserver.observe(this@RechargeActivity, Observer {
                // An empty result is ignored, so the previous list and selection stay in place,
                // and the [0] access below cannot fail.
                if (it.isEmpty()) return@Observer
                mCoinPriceList.clear()
                mCoinPriceList.addAll(it)
                // Preselecting the first package gives the recharge button a target even if the
                // user never taps an item.
                mCoinPriceList[0].isSelect = true
                // The cast works because mutableListOf returns an ArrayList on the JVM.
                mAdapter.setData(mCoinPriceList as ArrayList<CoinEntity>)
            })
        }
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.ivBack -> finish()
            R.id.tvRecharge -> {
                // The first entry with isSelect set wins; if the list never loaded, coinEntity
                // stays null and nothing is launched.
                var coinEntity:CoinEntity? = null
                for (it in mCoinPriceList) {
                    if (it.isSelect) {
                        coinEntity = it
                        break
                    }
                }
               coinEntity?.let { entity->
                   val pair = arrayOf("PAY_PROGRAM_TYPE" to 5,"id" to entity.id.toString(),"KEY_PAY_PROGRAM_PRICE" to entity.price,"source" to mPageSource)
                   val paramIntent = Intent(this, PayActivity::class.java)
                   paramIntent.putExtras(bundleOf(*pair))
                   // Request code 9; onActivityResult below only calls super, so this screen does
                   // nothing with the result.
                   startActivityForResult(paramIntent, 9)
               }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
    private fun getAdapter(): AcrobatAdapter<CoinEntity>{
        return AcrobatAdapter{
            itemDSL {
                resId(R.layout.item_recharge_layout)
                showItem { d, i, iv ->
                    // the item position is kept in the tag for the click handler
                    iv.tag = i
                    iv.findViewById<TextView>(R.id.tv_recharge_item_price).text = d.title
                    if (d.isSelect) {
                        iv.findViewById<TextView>(R.id.tv_recharge_item_price).setTextColor(Color.WHITE)
                        iv.setBackgroundResource(R.drawable.bg_recharge_item_price_select)
                    } else {
                        iv.findViewById<TextView>(R.id.tv_recharge_item_price).setTextColor(Color.parseColor("#323232"))
                        iv.setBackgroundResource(R.drawable.bg_recharge_item_price_normal)
                    }
                }
                onViewCreate { p, iv, _ ->
                    iv.setOnClickListener { v ->
                        val index = v.tag as Int
                        var change = mCoinPriceList[0]

                        // Each entry's flag is set to i == index, so exactly one stays selected.
                        // For example, tapping position 2 in a list of six clears 0, 1, 3, 4 and 5
                        // and sets 2.
                        mCoinPriceList.forEachIndexed { i, coinEntity ->
                            coinEntity.isSelect = i == index
                            if (coinEntity.isSelect) {
                                change = coinEntity
                            }
                        }
                        // A full refresh is needed because both the old and the new selected cell
                        // must be redrawn with their colours.
                        mAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    override fun getLayoutResId()= R.layout.activity_recharge
}
