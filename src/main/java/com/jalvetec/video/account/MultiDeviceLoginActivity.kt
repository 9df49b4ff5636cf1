/*
 * Shows one screen whose button opens LoginActivity and whose back press does nothing, so that
 * button is the only way forward.
 */
package com.jalvetec.video.account

import android.content.Intent
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.jalvetec.framework.utils.function.getResColor
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.base.EmptyViewModel
import com.jalvetec.video.R
import com.jalvetec.video.vm.Injection

class MultiDeviceLoginActivity : BaseVMActivity<EmptyViewModel>() {

    override fun initVM(): EmptyViewModel = ViewModelProvider(
        this, Injection.provideViewModelFactory()
    ).get(EmptyViewModel::class.java)

    override fun initView() {
        // Styles the button through the round extension with 10f and the theme color.
        findViewById<TextView>(R.id.tvLoginAgain).round(10f, getResColor(R.color.colorThemeLightColor))
        findViewById<TextView>(R.id.tvLoginAgain).setOnClickListener {
            // This activity is not finished here, so it stays on the back stack below
            // LoginActivity.
            startActivity(Intent(this, LoginActivity::class.java))
        }
    }

    override fun initData() {
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_multi_device_login
    }

    override fun initObserve() {
    }

    /**
     * The override skips super, so back presses are swallowed and the activity stays open.
     */
    override fun onBackPressed() {
    }
}
