/*
 * Shows one toast at a time on the main thread. Each public call posts a Runnable to a main-looper
 * Handler. Each Runnable cancels the toast in the shared toast field, then builds, stores and
 * shows the new one. Text is escaped and parsed back through Html, so any markup in it shows
 * literally. showLimited drops blank text and calls rejected by tooFastChecker before going
 * through show.
 */
package com.jalvetec.framework.utils

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.Toast

object ToastUtils {
    private val tooFastChecker by lazy { TooFastChecker() }
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private fun getString(resId: Int): String {
        return ViewUtils.getString(resId)
    }

    /**
     * Null until the first toast; in this code only the posted runnables write it, on the main
     * thread.
     */
    var toast: Toast? = null

    fun showLimited(resId: Int) = showLimited(getString(resId))
    fun showLimited(str: String) {
        if (LhStringUtils.isBlank(str)) return
        if (tooFastChecker.isTooFast()) return
        show(str)
    }

    private class ShowRunnable(val str: String?) : Runnable {

        override fun run() {
            @Suppress("DEPRECATION")
            val msg = Html.fromHtml(Html.escapeHtml(str))
            toast?.cancel()
            toast = Toast.makeText(Utils.appContext, msg, Toast.LENGTH_SHORT).apply {
                setGravity(Gravity.CENTER, 0, 0)
                show()
            }
        }
    }

    fun show(resId: Int) = show(getString(resId))
    @SuppressLint("WrongConstant,deprecation")
    fun show(str: String?) {
        // A null string makes the trimmed value null, so null and whitespace-only text both return
        // without posting.
        if (str?.trim().isNullOrBlank()) return
        mainHandler.post(ShowRunnable(str))
    }

    private class ShowTopRunnable(val str: String) : Runnable {
        override fun run() {
            @Suppress("DEPRECATION")
            val msg = Html.fromHtml(Html.escapeHtml(str))
            toast?.cancel()
            toast = Toast.makeText(Utils.appContext, msg, Toast.LENGTH_SHORT).apply {
                setGravity(Gravity.TOP, 100, 100)
                show()
            }
        }
    }

    fun showTop(resId: Int) = showTop(getString(resId))
    /**
     * Posts without any blank check, unlike show.
     */
    fun showTop(str: String) {
        mainHandler.post(ShowTopRunnable(str))
    }

    private class ShowViewRunnable(val gravity: Int, val xOffset: Int, val yOffset: Int, val view: View) : Runnable {
        override fun run() {
            toast?.cancel()
            toast = Toast(Utils.appContext).apply {
                this.setGravity(gravity, xOffset, yOffset)
                this.duration = Toast.LENGTH_SHORT
                @Suppress("DEPRECATION")
                this.view = view
                show()
            }
        }
    }

    /**
     * The arguments are reordered into the runnable's gravity, x, y, view order.
     */
    fun showView(view: View, gravity: Int, x: Int, y: Int) {
        mainHandler.post(ShowViewRunnable(gravity, x, y, view))
    }

}
