/*
 * A bottom popup for typing a comment that hands the trimmed text to the callback when the
 * keyboard's send action fires. The init block builds the window, caps nothing but warns past 100
 * characters, and wires the send handler. Callers show the popup and then call popupSoftInput to
 * raise the keyboard. Dismissing the window in any way also hides the keyboard through the dismiss
 * listener.
 */
package com.jalvetec.video.find.comment

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.PopupWindow

import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.video.R

class EditCommentPopupWindow(val context: Context, val callback:(String)->Unit = {}) : PopupWindow(context) {

    var et:EditText
    var im:InputMethodManager
    init {
        val inflate = LayoutInflater.from(context).inflate(R.layout.popup_edit_comment, null, false)
        et = inflate.findViewById(R.id.et)
        contentView = inflate
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // A non-null background is set so the outside-touch and focus settings below can dismiss
        // the window when the user taps outside it.
        setBackgroundDrawable(ColorDrawable())
        isFocusable = true
        isOutsideTouchable = true
        isTouchable = true
        //设置弹出窗体需要软键盘
        inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        animationStyle = R.style.bottom_enter
        setOnDismissListener {
            dismissSoftInput()
        }

        // The input method manager comes from the application context and serves both keyboard
        // helpers below.
        im = context.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        et.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The toast shows again on each edit while the text is over 100 characters, and
                // the text itself is left as typed.
                if (et.editableText.length > 100){
                    ToastUtils.show("已超过最大字数限制")
                }
            }
        })
        // Only the send action is handled; blank or whitespace-only input is dropped, and the
        // window still closes.
        et.setOnEditorActionListener { _, i, _ ->
            when(i){
                EditorInfo.IME_ACTION_SEND -> {
                    val destStr = et.editableText.toString()
                    val str = destStr.trim()
                    if (str.isNotEmpty()){
                        callback(str)
                    }
                    dismissSoftInput()
                    dismiss()
                    // The field is cleared after dismissal so the next opening starts empty.
                    et.editableText.clear()
                }
            }
            // Returning false reports the action as not consumed, so the editor's default handling
            // still runs.
            false
        }
    }

    fun popupSoftInput() {
        // The 150 ms delay gives the popup's window time to attach before the keyboard is
        // requested, so call this after showing the popup.
        Handler().postDelayed({ im.showSoftInput(et,0) },150)
    }

    private fun dismissSoftInput() {
        // The token is read now and used 150 ms later, when the hide request runs.
        val token = et.windowToken
        Handler().postDelayed({ im.hideSoftInputFromWindow(token,0) },150)
    }
}
