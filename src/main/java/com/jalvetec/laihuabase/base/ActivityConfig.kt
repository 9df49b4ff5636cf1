/*
 * Display switches for one activity, layered on the shared AppConfig flags.
 */
package com.jalvetec.laihuabase.base

class ActivityConfig : AppConfig() {
    var isHideNavigation = false
    var isStatusBarTransparent = false
    var isSteep = false
    var keepScreenOn = false
    var isPortraitScreenOrientation = true
    var isUseStatusBar = true
}
