/*
 * Shows a dialog that lists sensitive words one per row in a vertical list, with a back button
 * that closes it. The words come from the "Datas" argument. init reads that argument and attaches
 * the adapter built by getAdapter. Arguments must be set before the dialog is shown, as
 * getDialogInstance does.
 */
package com.jalvetec.video.subtitle

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseDialogFragment
import com.jalvetec.video.R
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class SensitiveTipsDialog : BaseDialogFragment(), View.OnClickListener {

	override fun getResId(): Int = R.layout.dialog_sensitive_tips

	override fun initFragmentConfig(fragmentConfig: DialogFragmentConfig) {
		setAnimationStyle(R.style.Base_Animation_AppCompat_Dialog)
		setBackgroundRes(R.color.translucent_dark)
	}

	override fun init(savedInstanceState: Bundle?) {
		// The view!! calls require init to run after the layout has been inflated.
		view!!.findViewById<TextView>(R.id.tv_sensitive_back).setOnClickListener(this)
		view!!.findViewById<TextView>(R.id.tv_sensitive_back).round(5f, Color.parseColor("#d20000"))
		val adapter = getAdapter()
		// If the "Datas" argument is absent, this line throws.
		val datas = arguments!!.getStringArrayList("Datas") as ArrayList<String>
		view!!.findViewById<RecyclerView>(R.id.rv_sensitive_list).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
		adapter.setData(datas)
		view!!.findViewById<RecyclerView>(R.id.rv_sensitive_list).adapter = adapter
	}

	private fun getAdapter(): AcrobatAdapter<String> {
		return AcrobatAdapter<String> {
			itemDSL {
				resId(R.layout.item_sensitive_words)
				showItem { d, _, view ->
					view.findViewById<TextView>(R.id.tv_sensitive_word).text = d
				}
			}
		}
	}

	override fun onClick(v: View?) {
		if (v?.id == R.id.tv_sensitive_back) {
			// The state-loss variant lets the dialog close even after the host has saved its
			// state.
			dismissAllowingStateLoss()
		}
		// Every click is reported to analytics, not only clicks on the back button.
		SensorsDataAutoTrackHelper.trackViewOnClick(v)
	}
}
