/*
 * Opens and closes the soft keyboard for a view through the input method service; both calls do
 * nothing for a null view and use the view's own context when none is passed.
 */
package com.jalvetec.framework.utils

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {

    /**
     * Focuses view and opens the soft keyboard for it.
     */
    @JvmStatic
    fun showKeyboard(context: Context?, view: View?) {
        view ?: return
        val ctx = context ?: view.context
        // Focus comes first, because the keyboard is shown only for the focused view.
        view.requestFocus()
        val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Closes the soft keyboard of view's window.
     */
    @JvmStatic
    fun hideKeyboard(context: Context?, view: View?) {
        view ?: return
        val ctx = context ?: view.context
        val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        // Flag 0 hides the keyboard however it was opened.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
