/*
 * Hosts the draft fragment in a single frame layout under a styled top bar with a back button, and
 * keeps no state of its own. Its view model and data and observe hooks are empty.
 */
package com.jalvetec.video.illustrate.ui

import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.base.EmptyViewModel
import com.jalvetec.video.R
import com.jalvetec.video.vm.Injection

class MineDraftActivity : BaseVMActivity<EmptyViewModel>() {

    override fun getLayoutResId() = R.layout.activity_mine_draft

    override fun initView() {
        ImmersionBar.with(this).run {
            titleBar(R.id.clTop)
            statusBarColor(R.color.white)
            statusBarDarkFont(true)
            init()
        }
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
        // After recreation the fragment manager restores the existing fragment, so this check
        // stops a second copy being added on top.
        if (supportFragmentManager.findFragmentById(R.id.frameLayout) == null) supportFragmentManager.beginTransaction().run {
            add(R.id.frameLayout, IllustrateDraftFragment())
            commit()
        }
    }

    /**
     * Exists only because the base activity needs a view model.
     */
    override fun initVM(): EmptyViewModel = ViewModelProvider(this, Injection.provideViewModelFactory()).get(EmptyViewModel::class.java)

    override fun initData() {
    }

    override fun initObserve() {
    }
}
