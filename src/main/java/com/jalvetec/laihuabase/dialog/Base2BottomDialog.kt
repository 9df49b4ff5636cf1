/*
 * Builds a full-width dialog anchored to the bottom of the screen. The constructor inflates the
 * subclass layout, sets it as content, passes it to initView, and then sizes and styles the
 * window. Every abstract or open hook runs during construction. Overrides must therefore not rely
 * on subclass properties, which are not yet initialized at that point.
 */
package com.jalvetec.laihuabase.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.android.laihuabase.R
import com.jalvetec.framework.utils.Utils
import kotlin.math.roundToInt

abstract class Base2BottomDialog(context: Context) : Dialog(context, R.style.my_dialog_style) {

    init {
        val view = LayoutInflater.from(context).inflate(getResId(), null)
        setContentView(view)
        initView(view)
        setLayout()
    }

    open fun getPadding(): Rect {
        return Rect(0, 0, 0, 0)
    }

    private fun setLayout() {
        val window = window
        if (window != null) {
            val padding = getPadding()
            window.decorView.setPadding(padding.left, padding.top, padding.right, padding.bottom)

            val attr = window.attributes
            attr.width = WindowManager.LayoutParams.MATCH_PARENT
            // positive heights are given in dp and converted to px
            var wHeight = getHeight()
            // Zero and negative values skip conversion, so MATCH_PARENT (-1) and WRAP_CONTENT (-2)
            // pass through unchanged.
            if (wHeight > 0) {
                var density = Utils.getApplication().resources.displayMetrics.density
                // At density 2.75, a height of 300 becomes 825 px.
                wHeight = (density * wHeight).roundToInt()
            }
            attr.height = wHeight
            window.attributes = attr
            window.setGravity(Gravity.BOTTOM)
            window.setWindowAnimations(R.style.Animation_Bottom_dialog)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        }

        // Applied even when the dialog has no window.
        setCanceledOnTouchOutside(canceledOnTouchOutside())
    }

    open fun canceledOnTouchOutside(): Boolean {
        return true
    }

    abstract fun getResId(): Int
    abstract fun getHeight(): Int
    abstract fun initView(contentView: View)
}
