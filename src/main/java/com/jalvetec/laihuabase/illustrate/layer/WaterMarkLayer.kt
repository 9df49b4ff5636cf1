/*
 * Shows a watermark image in one corner of the view box. tryLoadContent, which is deferred until
 * subscription, reads setting bean 1 and applies position, alpha and image in that order. The
 * image is scaled once into a fixed-size transparent buffer bitmap. render draws that buffer
 * through mMatrix, which updateMatrix rebuilds as a corner translation. release stops rendering
 * before it recycles the buffer, and render checks both conditions, so a released layer draws
 * nothing.
 */
package com.jalvetec.laihuabase.illustrate.layer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.text.TextUtils

import com.android.laihuabase.R
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.laihuabase.illustrate.IllustrateMgr
import com.jalvetec.laihuabase.illustrate.bean.WATERMARK_POSITION_LEFT_BOTTOM
import com.jalvetec.laihuabase.illustrate.bean.WATERMARK_POSITION_LEFT_TOP
import com.jalvetec.laihuabase.illustrate.bean.WATERMARK_POSITION_RIGHT_BOTTOM
import com.jalvetec.laihuabase.illustrate.bean.WATERMARK_POSITION_RIGHT_TOP
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.Completable

class WaterMarkLayer constructor(context: Context) :
    BaseLayer(context) {
    /**
     * The buffer size caps the watermark at 121 by 48 dp; the image is fitted inside the buffer,
     * not the buffer to the image.
     */
    private val MAX_WIDTH = ViewUtils.dip2px(121f.toFloat())
    private val MAX_HEIGHT = ViewUtils.dip2px(48f.toFloat())
    private val mPaint by lazy { Paint() }
    private var mBufferBitmap = ImageUtils.getTranBitmap(MAX_WIDTH, MAX_HEIGHT)!!
    private val mBufferCanvas = Canvas(mBufferBitmap)

    // 水印的位置
    private var mPosition = WATERMARK_POSITION_LEFT_TOP

    /**
     * Save and restore keep the canvas state balanced whether or not the bitmap is drawn.
     */
    override fun render(canvas: Canvas) {
        canvas.save()
        if (mIsRender.get() && !mBufferBitmap.isRecycled) {
            canvas.drawBitmap(mBufferBitmap, mMatrix, mPaint)
        }
        canvas.restore()
    }

    override fun release() {
        mIsRender.set(false)
        ImageUtils.recycle(mBufferBitmap)
    }

    /**
     * Null or empty input leaves both the buffer and the matrix unchanged.
     */
    private fun setWatermarkRes(res: String?) {
        if (res != null && !TextUtils.isEmpty(res)) {
            var bitmap : Bitmap? = null
            // One fixed name maps to the bundled horizontal watermark drawable; any other string
            // is treated as a file path.
            if("jalveTecWatermark.jpg" == res){
                bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.watermark_horizontal)
            }else{
                bitmap = ImageUtils.getImageFromPath(res)
            }
            if (bitmap != null) {


                // Clearing first stops an earlier watermark from showing through where the new one
                // is smaller.
                mBufferBitmap.eraseColor(Color.TRANSPARENT)
                val scaleX =mBufferBitmap.width / bitmap.width.toFloat()
                val scaleY =mBufferBitmap.height / bitmap.height.toFloat()
                // The smaller ratio keeps the aspect ratio and fits both sides. For example, a 484
                // by 96 source in a 121 by 48 buffer gives 0.25 and 0.5, so 0.25 is used and the
                // image lands at the buffer's top-left as 121 by 24.
                val scale = scaleX.coerceAtMost(scaleY)

                val matrix = Matrix()
                matrix.postScale(scale, scale)

                mBufferCanvas.drawBitmap(bitmap, matrix, null)
                // The decoded source is recycled once it is copied; only the buffer is kept.
                ImageUtils.recycle(bitmap)
            }
            // This also runs when decoding returned null, so the position is re-applied against
            // the current view box.
            updateMatrix()
        }
    }

    fun setPosition(pos: Int) {
        mPosition = pos
        updateMatrix()
    }

    /**
     * Paint alpha runs from 0 to 255 and applies to the whole buffer when it is drawn.
     */
    fun setAlpha(a: Int) {
        mPaint.alpha = a
    }

    /**
     * Offsets come from the buffer's full size, not the scaled image, so for right and bottom
     * positions a smaller image sits inset by the buffer's unused area. An unknown position value
     * leaves both offsets at zero, the same as left top.
     */
    fun updateMatrix() {
        mMatrix.reset()
        var dx = 0f
        var dy = 0f
        when (mPosition) {
            // 左下
            WATERMARK_POSITION_LEFT_BOTTOM -> {
                dy = mViewBox.height() - mBufferBitmap.height
            }
            // 左上
            WATERMARK_POSITION_LEFT_TOP -> {
            }
            // 右上
            WATERMARK_POSITION_RIGHT_TOP -> {
                dx = mViewBox.width() - mBufferBitmap.width
            }
            // 右下
            WATERMARK_POSITION_RIGHT_BOTTOM -> {
                dx = mViewBox.width() - mBufferBitmap.width
                dy = mViewBox.height() - mBufferBitmap.height
            }
        }
        mMatrix.postTranslate(dx, dy)
    }

    /**
     * Completable.create defers the work until subscription, and onComplete fires only after the
     * image has been applied.
     */
    override fun tryLoadContent(): Completable {
        return Completable.create{
            val bean = IllustrateMgr.getSettingBean(1)
            val waterMarkUrl = bean.waterMarkUrl
            JalvetecLogger.d("尝试加载水印$waterMarkUrl")
            // Position is set before the image loads, and setWatermarkRes recomputes the matrix
            // again when the image source is not empty.
            setPosition(bean.waterMarkPos)
            setAlpha(bean.waterMarkAlpha)
            setWatermarkRes(waterMarkUrl)
            it.onComplete()
        }
    }

}
