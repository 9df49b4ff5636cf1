package com.jalvetec.framework.utils.function

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.jalvetec.framework.utils.Utils

/**
 * Rounds the view's corners by radius dp: its outline is clipped to a round rect (so images
 * and the existing background are rounded too). When a fill colour or a border is given, the
 * background becomes a round rect of that fill (the old plain colour when none is given) with a
 * border of borderWidth dp.
 * strokeWidth/strokeColor, solidColor and loadColor are other names callers use for the border
 * width, the fill colour and the border colour.
 */
fun View.round(
    radius: Float,
    color: Int? = null,
    borderWidth: Float = 0f,
    borderColor: Int = Color.TRANSPARENT,
    strokeWidth: Float = borderWidth,
    strokeColor: Int = borderColor,
    solidColor: Int? = color,
    loadColor: Int = strokeColor
) {
    val density = resources.displayMetrics.density
    val radiusPx = radius * density
    if (solidColor != null || strokeWidth > 0f) {
        val fill = solidColor ?: (background as? ColorDrawable)?.color ?: Color.TRANSPARENT
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radiusPx
            setColor(fill)
            if (strokeWidth > 0f) {
                setStroke(Math.max(1, (strokeWidth * density + 0.5f).toInt()), loadColor)
            }
        }
    }
    clipRoundOutline(radiusPx)
}

/**
 * round(view, radius, color): the same as view.round(radius, color).
 */
fun round(view: View, radius: Float, color: Int? = null) {
    view.round(radius, color)
}

internal fun View.clipRoundOutline(radiusPx: Float) {
    if (radiusPx <= 0f) {
        outlineProvider = ViewOutlineProvider.BACKGROUND
        clipToOutline = false
        return
    }
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setRoundRect(0, 0, view.width, view.height, radiusPx)
        }
    }
    clipToOutline = true
}

/**
 * Click listener that hands over the clicked view.
 */
fun View.click(action: (View) -> Unit) {
    setOnClickListener { action(it) }
}

/**
 * Shows normalRes, or selectedRes while the image is selected.
 */
fun ImageView.select(@DrawableRes normalRes: Int, @DrawableRes selectedRes: Int) {
    val states = StateListDrawable()
    getResDrawable(selectedRes)?.let { states.addState(intArrayOf(android.R.attr.state_selected), it) }
    getResDrawable(normalRes)?.let { states.addState(intArrayOf(), it) }
    setImageDrawable(states)
}

/**
 * select(normalRes, selectedRes), and each click flips the selected state and passes the new
 * state to action.
 */
fun ImageView.clickSelect(@DrawableRes normalRes: Int, @DrawableRes selectedRes: Int, action: (Boolean) -> Unit) {
    select(normalRes, selectedRes)
    setOnClickListener {
        isSelected = !isSelected
        action(isSelected)
    }
}

/**
 * Text colour normalColor, pressedColor while pressed.
 */
fun TextView.pressTextColor(normalColor: Int, pressedColor: Int) {
    setTextColor(
        ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf()),
            intArrayOf(pressedColor, normalColor)
        )
    )
}

fun EditText.clearContent() {
    setText("")
}

fun View.hideSoftKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
    imm.hideSoftInputFromWindow(windowToken, 0)
    clearFocus()
}

fun View.showSoftKeyboard() {
    isFocusable = true
    isFocusableInTouchMode = true
    requestFocus()
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
    imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

/**
 * Sets the view's width to ratio of the screen width.
 */
fun View.computeWidthWithScreenW(ratio: Float) {
    val width = (Utils.getResources().displayMetrics.widthPixels * ratio).toInt()
    val lp = layoutParams ?: ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    lp.width = width
    layoutParams = lp
}

/**
 * Whether children are clipped to the group's bounds and padding.
 */
fun ViewGroup.clipChild(clip: Boolean) {
    clipChildren = clip
    clipToPadding = clip
}

/**
 * A round rect of the given colour, radius in pixels.
 */
class RoundDrawable(private val radius: Float, private val color: Int) {
    private var strokeWidth = 0
    private var strokeColor = Color.TRANSPARENT

    fun stroke(width: Int, color: Int): RoundDrawable {
        strokeWidth = width
        strokeColor = color
        return this
    }

    fun build(): Drawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = radius
        setColor(color)
        if (strokeWidth > 0) setStroke(strokeWidth, strokeColor)
    }
}
