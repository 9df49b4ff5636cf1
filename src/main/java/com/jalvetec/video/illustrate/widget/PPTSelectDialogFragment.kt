/*
 * Shows a bottom-anchored dialog fragment listing PPT files supplied by PPTViewModel under three
 * tabs, and starts a translation for the file the user taps. initData requests list 0, and each
 * tab click marks exactly one tab as selected and requests list 0, 2 or 1. The observer replaces
 * the adapter's contents with each result and switches stateLayout between an empty message and
 * hidden. Tapping a file checks for Wi-Fi first. Without Wi-Fi, the user must confirm in an
 * AlertDialog before startTranslate runs; tapping cancel does nothing further.
 */
package com.jalvetec.video.illustrate.widget

import android.view.Gravity
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.jalvetec.framework.utils.NetworkUtils
import com.jalvetec.framework.utils.Utils
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.base.BaseVMDialogFragment
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.statics.StatisHelper
import com.jalvetec.video.R
import com.jalvetec.video.creation.adapter.PPTFileAdapter
import com.jalvetec.video.creation.ppt.PPTViewModel
import com.jalvetec.video.service.PPTTranslateService
import com.jalvetec.video.vm.Injection
import kotlinx.android.synthetic.main.fragment_dialog_ppt_select.*

import kotlin.math.roundToInt

class PPTSelectDialogFragment: BaseVMDialogFragment<PPTViewModel>(), View.OnClickListener {

    private lateinit var mAdapter: PPTFileAdapter

    override fun initView() {
        tvAllFile.setOnClickListener(this)
        tvQQFile.setOnClickListener(this)
        tvWechatFile.setOnClickListener(this)
        tvAllFile.isSelected = true
        tvQQFile.isSelected = false
        tvWechatFile.isSelected = false
        // The adapter reports the tapped file's path and a size value. The size is passed
        // unchanged to the tracking event in startTranslate.
        mAdapter = PPTFileAdapter(context!!) { path: String, size: Float ->
            if(!NetworkUtils.isWifiConnected()) {
                AlertDialog.Builder(context!!).setTitle(R.string.tips.getS())
                    .setMessage(R.string.suggest_start_translate_in_wifi.getS())
                    .setPositiveButton(R.string.confirm.getS()) { _, _ ->
                        startTranslate(path,size)
                    }
                    .setNegativeButton(R.string.cancel.getS(), null)
                    .show()
            } else {
                startTranslate(path, size)
            }
        }
        rcvFileItem.layoutManager = LinearLayoutManager(rcvFileItem.context)
        rcvFileItem.adapter = mAdapter
    }

    /**
     * Tracks the size, posts an event on RxBus, starts PPTTranslateService with the path and mode
     * 2, and then closes this fragment.
     */
    fun startTranslate(path: String, size: Float) {
        StatisHelper.trackEvent("uploadPPT", "soomvideo_PPT_size", size)
        RxBus.getDefault().send(20883)
        PPTTranslateService.startTranslateService(context!!, path, 2)
        dismiss()
    }

    override fun initData() {
        // Request 0 matches the tvAllFile tab that initView marked as selected.
        mViewModel.requestPPTList(context!!, 0)
    }

    override fun initObserve() {
        mViewModel.mFileListObserver.observe(this, Observer {
            // The adapter is cleared first, so each result replaces the previous tab's files
            // instead of being appended to them.
            mAdapter.clearData()
            mAdapter.addData(it)
            mAdapter.notifyDataSetChanged()
            // The count is read after the new data is added, so an empty result shows the empty
            // message.
            if(mAdapter.itemCount <= 0) {
                stateLayout.showEmptyView("未找到PPT文件")
            } else {
                stateLayout.hide()
            }
        })
    }

    override val layoutResId: Int get() = R.layout.fragment_dialog_ppt_select

    override val windowWidth: Int get() = WindowManager.LayoutParams.MATCH_PARENT

    /**
     * Converts 500 density-independent units to pixels, for example 500 × 2.75 = 1375 px.
     */
    override val windowHeight: Int get() = (Utils.getApplication().resources.displayMetrics.density * 500f).roundToInt()

    override val windowGravity: Int get() = Gravity.BOTTOM

    override val windowAnimationStyle: Int get() = R.style.Animation_Bottom_dialog

    override val backgroundDrawableResource: Int
        get() = R.drawable.bg_white_top_14

    override fun initVM(): PPTViewModel {
        // The provider is scoped to this fragment, so the view model lives in this fragment's
        // ViewModelStore.
        return ViewModelProvider(this, Injection.provideViewModelFactory())
            .get(PPTViewModel::class.java)
    }

    override fun onClick(v: View?) {
        // A null view or an unrecognised id matches no branch, so nothing changes.
        when(v?.id) {
            R.id.tvAllFile -> {
                tvAllFile.isSelected = true
                tvQQFile.isSelected = false
                tvWechatFile.isSelected = false
                mViewModel.requestPPTList(context!!, 0)
            }
            R.id.tvWechatFile -> {
                tvAllFile.isSelected = false
                tvQQFile.isSelected = false
                tvWechatFile.isSelected = true
                mViewModel.requestPPTList(context!!, 1)
            }
            R.id.tvQQFile -> {
                tvAllFile.isSelected = false
                tvQQFile.isSelected = true
                tvWechatFile.isSelected = false
                mViewModel.requestPPTList(context!!, 2)
            }
        }
    }
}
