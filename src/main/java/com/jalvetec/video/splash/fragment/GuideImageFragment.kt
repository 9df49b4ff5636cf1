/*
 * Shows one guide page as a static image, using the drawable resource id passed in the "ResId"
 * argument.
 */
package com.jalvetec.video.splash.fragment

import androidx.lifecycle.ViewModelProvider
import com.jalvetec.laihuabase.base.BaseVMFragment
import com.jalvetec.laihuabase.base.EmptyViewModel
import com.jalvetec.video.R
import com.jalvetec.video.vm.Injection
import kotlinx.android.synthetic.main.fragment_guide_image.*

class GuideImageFragment : BaseVMFragment<EmptyViewModel>() {

    override fun initVM(): EmptyViewModel = ViewModelProvider(this, Injection.provideViewModelFactory()).get(EmptyViewModel::class.java)

    override fun getLayoutResId(): Int = R.layout.fragment_guide_image

    override fun initData() {
    }

    override fun initView() {
        // Throws if the fragment was created without arguments; a missing or zero "ResId" leaves
        // the layout's default image.
        val resId = arguments!!.getInt("ResId", 0)
        if (resId != 0) {
            image_guide.setImageResource(resId)
        }
    }

    override fun initObserve() {
    }
}
