/*
 * Screen with a light gray status bar and dark status icons, the app bar as its immersion title
 * bar, and a back button that finishes it. It loads no data and observes nothing, so its view
 * model is the empty one built by the Injection factory.
 */
package com.jalvetec.video.creation.draft

import android.widget.ImageView

import androidx.lifecycle.ViewModelProvider

import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.base.EmptyViewModel
import com.jalvetec.video.R
import com.jalvetec.video.vm.Injection
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class CloudDraftActivity : BaseVMActivity<EmptyViewModel>() {
    override fun initView() {
        // titleBar pads R.id.appBar below the status bar; init() must come last, because it
        // applies the chained settings.
        ImmersionBar.with(this).run {
            titleBar(R.id.appBar)
            statusBarColor(R.color.lightGray)
            statusBarDarkFont(true)
            init()
        }
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }

    override fun initObserve() {

    }

    override fun initData() {

    }

    override fun initVM(): EmptyViewModel =
        ViewModelProvider(this, Injection.provideViewModelFactory()).get(EmptyViewModel::class.java)

    override fun getLayoutResId(): Int = R.layout.activity_cloud_drafit

}
