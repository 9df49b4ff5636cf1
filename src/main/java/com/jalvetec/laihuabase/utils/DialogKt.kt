/*
 * Builds Android dialogs from a layout id or an existing view, runs a caller callback on the
 * content and the dialog, and returns the dialog. askDialog instead applies a receiver lambda to
 * an AlertBuilder. Both dialog overloads drop the title bar before setting content and make the
 * window background transparent, so only the content's own drawing shows.
 */
package com.jalvetec.laihuabase.utils

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import com.android.laihuabase.R

/**
 * Returns the builder itself after init has run on it, so the caller decides what happens next.
 */
inline fun askDialog(ctx: Context, title: String = "", init: AlertBuilder.() -> Unit) =
    AlertBuilder(ctx, title).apply {
        init() }

/**
 * 显示dialog
 * @param context
 * @param id layout的id
 * @param width 宽
 * @param height 高
 * @param onCreate 初始化
 */
inline fun dialog(context: Context, id: Int, width: Int = ViewGroup.LayoutParams.MATCH_PARENT, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT, onCreate: (View, Dialog) -> Unit): Dialog {
    var dialog: Dialog = Dialog(context)
    var v: View = LayoutInflater.from(context).inflate(id, null)

    // Android requires window features to be requested before setContentView; reversing these two
    // calls throws at runtime.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(v, ViewGroup.LayoutParams(width, height))
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    // onCreate runs before the dialog is returned, so views inside v can be bound while the dialog
    // is still unshown.
    onCreate.invoke(v!!, dialog!!)
    return dialog
}

/**
 * 显示全屏dialog
 * @param context
 * @param view 具体view
 * @param width 宽
 * @param height 高
 * @param onCreate 初始化
 */
inline fun dialog(context: Context, view: View, width: Int = ViewGroup.LayoutParams.MATCH_PARENT, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT, onCreate: (View, Dialog) -> Unit): Dialog {
    val dialog = Dialog(context, R.style.DialogFullScreen)

    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.window?.let {
        // Hides the status bar and lets the navigation bar overlay the content.
        it.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        it.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        // 先从原父布局中移除，才能作为dialog的内容
        val parent = view.parent
        if (parent != null) {
            (parent as ViewGroup).removeView(view)
        }
        // The content is set inside the let block, so a null window leaves the dialog empty.
        dialog.setContentView(view, ViewGroup.LayoutParams(width, height))
        it.setBackgroundDrawableResource(android.R.color.transparent)
    }
    onCreate.invoke(view!!, dialog!!)
    return dialog
}
