package com.jalvetec.video.mine.settings

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.utils.loadRoundImgCenterCrop
import com.jalvetec.video.start.StartScreens.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app's image helpers (over the Glide stand-in) put the decoded picture of a file into an ImageView. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageLoaderTest {

    private fun pngFile(w: Int, h: Int, color: Int): File {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        val file = File.createTempFile("pic", ".png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    private fun shown(view: ImageView): Bitmap? = (view.drawable as? BitmapDrawable)?.bitmap

    @Test
    fun aLocalPictureIsDecodedIntoTheView() {
        com.jalvetec.video.start.StartScreens.warmUpNativeGraphics()
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val view = ImageView(activity)
        var loaded: Boolean? = null
        loadImage(activity, pngFile(40, 20, Color.RED).path, view, isLocal = true, callabck = { loaded = it })
        assertTrue("loaded", idle(5000) { loaded != null })
        assertEquals(true, loaded)
        val bitmap = shown(view)!!
        assertEquals(40, bitmap.width)
        assertEquals(20, bitmap.height)
        assertEquals(Color.RED, bitmap.getPixel(20, 10))
    }

    @Test
    fun roundCornersAreCutFromTheCroppedPicture() {
        com.jalvetec.video.start.StartScreens.warmUpNativeGraphics()
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val view = ImageView(activity)
        var loaded: Boolean? = null
        loadRoundImgCenterCrop(activity, pngFile(60, 60, Color.BLUE).path, view, radius = 10f, isLocal = true, callBack = { loaded = it })
        assertTrue("loaded", idle(5000) { loaded == true })
        val bitmap = shown(view)!!
        assertEquals(Color.BLUE, bitmap.getPixel(30, 30))
        assertEquals(0, Color.alpha(bitmap.getPixel(0, 0)))
    }
}
