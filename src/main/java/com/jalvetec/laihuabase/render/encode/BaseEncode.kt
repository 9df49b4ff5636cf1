/*
 * Contract for frame encoders that take rendered bitmaps with timestamps and then finish the
 * output.
 */
package com.jalvetec.laihuabase.render.encode

import android.graphics.Bitmap

interface BaseEncode {
    var totalFrame: Int
    fun prepare()
    fun startEncoder()
    fun calcPts(fps: Int): Long
    fun encodeFrame(bitmap: Bitmap, timeNs: Long)
    fun encodeDone()
}
