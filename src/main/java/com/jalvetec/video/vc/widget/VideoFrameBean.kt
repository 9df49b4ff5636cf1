/*
 * Holds one timeline frame: its thumbnail, its timestamp, and whether and where a cut marker sits.
 */
package com.jalvetec.video.vc.widget

import android.graphics.Bitmap

data class VideoFrameBean(
        val bitmap: Bitmap?,
        var timestamp: Long = 0,
        var isCut: Boolean = false,
        var cutPosition: Float = 0F
)
