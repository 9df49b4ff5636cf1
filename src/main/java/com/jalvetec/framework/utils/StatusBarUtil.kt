/*
 * Styles an activity's status bar. It can set a solid darkened colour or a transparent bar with
 * the content laid out beneath it, and it can switch between dark and light icons through the
 * standard flag or, by reflection, through MIUI and Flyme window extras. Both colour setters clear
 * the translucent flag and let the window draw bar backgrounds before setting the colour. A weak
 * map remembers which views were already pushed down, so that repeated calls do not add the offset
 * twice.
 */
package com.jalvetec.framework.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.Window
import android.view.WindowManager
import java.util.WeakHashMap

object StatusBarUtil {

    /**
     * Status bar of colour color, darkened by statusBarAlpha (0 keeps the colour, 255 is black).
     */
    @JvmStatic
    fun setColor(activity: Activity, color: Int, statusBarAlpha: Int) {
        val window = activity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        @Suppress("DEPRECATION")
        window.statusBarColor = calculateStatusColor(color, statusBarAlpha)
    }

    /**
     * Scales each RGB channel by 1 - alpha / 255, rounds it and returns the colour fully opaque,
     * so the alpha of color is dropped.
     */
    private fun calculateStatusColor(color: Int, alpha: Int): Int {
        // Zero or negative alpha returns color untouched, with its own alpha channel kept.
        if (alpha <= 0) return color
        // Alpha above 255 is held at 255; e.g. alpha 51 gives a = 0.8, so a channel of 255 becomes
        // (204 + 0.5).toInt() = 204.
        val a = 1 - alpha.coerceAtMost(255) / 255f
        val red = ((color shr 16 and 0xff) * a + 0.5).toInt()
        val green = ((color shr 8 and 0xff) * a + 0.5).toInt()
        val blue = ((color and 0xff) * a + 0.5).toInt()
        return Color.argb(255, red, green, blue)
    }

    /**
     * Transparent status bar with the content drawn below it (for a picture header). The
     * needOffsetView, when given, is moved down by the status bar height.
     */
    @JvmStatic
    fun setTransparentForImageViewInFragment(activity: Activity, needOffsetView: View?) {
        val window = activity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        @Suppress("DEPRECATION")
        window.statusBarColor = Color.TRANSPARENT
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        needOffsetView?.let {
            val tag = offsetViews[it]
            // A view already offset ends the call here, so its top margin never grows twice.
            if (tag == true) return
            // Only views with margin layout params are moved; others are left alone and not
            // recorded.
            val lp = it.layoutParams as? android.view.ViewGroup.MarginLayoutParams ?: return
            lp.topMargin += getStatusBarHeight(activity)
            it.layoutParams = lp
            offsetViews[it] = true
        }
    }

    /**
     * Weak keys let offset views be collected once nothing else holds them; every call shares this
     * one map.
     */
    private val offsetViews = WeakHashMap<View, Boolean>()

    /**
     * Dark (true) or light status bar icons.
     */
    @JvmStatic
    @JvmOverloads
    fun setStatusBarDarkModeOfVersionM(activity: Activity, dark: Boolean = true) {
        val decor = activity.window.decorView
        @Suppress("DEPRECATION")
        val flags = decor.systemUiVisibility
        @Suppress("DEPRECATION")
        decor.systemUiVisibility = if (dark) {
            // The light status bar flag gives dark icons; clearing it with and-inv keeps every
            // other flag.
            flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }

    /**
     * Dark status bar icons on MIUI through its window flag; false where the system has none.
     */
    @JvmStatic
    fun MiuiSetStatusBarDarkMode(darkmode: Boolean, activity: Activity): Boolean {
        return try {
            // On systems without these MIUI classes or methods, the lookup throws and the catch
            // returns false.
            val layoutParams = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
            val field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE")
            val darkModeFlag = field.getInt(layoutParams)
            val extraFlagField = activity.window.javaClass.getMethod(
                "setExtraFlags", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType
            )
            // The second argument is the mask, so passing 0 as the value clears only the dark mode
            // bit.
            extraFlagField.invoke(activity.window, if (darkmode) darkModeFlag else 0, darkModeFlag)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Dark status bar icons on Flyme through its window attribute; false where it has none.
     */
    @JvmStatic
    fun FlymeSetStatusBarLightMode(window: Window?, dark: Boolean): Boolean {
        window ?: return false
        return try {
            val lp = window.attributes
            val darkFlag = WindowManager.LayoutParams::class.java.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
            val meizuFlags = WindowManager.LayoutParams::class.java.getDeclaredField("meizuFlags")
            darkFlag.isAccessible = true
            meizuFlags.isAccessible = true
            val bit = darkFlag.getInt(null)
            var value = meizuFlags.getInt(lp)
            // Sets or clears just the dark icon bit and keeps the other Meizu flags.
            value = if (dark) value or bit else value and bit.inv()
            meizuFlags.setInt(lp, value)
            // Assigning the attributes back makes the window apply the changed flags.
            window.attributes = lp
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The system's status bar height in pixels, 0 when it defines none.
     */
    @JvmStatic
    fun getStatusBarHeight(context: Context): Int {
        // The height is looked up by name in the framework's resources; id 0 means the resource is
        // not defined.
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
