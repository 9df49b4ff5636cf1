/*
 * Runs one full GIF re-encode on whatever thread executes it, rendering every frame index in order
 * between setUp and release.
 */
package com.jalvetec.laihuabase.render.gif

import android.content.Context

class TestRunnable(val ctx: Context) : Runnable {
    override fun run() {
        val render = TestGifRender(ctx)
        render.setUp()
        val frameCount = render.getFrameCount()
        for (i in 0 until frameCount) {
            render.render(i)
        }
        render.release()
    }
}
