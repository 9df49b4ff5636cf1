/*
 * Message screen that applies a status bar style to the toolbar and hosts MsgListFragment in
 * R.id.frameLayout. The back arrow finishes the activity.
 */
package com.jalvetec.video.mine.activity

import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.video.R
import com.jalvetec.video.mine.fragment.MsgListFragment
import com.jalvetec.video.mine.vm.NotifyViewModel
import com.jalvetec.video.vm.Injection
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

//消息列表
class MsgActivity : BaseVMActivity<NotifyViewModel>() {
    override fun initView() {
        ImmersionBar.with(this@MsgActivity)
            .titleBar(R.id.clToolBar)
            .statusBarColor(R.color.toolbar_color)
            .statusBarDarkFont(true)
            .init()

        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        // After recreation the fragment manager restores the existing fragment itself, so adding
        // one unconditionally would stack a second list over it.
        if (supportFragmentManager.findFragmentById(R.id.frameLayout) == null) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            val miui = MsgListFragment()
            fragmentTransaction.add(R.id.frameLayout, miui)
            fragmentTransaction.commit()
        }
    }

    override fun initData() {

    }

    override fun initObserve() {

    }

    override fun initVM(): NotifyViewModel {
        return ViewModelProvider(this, Injection.provideViewModelFactory()).get(NotifyViewModel::class.java)
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_msg
    }
}
