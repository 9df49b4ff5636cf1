/*
 * Builds a popup with a transparent background that can be dismissed by touching outside it, and
 * that runs caller-supplied callbacks after it is shown or dismissed. The init block first decides
 * whether a navigation bar is present. It then reads the bar's height and makes the popup
 * focusable only when that height is positive. setListener replaces the two callbacks, which start
 * as no-ops. Only showAtLocation and dismiss invoke them, each after the superclass call.
 */
package com.jalvetec.laihuabase.pop

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.PopupWindow
import com.jalvetec.framework.utils.Utils

abstract class BasePopupWindows(context: Context) : PopupWindow(context) {

    /**
     * Runs after each showAtLocation call. It stays a no-op until setListener is called.
     */
    private var show: () -> Unit
    private var miss: () -> Unit

    init {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        isClippingEnabled = true
        // 是否有返回键（虚拟导航栏），true为有返回键，false为没有
        val resources = Utils.getResources()
        val ID = resources.getIdentifier("config_showNavigationBar", "bool",
                "android")
        // The platform bool resource gives the starting answer. An identifier of 0 means the
        // resource was not found, and that counts as no bar.
        var back = ID > 0 && resources.getBoolean(ID)
        try {
            val c = Class
                    .forName("android.os.SystemProperties")
            val m = c.getMethod("get", String::class.java)
            // Any reflection failure is caught below, which keeps the resource answer. A value of
            // "1" means no bar, "0" means a bar, and any other value changes nothing.
            val HasKeyBoard = m.invoke(c, "qemu.hw.mainkeys") as String
            if ("1" == HasKeyBoard) {
                back = false
            } else if ("0" == HasKeyBoard) {
                back = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // 导航栏高度，没有返回键时为0
        val backKeyHeight = if (!back) {
            0
        } else {
            val res = Utils.getResources()
            res.getDimensionPixelSize(
                    res.getIdentifier("navigation_bar_height",
                            "dimen", "android"))
        }
        // With no bar the height is 0, so the popup does not take focus.
        isFocusable = backKeyHeight > 0
        isOutsideTouchable = true
        show = {}
        miss = {}
    }

    fun setListener(show: () -> Unit, dismiss: () -> Unit) {
        this.show = show
        this.miss = dismiss
    }

    override fun showAtLocation(parent: View?, gravity: Int, x: Int, y: Int) {
        super.showAtLocation(parent, gravity, x, y)
        show()
    }

    override fun dismiss() {
        super.dismiss()
        miss()
    }
}
