/*
 * Shows a bottom dialog with a three-column grid of PPT images the user can pick from, and passes
 * the chosen entries to the listener given in the constructor. The adapter reports each change in
 * selection count back to the dialog, and that count sets whether confirm is enabled and what its
 * count/total label says. The list is loaded by a posted task after the buttons are wired. Confirm
 * and cancel both hide the dialog; confirm first hands over what the adapter's getSelectedData
 * returns.
 */
package com.jalvetec.video.illustrate.widget

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalvetec.framework.utils.Utils
import com.jalvetec.framework.utils.function.getResColor
import com.jalvetec.framework.utils.function.RoundDrawable
import com.jalvetec.framework.utils.function.round
import com.jalvetec.kotlin.view.enable
import com.jalvetec.laihuabase.dialog.Base2BottomDialog
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.adapter.PPTImgAdapter
import com.jalvetec.video.illustrate.bean.PPTImageBean

class PPTImgDialog(context: Context, val list: List<PPTImageBean>, private val selectPPTImgListener: (ArrayList<String>) -> Unit) : Base2BottomDialog(context) {
    private lateinit var mAdapter: PPTImgAdapter
    override fun initView(contentView: View) {
        val tvAllSelect: TextView = contentView.findViewById(R.id.tvAllSelect)
        val tvCancel: TextView = contentView.findViewById(R.id.tvCancel)
        val tvConfirm: TextView = contentView.findViewById(R.id.tvConfirm)
        val rcv: RecyclerView = contentView.findViewById(R.id.rcv)
        tvAllSelect.round(10f, R.color.colorThemeColor.getResColor())
        // the fill colour keeps its default; only the stroke is set
        tvCancel.round(22f, strokeWidth = 1f, strokeColor = R.color.colorThemeColor.getResColor())
        // Both backgrounds use a radius of 22 times the screen density, for example 22 × 3.0 = 66
        // px on a 3.0-density screen. The grey one and the theme-coloured one are handed to
        // enable, which decides how they apply to the button's states.
        tvConfirm.enable(RoundDrawable(Utils.getApplication().resources.displayMetrics.density * 22f, Color.parseColor("#FFE5E5E5")).build(),
            RoundDrawable(Utils.getApplication().resources.displayMetrics.density * 22f, R.color.colorThemeColor.getResColor()).build())
        // A count of zero disables confirm. With 0 of 12 images selected the label shows 0/12 and
        // the button cannot be pressed.
        mAdapter = PPTImgAdapter(context) { count ->
            tvConfirm.isEnabled = count > 0
            tvConfirm.text = "导入已经选择(${count}/${list.size})"
        }
        rcv.adapter = mAdapter
        rcv.layoutManager = GridLayoutManager(rcv.context, 3)
        // This runs after initView returns. It resets the label to 0/total but leaves isEnabled
        // unchanged, so confirm keeps its layout state until the adapter first reports a count.
        Handler().post {
            mAdapter.addData(list)
            mAdapter.notifyDataSetChanged()
            tvConfirm.text = "导入已经选择(${0}/${list.size})"
        }

        tvAllSelect.setOnClickListener {
            mAdapter.selectAll()
        }

        tvCancel.setOnClickListener {
            this.hide()
        }

        tvConfirm.setOnClickListener {
            // After the adapter has reported a count, this is reachable only while that count is
            // above zero, because a disabled view does not deliver clicks.
            selectPPTImgListener(mAdapter.getSelectedData())
            this.hide()
        }
    }

    override fun getResId(): Int = R.layout.dialog_ppt_img_select

    override fun getHeight(): Int = 500

    /**
     * Outside touches do not close the dialog; the cancel and confirm handlers above hide it.
     */
    override fun canceledOnTouchOutside(): Boolean = false
}
