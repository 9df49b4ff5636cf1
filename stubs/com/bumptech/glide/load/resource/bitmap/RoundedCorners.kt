// Stand-in for Glide's RoundedCorners: clips the bitmap to a rounded rectangle (radius in px).
package com.bumptech.glide.load.resource.bitmap

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import java.security.MessageDigest

class RoundedCorners(private val roundingRadius: Int) : BitmapTransformation() {

    init {
        require(roundingRadius > 0) { "roundingRadius must be greater than 0." }
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // The result is always ARGB_8888 here, while Glide keeps an RGBA_F16 source in RGBA_F16 on
        // API 26 and later.
        val result = pool.get(toTransform.width, toTransform.height, Bitmap.Config.ARGB_8888)
        result.setHasAlpha(true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val rect = RectF(0f, 0f, result.width.toFloat(), result.height.toFloat())
        Canvas(result).drawRoundRect(rect, roundingRadius.toFloat(), roundingRadius.toFloat(), paint)
        return result
    }

    override fun equals(other: Any?): Boolean = other is RoundedCorners && other.roundingRadius == roundingRadius

    override fun hashCode(): Int = ID.hashCode() * 31 + roundingRadius

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID.toByteArray(Key.CHARSET))
        messageDigest.update(java.nio.ByteBuffer.allocate(4).putInt(roundingRadius).array())
    }

    private companion object {
        const val ID = "com.bumptech.glide.load.resource.bitmap.RoundedCorners"
    }
}
