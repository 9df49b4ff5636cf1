// Stand-in for SmartRefreshLayout's SmartUtil (dp/px conversion with the system density).
package com.scwang.smart.refresh.layout.util

import android.content.res.Resources

object SmartUtil {
    @JvmStatic
    fun dp2px(dpValue: Float): Int = (0.5f + dpValue * Resources.getSystem().displayMetrics.density).toInt()
}
