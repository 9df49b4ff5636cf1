package com.jalvetec.kotlin.view

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View

/**
 * VISIBLE when visible, else GONE.
 */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * setVisible(view, visible): the same as view.setVisible(visible); a null view is left alone.
 */
@JvmName("setViewVisible")
fun setVisible(view: View?, visible: Boolean) {
    view?.setVisible(visible)
}

/**
 * VISIBLE when visible, else INVISIBLE (keeps its space).
 */
fun View.setVisibleOrInvisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

/**
 * Background disabledDrawable while the view is disabled, enabledDrawable while enabled.
 */
fun View.enable(disabledDrawable: Drawable, enabledDrawable: Drawable) {
    background = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_enabled), enabledDrawable)
        addState(intArrayOf(), disabledDrawable)
    }
}

/**
 * Background: a rect filled with fillColor whose corners are rounded by pixel radii.
 * cornerRadii rounds every corner not given on its own; each corner has two names
 * (topLeftRadius / topLeftCorner / leftTop, ...), the first one given wins.
 */
fun View.roundRect(
    fillColor: Int,
    cornerRadii: Number = 0,
    topLeftRadius: Number? = null,
    topRightRadius: Number? = null,
    bottomRightRadius: Number? = null,
    bottomLeftRadius: Number? = null,
    topLeftCorner: Number? = null,
    topRightCorner: Number? = null,
    bottomRightCorner: Number? = null,
    bottomLeftCorner: Number? = null,
    leftTop: Number? = null,
    rightTop: Number? = null,
    rightBottom: Number? = null,
    leftBottom: Number? = null
) {
    val all = cornerRadii.toFloat()
    val tl = (topLeftRadius ?: topLeftCorner ?: leftTop)?.toFloat() ?: all
    val tr = (topRightRadius ?: topRightCorner ?: rightTop)?.toFloat() ?: all
    val br = (bottomRightRadius ?: bottomRightCorner ?: rightBottom)?.toFloat() ?: all
    val bl = (bottomLeftRadius ?: bottomLeftCorner ?: leftBottom)?.toFloat() ?: all
    background = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(fillColor)
        this.cornerRadii = floatArrayOf(tl, tl, tr, tr, br, br, bl, bl)
    }
}
