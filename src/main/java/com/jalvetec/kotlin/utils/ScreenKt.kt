/*
 * Reads screen size and system bar sizes from the platform. Width and height come from the default
 * display's DisplayMetrics. Status bar height is read by reflection on an internal dimen class and
 * falls back to 38 if that fails. The three navigation bar functions share one detection step: the
 * framework's config_showNavigationBar boolean, which the qemu.hw.mainkeys system property
 * overrides when it is 1 or 0. A navigation bar dimension is looked up only when a bar is
 * detected.
 */
package com.jalvetec.kotlin.utils

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import com.jalvetec.framework.utils.Utils

//通过系统的Display类获取屏幕宽度。
fun getScreenWidth():Int {
    // getMetrics writes into the DisplayMetrics passed to it, so a new instance is made on every
    // call.
    val wm = Utils.getApplication().getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val metric = DisplayMetrics()
    wm.defaultDisplay.getMetrics(metric)
    return metric.widthPixels    // 屏幕宽度
}
//通过系统的Display类获取屏幕高度。
fun getScreenHeight():Int {
    val wm = Utils.getApplication().getSystemService(Context.WINDOW_SERVICE) as WindowManager;
    val metric =  DisplayMetrics();
    wm.defaultDisplay.getMetrics(metric);
    return metric.heightPixels   // 屏幕高度
}
//通过系统的内部属性dimen.xml类获取状态栏高度
const val DIMEN_RES_PATH = "com.android.internal.R\$dimen"
const val STATUS_BAR_RES_ID = "status_bar_height"

fun getStatusBarHeight():Int {
    // 38 is returned whenever the reflective lookup throws, because the catch only logs the
    // exception and leaves result unchanged.
    var result = 38
    try {
        val dimenClass = Class.forName(DIMEN_RES_PATH)
        if (dimenClass==null) {
            return 38
        }
        // The instance only serves as the receiver for reading the field. The field holds an Int
        // id, and reading it as a string and parsing it gives the id passed to
        // getDimensionPixelSize.
        val dimenInstance= dimenClass.newInstance()
        val field = dimenClass.getField(STATUS_BAR_RES_ID)
        val dimensId = field[dimenInstance].toString().toInt()
        result = Utils.resources.getDimensionPixelSize(dimensId)
    } catch (e: Exception) {
        e.printStackTrace();
    }
    return result
}

/**
 * 通过系统资源获取虚拟按键高度
 */
fun getNavigationBarHeight():Int {
    // Stays 0 when no navigation bar is detected.
    var navigationBarHeight = 0
    // 获得虚拟键是否显示
    val rid =Utils.resources.getIdentifier(
        "config_showNavigationBar", "bool", "android"
    )
    // getIdentifier returns 0 when the resource does not exist, so the bool is read only for a
    // positive id.
    var mHasNavigationBar = if(rid > 0) {Utils.resources.getBoolean(rid) } else {
        false
    }
    // 通过判断设备是否有返回键、菜单键(不是虚拟键,是手机屏幕外的按键)来确定是否有导航栏

    try {
        // SystemProperties.get is reached through reflection. If any step throws, the catch logs
        // it and the config value stands.
        val systemPropertiesClass = Class.forName("android.os.SystemProperties")
        val m = systemPropertiesClass.getMethod("get", String::class.java)
        val navBarOverride = m.invoke(systemPropertiesClass, "qemu.hw.mainkeys") as String
        // 判断是否隐藏了 底部虚拟导航  qemu.hw.mainkeys: 1代表隐藏, 0代表显示
        if ("1" == navBarOverride) {
            mHasNavigationBar = false
        } else if ("0" == navBarOverride) {
            mHasNavigationBar = true
        }
    } catch (e: Exception) {
        e.printStackTrace();
    }

    // 虚拟键存在的话获取虚拟键的高度
    // 需要先判断有没有底部虚拟导航,不然获取getDimensionPixelSize会报错
    if (mHasNavigationBar) {
        val resources = Utils.resources
        // Reads the framework navigation_bar_height dimension in pixels.
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        navigationBarHeight = resources.getDimensionPixelSize(resourceId)
    }
    return navigationBarHeight
}
/**
 * 通过系统资源获取虚拟按键宽度
 */
fun getNavigationBarWidth():Int {
    // Runs the same detection as getNavigationBarHeight; only the dimension read at the end
    // differs.
    var navigationBarWidth = 0
    // 获得虚拟键是否显示
    val rid = Utils.resources.getIdentifier(
        "config_showNavigationBar", "bool", "android"
    )
    var mHasNavigationBar = if(rid > 0) {Utils.resources.getBoolean(rid) } else {
        false
    }
    // 通过判断设备是否有返回键、菜单键(不是虚拟键,是手机屏幕外的按键)来确定是否有导航栏
    try {
        val systemPropertiesClass = Class.forName("android.os.SystemProperties")
        val m = systemPropertiesClass.getMethod("get", String::class.java)
        val navBarOverride = m.invoke(systemPropertiesClass, "qemu.hw.mainkeys") as String
        // 判断是否隐藏了 底部虚拟导航  qemu.hw.mainkeys: 1代表隐藏, 0代表显示
        if("1" == (navBarOverride)) {
            mHasNavigationBar = false
        } else if("0" == (navBarOverride)) {
            mHasNavigationBar = true
        }
    } catch (e: Exception) {
        e.printStackTrace();
    }
    // 虚拟键存在的话获取虚拟键的宽度
    // 需要先判断有没有底部虚拟导航,不然获取getDimensionPixelSize会报错
    if (mHasNavigationBar) {
        val resources =Utils.resources
        // Reads navigation_bar_width instead of the height, and only after the same detection has
        // found a bar.
        val resourceId = resources.getIdentifier("navigation_bar_width", "dimen", "android")
        navigationBarWidth =resources.getDimensionPixelSize(resourceId)
    }
    return navigationBarWidth
}

/**
 * 检查设备是否存在NavigationBar
 * */
fun checkDeviceHasNavigationBar():Boolean {
    // Repeats the detection used by the two size functions and returns the resulting flag instead
    // of a size.
    var hasNavigationBar = false
    val resources =Utils.resources
    val id = resources.getIdentifier("config_showNavigationBar", "bool", "android")
    if (id > 0) {
        hasNavigationBar = resources.getBoolean(id)
    }
    try {
        val systemPropertiesClass = Class.forName("android.os.SystemProperties")
        val m = systemPropertiesClass.getMethod("get", String::class.java)
        val navBarOverride = m.invoke(systemPropertiesClass, "qemu.hw.mainkeys") as String
        if ("1" == navBarOverride) {
            hasNavigationBar = false
        } else if("0" == (navBarOverride)) {
            hasNavigationBar = true
        }
    } catch (e: Exception) {
        e.printStackTrace();
    }
    return hasNavigationBar
}
