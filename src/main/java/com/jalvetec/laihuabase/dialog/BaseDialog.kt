/*
 * Wraps an AlertDialog whose content, size, padding, gravity and animation come from overridable
 * hooks, all read once while the constructor runs. Callers then use show and hide, which skip
 * their usual work for a finishing activity. A dismiss callback can be registered at any time.
 * When hideStatusBar is true, show also makes the window immersive full screen.
 */
package com.jalvetec.laihuabase.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import com.android.laihuabase.R

abstract class BaseDialog(protected val context: Context) {
    val dialog: AlertDialog
    private val contentView: View

    private var dismissListener: (() -> Unit)? = null

    open var animStyleId = R.style.dialog_scale_anim

    /**
     * The hooks are called from this block, before any subclass property initializer runs, so
     * overrides should return constants or values derived from context.
     */
    init {
        val builder = AlertDialog.Builder(context, getStyleId())
        // initView runs before dialog is assigned, so it should work only on the inflated views.
        contentView = LayoutInflater.from(context).inflate(getResId(), null, false)
        initView(contentView)
        builder.setView(contentView)
        dialog = builder.create()
        dialog.window?.let {
            val padding = getPadding()
            it.decorView.setPadding(padding.left, padding.top, padding.right, padding.bottom)

            it.attributes?.let { attr ->
                attr.width = getDialogWidth()
                attr.height = getDialogHeight()
            }
            // animStyleId is read only here, so assigning it after construction does not change
            // the window animation.
            it.setWindowAnimations(animStyleId)
            it.setGravity(getGravity())
        }

        // Outside taps cancel the dialog only when isBackgroundDimEnabled returns true.
        dialog.setCanceledOnTouchOutside(isBackgroundDimEnabled())
        // The lambda reads dismissListener when the dialog closes, so a listener set after
        // construction still fires; a null listener means nothing runs.
        dialog.setOnDismissListener {
            dismissListener?.invoke()
        }
    }

    protected abstract fun getGravity(): Int

    protected abstract fun getStyleId(): Int

    abstract fun getResId(): Int

    abstract fun initView(contentView: View)

    open fun getDialogWidth(): Int {
        return WindowManager.LayoutParams.MATCH_PARENT
    }

    open fun getDialogHeight(): Int {
        return WindowManager.LayoutParams.WRAP_CONTENT
    }

    open fun isBackgroundDimEnabled(): Boolean {
        return true
    }

    open fun hideStatusBar(): Boolean {
        return false
    }

    open fun getPadding(): Rect {
        return Rect(0, 0, 0, 0)
    }

    fun setOnDismissListener(dismissListener: (() -> Unit)?) {
        this.dismissListener = dismissListener
    }

    fun show() {
        if(context is Activity && context.isFinishing) {
            return
        }

        // keep the window unfocusable while showing so the system bars stay hidden
        if (hideStatusBar()) {
            dialog.window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }

        dialog.show()

        // Immersive flags go on after show, and clearing FLAG_NOT_FOCUSABLE afterwards lets the
        // dialog take input again.
        if (hideStatusBar()) {
            fullScreenImmersive(dialog.window?.decorView)
            dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }
    }

    fun hide() {
        // On a finishing activity, this only dismisses a dialog that is still showing.
        if(context is Activity && context.isFinishing) {
            if (dialog.isShowing) dialog.dismiss()
            return
        }

        dialog.dismiss()
    }


    /**
     * Does nothing for a null view; sticky immersive mode lets bars that were swiped in hide again
     * on their own.
     */
    private fun fullScreenImmersive(view: View?) {
        view?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
}
