/*
 * Encodes three small frames with GifEncoder into memory and reads them back with GifInfoHandle.
 * It checks size, frame count, per-frame delay, total duration and loop count, then pixels after
 * seeking by time and by frame index. The frames differ only in one green pixel, so a wrong frame
 * or a badly composed one shows up as a single mismatching pixel.
 */
package com.jalvetec.gifDrawable

import android.graphics.Bitmap
import com.jalvetec.laihuabase.render.gif.gifencoder.GifEncoder
import com.jalvetec.laihuabase.render.gif.gifencoder.ImageOptions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GifRoundTripTest {

    /**
     * Opaque ARGB ints, compared directly with what Bitmap.getPixel returns.
     */
    private val red = 0xffff0000.toInt()
    private val blue = 0xff0000ff.toInt()
    private val green = 0xff00ff00.toInt()

    /** Frame i: left half red, right half blue, plus a green pixel at (i, i). */
    private fun frame(i: Int, w: Int, h: Int) = IntArray(w * h) { p ->
        val x = p % w
        val y = p / w
        // The green test comes first, so the pixel at (i, i) is green in frame i only.
        if (x == i && y == i) green else if (x < w / 2) red else blue
    }

    @Test
    fun encodedFramesDecodeToTheSamePixelsAndTimes() {
        val w = 20
        val h = 10
        val out = ByteArrayOutputStream()
        val encoder = GifEncoder(out, w, h, 0)
        val options = ImageOptions().setDelay(120, TimeUnit.MILLISECONDS)
        for (i in 0 until 3) encoder.addImage(frame(i, w, h), w, options)
        encoder.finishEncoding()

        val handle = GifInfoHandle(ByteArrayInputStream(out.toByteArray()))
        assertEquals(w, handle.width)
        assertEquals(h, handle.height)
        assertEquals(3, handle.numberOfFrames)
        assertEquals(120, handle.getFrameDuration(1))
        // Three frames of 120 ms each make 360 ms.
        assertEquals(360, handle.duration)
        assertEquals(0, handle.loopCount)

        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // 250 ms falls in the third frame (240..360)
        handle.seekToTime(250, bitmap)
        // In frame 2, (2,2) is green while (1,1), green in frame 1, is back to red, so nothing of
        // frame 1 shows through.
        assertEquals(red, bitmap.getPixel(0, 5))
        assertEquals(blue, bitmap.getPixel(19, 5))
        assertEquals(green, bitmap.getPixel(2, 2))
        assertEquals(red, bitmap.getPixel(1, 1))
        // Going back re-composes from the first frame
        for (i in 2 downTo 0) {
            handle.seekToFrame(i, bitmap)
            // Reads the whole bitmap with row stride w into one array, indexed the same way as
            // frame().
            val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
            val expected = frame(i, w, h)
            for (p in pixels.indices) {
                assertEquals("frame $i pixel $p", expected[p], pixels[p])
            }
        }
    }
}
