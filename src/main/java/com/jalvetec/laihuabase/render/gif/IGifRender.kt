/*
 * Contract for a frame-by-frame GIF renderer, which TestRunnable drives through setUp, render for
 * each index below getFrameCount, then release.
 */
package com.jalvetec.laihuabase.render.gif

import com.jalvetec.gifEncoder.GifEncodeException
import java.io.IOException

interface IGifRender {


    @Throws(GifEncodeException::class, IOException::class)
    fun render(frameIndex: Int)

    @Throws(IOException::class)
    fun setUp()

    @Throws(IOException::class)
    fun release()

    fun getFrameCount(): Int

    fun getDuration(): Int

    @Throws(IOException::class)
    fun renderStop()

}
