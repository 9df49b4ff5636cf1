package com.jalvetec.laihuabase.render.gif.gifencoder

import java.util.concurrent.TimeUnit

/** Settings of one GIF frame: its delay (GIF keeps hundredths of a second) and position. */
class ImageOptions {
    var left = 0
        private set
    var top = 0
        private set
    /** Delay in hundredths of a second. */
    var delayCentiseconds = 0
        private set

    fun setDelay(duration: Long, unit: TimeUnit): ImageOptions {
        delayCentiseconds = (unit.toMillis(duration) / 10).toInt().coerceIn(0, 0xFFFF)
        return this
    }

    fun setLeft(left: Int): ImageOptions {
        this.left = left
        return this
    }

    fun setTop(top: Int): ImageOptions {
        this.top = top
        return this
    }
}
