package com.jalvetec.imgselector.tools

import android.content.Context
import android.util.TypedValue

object AttrsUtils {
    /** Colour the context's theme gives the attribute, 0 when the theme doesn't set it. */
    @JvmStatic
    fun getTypeValueColor(context: Context, attr: Int): Int {
        val value = TypedValue()
        if (!context.theme.resolveAttribute(attr, value, true)) return 0
        return if (value.resourceId != 0 && value.type !in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT) {
            context.resources.getColor(value.resourceId, context.theme)
        } else {
            value.data
        }
    }
}
