/*
 * An overlay that shows one sprite in a CreativeElementView under a given matrix while its
 * replacement is chosen. updateSprite adds the element and shows the overlay. A tap on the mask
 * closes it through dismiss, which then calls the one stored no-argument callback.
 */
package com.jalvetec.laihuabase.creative.editor

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.laihuabase.R
import com.jalvetec.laihuabase.creative.widget.CreativeElementView
import com.jalvetec.laihuabase.model.Sprite
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

/**
 * 替换动画的蒙版
 */
class ReplaceMaskView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    var onDismissListener: (() -> Unit)? = null
    var elementElementView: CreativeElementView
    var maskView: View

    init {
        elementElementView = LayoutInflater.from(context).inflate(R.layout.popup_material_replace_layout, this, true)
            .findViewById(R.id.elementElementView)
        maskView = findViewById<View>(R.id.ff_mask)!!
        maskView.setOnClickListener {
            dismiss()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        // The element view stays enabled but is not clickable, so the overlay shows the element
        // without taking clicks on it.
        elementElementView.setEnabled(true)
        elementElementView.isClickable = false
    }

    /**
     * 更新当前在舞台上编辑的元素
     */
    fun updateSprite(sprite: Sprite, matrix: Matrix) {
        elementElementView.addElement(sprite, matrix)
        show()
    }

    fun addDissmissListener(listener: (() -> Unit)?) {
        onDismissListener = listener
    }

    /**
     * Hides before calling back, so a callback that checks isShow() sees false.
     */
    fun dismiss() {
        visibility = View.GONE
        onDismissListener?.invoke()
    }

    fun show() {
        visibility = View.VISIBLE
    }

    fun isShow(): Boolean {
        return visibility == View.VISIBLE
    }

    /**
     * Also redraws the child element view, so invalidating the overlay refreshes the element.
     */
    override fun invalidate() {
        super.invalidate()
        elementElementView.invalidate()
    }

}
