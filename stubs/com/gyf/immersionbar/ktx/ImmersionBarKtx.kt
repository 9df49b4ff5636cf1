// Stand-in for ImmersionBar's Kotlin extensions: hiding the status bar.
package com.gyf.immersionbar.ktx

import android.app.Activity
import android.view.View
import android.view.Window
import android.view.WindowManager

fun Activity.hideStatusBar() {
    hideStatusBar(window)
}

private fun hideStatusBar(window: Window) {
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
        View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
}
