package com.jalvetec.laihuabase.rxbus2.event

import android.os.Bundle

/**
 * Render progress sent by RenderingService: progress in percent; the last event has isFinish true
 * and a bundle with the result (renderRes, title, videoFilePath ...).
 */
class RenderUpdateEvent(
        var progress: Int,
        var type: Int,
        var isFinish: Boolean
) {
    var bundle: Bundle? = null
}
