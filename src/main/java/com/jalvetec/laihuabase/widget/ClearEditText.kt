/*
 * An edit text that shows a clear icon at its end while it holds text and hides the icon when
 * empty. The icon resource and size come from the ClearEditText styled attributes. parseAttr must
 * fill those fields before initDrawable builds the drawable, and each constructor keeps that
 * order. initDrawable also installs a TextWatcher that toggles the icon and forwards every
 * callback to the optional watcher.
 */
package com.jalvetec.laihuabase.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText

import com.android.laihuabase.R
import com.jalvetec.xlog.JalvetecLogger

class ClearEditText : AppCompatEditText {

    /**
     * -1 means no icon; it stays so for the context-only constructor, which reads no attributes.
     */
    private var clearDrawableRes = -1
    private var clearDrawableWidth = -1f

    private var watcher: TextWatcher? = null
    private var clearDrawable: Drawable? = null


    constructor(context: Context) : super(context) {
        initDrawable()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        parseAttr(context, attrs)
        initDrawable()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        parseAttr(context, attrs)
        initDrawable()
    }

    fun initDrawable() {
        if (clearDrawableRes != -1) {
            clearDrawable = resources.getDrawable(clearDrawableRes)
            // setCompoundDrawables draws with the drawable's own bounds, so they are set here as a
            // paddingTop inset on each side of a clearDrawableWidth square; for example, width 48
            // and paddingTop 8 give 8 to 40, a 32 px icon.
            clearDrawable?.setBounds(paddingTop, paddingTop, clearDrawableWidth.toInt() - paddingTop, clearDrawableWidth.toInt() - paddingTop)
        }
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                watcher?.afterTextChanged(s)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                watcher?.beforeTextChanged(s, start, count, after)
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Empty or null text removes every compound drawable, so the end icon is present
                // only while there is text.
                if (TextUtils.isEmpty(s)) {
                    setCompoundDrawables(null, null, null, null)
                } else {
                    setCompoundDrawables(null, null, clearDrawable, null)
                }
                watcher?.onTextChanged(s, start, before, count)
            }
        })
    }

    fun parseAttr(context: Context, attrs: AttributeSet?) {
        attrs?.let {
            // The lookup uses no default style; a missing resource falls back to -1 and a missing
            // width to 0.
            val typedArray = context.theme.obtainStyledAttributes(it, R.styleable.ClearEditText, 0, 0)
            clearDrawableRes = typedArray.getResourceId(R.styleable.ClearEditText_clear_drawable_res, -1)
            clearDrawableWidth = typedArray.getDimension(R.styleable.ClearEditText_clear_drawable_width, 0f)
            typedArray.recycle()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        JalvetecLogger.d("width = $w  height = $h")
    }
}
