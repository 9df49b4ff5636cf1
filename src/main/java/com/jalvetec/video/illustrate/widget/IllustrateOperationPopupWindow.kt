/*
 * Shows a small popup of actions for one item in a list: move left, move right, copy and delete.
 * The constructor uses the item's position, the last index and the copy flag to choose which
 * buttons and dividers are visible and how wide the popup is. Any tap on a button passes one of
 * the IllustrateAdapter action constants to operationListener and closes the popup. setOffsetType
 * can be called after construction to line the indicator arrow up under the middle, the right-move
 * button or the delete button.
 */
package com.jalvetec.video.illustrate.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalvetec.framework.utils.Utils
import com.jalvetec.laihuabase.pop.BasePopupWindows
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.adapter.IllustrateAdapter
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import kotlin.math.roundToInt

class IllustrateOperationPopupWindow(
    val context: Context,
    val position: Int,
    private val lastIndex: Int,
    private val showCopy: Boolean,
    private val operationListener: ((Int) -> Unit)
) : BasePopupWindows(context), View.OnClickListener {

    /**
     * These values pick the view that the indicator arrow centers under in setOffsetType.
     */
    companion object {
        const val OFFSET_TYPE_MIDDLE = 1
        const val OFFSET_TYPE_LEFT = 2
        const val OFFSET_TYPE_RIGHT = 3
    }

    private val ivPopupIndicator: ImageView

    /**
     * Each visible button adds 45 dp: the first or last item hides one move button, and copy adds
     * one more. For example, a middle item with copy is 300 dp, which is 900 px at density 3.
     */
    private fun getPopupWidth(firstOrLast: Boolean): Int {
        val dp: Int = if(firstOrLast){
            if(showCopy) 255 else 210
        }else{
            if(showCopy) 300 else 255
        }
        return (dp.toFloat() * Utils.getApplication().resources.displayMetrics.density).roundToInt()
    }

    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_illustrate_operation, null)
        // The check position >= lastIndex also treats any position past the last index as the last
        // item.
        width = getPopupWidth(position == 0 || position >= lastIndex)
        height = (54f * Utils.getApplication().resources.displayMetrics.density).roundToInt()

        val tvLeftMove = contentView.findViewById<TextView>(R.id.tvLeftMove)
        val tvRightMove = contentView.findViewById<TextView>(R.id.tvRightMove)
        val tvCopy = contentView.findViewById<TextView>(R.id.tvCopy)
        val deadline = contentView.findViewById<View>(R.id.vDeadline)
        val deadlineCopy = contentView.findViewById<View>(R.id.vDeadlineCopy)
        ivPopupIndicator = contentView.findViewById(R.id.ivPopupIndicator)

        tvLeftMove.setOnClickListener(this)
        tvRightMove.setOnClickListener(this)
        tvCopy.setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.tvDelete).setOnClickListener(this)

        tvLeftMove.visibility = if(position == 0) View.GONE else View.VISIBLE
        tvRightMove.visibility = if (position >= lastIndex) View.GONE else View.VISIBLE
        // The divider between the two move buttons shows only when both of them are visible.
        deadline.visibility = if(position == 0 || position >= lastIndex) View.GONE else View.VISIBLE

        tvCopy.visibility = if(showCopy) View.VISIBLE else View.GONE
        deadlineCopy.visibility = if(showCopy) View.VISIBLE else View.GONE
    }

    /**
     * The arrow always sits below contentLayout. Its left and right edges are both tied to one
     * view so it centers on that view. Any value other than the three constants keeps the previous
     * left and right anchors.
     */
    fun setOffsetType(offsetType: Int = OFFSET_TYPE_MIDDLE) {
        val params = ivPopupIndicator.layoutParams as ConstraintLayout.LayoutParams
        params.topToBottom = R.id.contentLayout
        when (offsetType) {
            OFFSET_TYPE_MIDDLE -> {
                params.leftToLeft = R.id.contentLayout
                params.rightToRight = R.id.contentLayout
            }
            OFFSET_TYPE_LEFT -> {
                params.leftToLeft = R.id.tvRightMove
                params.rightToRight = R.id.tvRightMove
            }
            OFFSET_TYPE_RIGHT -> {
                params.leftToLeft = R.id.tvDelete
                params.rightToRight = R.id.tvDelete
            }
        }
    }

    /**
     * Any click closes the popup, even on a view whose id matches none of the cases, and it is
     * tracked after the listener has run.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvLeftMove -> operationListener.invoke(IllustrateAdapter.LEFT_MOVE)
            R.id.tvRightMove -> operationListener.invoke(IllustrateAdapter.RIGHT_MOVE)
            R.id.tvCopy -> operationListener.invoke(IllustrateAdapter.COPY)
            R.id.tvDelete -> operationListener.invoke(IllustrateAdapter.DELETE)
        }
        dismiss()
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

}
