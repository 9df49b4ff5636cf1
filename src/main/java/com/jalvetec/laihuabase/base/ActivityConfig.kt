package com.jalvetec.laihuabase.base

/**
 * Subclasses set these in initActivityConfig; BaseActivity reads them only from onCreate onward.
 */
class ActivityConfig : AppConfig() {
    var isHideNavigation = false
    var isStatusBarTransparent = false
    var isSteep = false
    var keepScreenOn = false
    var isPortraitScreenOrientation = true
    var isUseStatusBar = true

    @JvmName("putHideNavigation")
    fun setHideNavigation(value: Boolean) { isHideNavigation = value }

    @JvmName("putStatusBarTransparent")
    fun setStatusBarTransparent(value: Boolean) { isStatusBarTransparent = value }

    @JvmName("putSteep")
    fun setSteep(value: Boolean) { isSteep = value }

    @JvmName("putKeepScreenOn")
    fun setKeepScreenOn(value: Boolean) { keepScreenOn = value }

    @JvmName("putPortraitScreenOrientation")
    fun setPortraitScreenOrientation(value: Boolean) { isPortraitScreenOrientation = value }

    @JvmName("putUseStatusBar")
    fun setUseStatusBar(value: Boolean) { isUseStatusBar = value }
}
