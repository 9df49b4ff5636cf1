/*
 * Clips a Glide-loaded bitmap to a rounded rectangle whose four corners can each have their own
 * radius. Radii are given in dip and converted to pixels once, in the constructor. transform
 * paints the source through a shader onto a pooled bitmap of the source's size, limited to the
 * rounded path. equals and hashCode compare the pixel radii, while the disk cache key comes from a
 * string built from the dip values.
 */
package com.jalvetec.laihuabase.utils.imageloader

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader

import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.jalvetec.framework.utils.ViewUtils

import java.security.MessageDigest

class RoundCorner: BitmapTransformation {

    private val ID: String
    private val leftTop: Float
    private val leftBottom: Float
    private val rightTop: Float
    private val rightBottom: Float

    private val ID_BYTES: ByteArray

    constructor(leftTop: Float = 0f, rightTop: Float = 0f, rightBottom: Float = 0f, leftBottom: Float = 0f) {
        // The key uses the unconverted dip values, in the order leftTop, rightTop, leftBottom,
        // rightBottom, so RoundCorner(4f) and RoundCorner(4f, 4f, 4f, 4f) produce the same key.
        ID = "com.jalvetec.laihuabase.RoundCorner$leftTop$rightTop$leftBottom$rightBottom"
        this.leftTop = ViewUtils.dip2px(leftTop).toFloat()
        this.rightTop = ViewUtils.dip2px(rightTop).toFloat()
        this.leftBottom = ViewUtils.dip2px(leftBottom).toFloat()
        this.rightBottom = ViewUtils.dip2px(rightBottom).toFloat()
        // Encoded once here because updateDiskCacheKey feeds these same bytes on every lookup.
        ID_BYTES = ID.toByteArray(Key.CHARSET)
    }

    /**
     * Gives all four corners radius r, e.g. 8f dip on each corner.
     */
    constructor(r: Float): this(r, r, r, r)

    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap {
        val width = toTransform.width
        val height = toTransform.height

        val bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888)
        // The area outside the rounded path must stay transparent, so the bitmap has to carry
        // alpha.
        bitmap.setHasAlpha(true)

        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val rectF = RectF(0f, 0f, width.toFloat(), height.toFloat())
        // addRoundRect takes x and y radius pairs clockwise from the top-left corner, so each
        // value is repeated to make circular corners.
        val radius = floatArrayOf(leftTop, leftTop,
            rightTop, rightTop,
            rightBottom, rightBottom,
            leftBottom, leftBottom)

        val path = Path()
        path.addRoundRect(rectF, radius, Path.Direction.CW)
        canvas.drawPath(path, paint)
        return bitmap
    }

    override fun equals(other: Any?): Boolean {
        return other is RoundCorner && leftTop == other.leftTop && rightTop == other.rightTop && leftBottom == other.leftBottom && rightBottom == other.rightBottom
    }

    override fun hashCode(): Int {
        return ID.hashCode() + leftTop.hashCode() + rightTop.hashCode() + leftBottom.hashCode() + rightBottom.hashCode()
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
    }

}
