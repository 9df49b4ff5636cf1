// Stand-in for ImmersionBar: content drawn under a coloured or transparent status bar, dark or
// light status bar icons, and title bars pushed down by the status bar height.
package com.gyf.immersionbar

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

class ImmersionBar private constructor(
    private val activity: Activity,
    private val window: Window,
    private val root: View?
) {
    private var statusBarColor: Int = Color.TRANSPARENT
    private var statusBarDarkFont = false
    private var transparentNavigation = false
    private var navigationBarColor: Int? = null
    private var titleBarView: View? = null
    private var titleBarMarginTopView: View? = null

    fun transparentStatusBar(): ImmersionBar {
        statusBarColor = Color.TRANSPARENT
        return this
    }

    fun transparentNavigationBar(): ImmersionBar {
        transparentNavigation = true
        navigationBarColor = Color.TRANSPARENT
        return this
    }

    /** A colour resource. */
    fun statusBarColor(colorRes: Int): ImmersionBar {
        statusBarColor = activity.getColor(colorRes)
        return this
    }

    /** A colour string such as "#1f1f1f". */
    fun statusBarColor(color: String): ImmersionBar {
        statusBarColor = Color.parseColor(color)
        return this
    }

    fun statusBarDarkFont(isDarkFont: Boolean): ImmersionBar {
        statusBarDarkFont = isDarkFont
        return this
    }

    fun titleBar(viewId: Int): ImmersionBar = titleBar(findView(viewId))

    /** The view gets the status bar height added on top, so it sits below the status bar. */
    fun titleBar(view: View?): ImmersionBar {
        titleBarView = view
        return this
    }

    fun titleBarMarginTop(viewId: Int): ImmersionBar = titleBarMarginTop(findView(viewId))

    fun titleBarMarginTop(view: View?): ImmersionBar {
        titleBarMarginTopView = view
        return this
    }

    private fun findView(viewId: Int): View? = root?.findViewById(viewId) ?: activity.findViewById(viewId)

    fun init() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        var flags = window.decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        flags = if (statusBarDarkFont) {
            flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
        if (transparentNavigation) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        }
        window.decorView.systemUiVisibility = flags
        window.statusBarColor = statusBarColor
        navigationBarColor?.let { window.navigationBarColor = it }
        if (Build.VERSION.SDK_INT >= 29) window.isStatusBarContrastEnforced = false

        val statusBarHeight = getStatusBarHeight(activity)
        titleBarView?.let { applyTitleBar(it, statusBarHeight) }
        titleBarMarginTopView?.let { applyMarginTop(it, statusBarHeight) }
    }

    private fun applyTitleBar(view: View, statusBarHeight: Int) {
        // Done once per view, however often init() runs.
        if (view.getTag(TAG_TITLE_BAR) == true) return
        view.setTag(TAG_TITLE_BAR, true)
        val lp = view.layoutParams
        // A title bar sized with wrap_content or match_parent keeps that size rule here and only
        // gains top padding. ImmersionBar instead waits for layout, then sets the height to the
        // measured height plus the status bar height.
        if (lp != null && lp.height > 0) {
            lp.height += statusBarHeight
            view.layoutParams = lp
        }
        view.setPadding(view.paddingLeft, view.paddingTop + statusBarHeight, view.paddingRight, view.paddingBottom)
    }

    private fun applyMarginTop(view: View, statusBarHeight: Int) {
        if (view.getTag(TAG_MARGIN_TOP) == true) return
        val lp = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        view.setTag(TAG_MARGIN_TOP, true)
        lp.topMargin += statusBarHeight
        view.layoutParams = lp
    }

    companion object {
        // View tag keys must look like resource ids; 0x7e is a package byte aapt never gives the app.
        private val TAG_TITLE_BAR = ("immersion_title_bar".hashCode() and 0x00ffffff) or 0x7e000000
        private val TAG_MARGIN_TOP = ("immersion_margin_top".hashCode() and 0x00ffffff) or 0x7e000000

        @JvmStatic
        fun with(activity: Activity): ImmersionBar = ImmersionBar(activity, activity.window, null)

        @JvmStatic
        fun with(fragment: Fragment): ImmersionBar {
            val activity = fragment.requireActivity()
            return ImmersionBar(activity, activity.window, fragment.view)
        }

        /** A dialog fragment's bar settings go to its dialog's window. */
        @JvmStatic
        fun with(dialogFragment: DialogFragment): ImmersionBar {
            val activity = dialogFragment.requireActivity()
            val window = dialogFragment.dialog?.window ?: activity.window
            return ImmersionBar(activity, window, dialogFragment.view)
        }

        @JvmStatic
        fun getStatusBarHeight(activity: Activity): Int = getStatusBarHeight(activity as Context)

        @JvmStatic
        fun getStatusBarHeight(fragment: Fragment): Int = getStatusBarHeight(fragment.requireContext())

        @JvmStatic
        fun getStatusBarHeight(context: Context): Int {
            val res = context.resources
            val id = res.getIdentifier("status_bar_height", "dimen", "android")
            return if (id > 0) res.getDimensionPixelSize(id) else 0
        }
    }
}
