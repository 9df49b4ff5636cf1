/*
 * Work-management screen with a white status bar using dark icons and a back button that closes
 * it. It hosts a single CreationListFragment, created with argument 0, in a frame container. It
 * keeps no state of its own, so its ViewModel is empty and its data and observer hooks do nothing.
 */
package com.jalvetec.video.creation

import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.base.EmptyViewModel
import com.jalvetec.video.R
import com.jalvetec.video.vm.Injection
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

// 作品管理
class MineWorksActivity : BaseVMActivity<EmptyViewModel>() {
    override fun getLayoutResId(): Int {
        return R.layout.activity_mine_works
    }

    override fun initView() {
        ImmersionBar.with(this)
            .titleBar(R.id.clTop)
            .statusBarColor(R.color.white)
            .statusBarDarkFont(true)
            .init()
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        // Fragments already added are restored when the activity is recreated, so the list is
        // added only while the container is empty, which avoids stacking a second copy on top.
        if (supportFragmentManager.findFragmentById(com.yalantis.ucrop.R.id.frameLayout) == null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(com.yalantis.ucrop.R.id.frameLayout, CreationListFragment.getInstance(0))
            transaction.commit()
        }
    }

    override fun initData() {
    }

    override fun initVM(): EmptyViewModel {
        val factory: ViewModelProvider.Factory = Injection.provideViewModelFactory()
        return ViewModelProvider(this, factory).get(EmptyViewModel::class.java)
    }

    override fun initObserve() {
    }
}
