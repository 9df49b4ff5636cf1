/*
 * Draws a full-screen background image for the illustration view, found through IllustrateModelMgr
 * from a background index. The image is scaled once into an offscreen buffer bitmap sized to the
 * view box, and render only copies that buffer, so setViewBox must run before any load or nothing
 * is drawn. tryLoadContent always loads the default index -1, while setAnimIndex switches to a
 * given index.
 */
package com.jalvetec.laihuabase.illustrate.layer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color

import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr

import io.reactivex.Completable

class BackgroundLayer(context: Context): BaseLayer(context) {

    /**
     * Resource URL last drawn into the buffer; an equal URL skips decoding and redrawing.
     */
    private var mLastBgPath: String = ""
    private var mBufferBitmap: Bitmap? = null
    private var mBufferCanvas: Canvas? = null
    private var index = 0

    override fun tryLoadContent(): Completable {
        return Completable.create {
            tryLoadBackground()
            it.onComplete()
        }
    }

    /**
     * With isUseIndex false, the stored index is overwritten with -1 before the lookup.
     */
    private fun tryLoadBackground(isUseIndex: Boolean = false) {
        if(!mViewBox.isEmpty) {
            if(mBufferBitmap == null) {
                mBufferBitmap = ImageUtils.getTranBitmap(mViewBox.width().toInt(), mViewBox.height().toInt())
                mBufferCanvas = Canvas(mBufferBitmap!!)
            }
            index = if (isUseIndex) index else -1
            val background = IllustrateModelMgr.getBackground(index)
            val resourceUrl = IllustrateModelMgr.getResourceUrl(background, index)
            if(mLastBgPath == resourceUrl) {
                return
            }
            mLastBgPath = resourceUrl
            val bitmap = ImageUtils.getImageFromPath(resourceUrl)
            if(bitmap != null) {
                mMatrix.reset()
                // Scales each axis on its own: a 540x960 image in a 1080x1920 box gives sx = sy =
                // 2, while a 1000x1000 image gives sx = 1.08 and sy = 1.92.
                val sx = mViewBox.width() / bitmap.width
                val sy = mViewBox.height() / bitmap.height
                mMatrix.postScale(sx, sy, 0f, 0f)
                // The black fill clears the previous background and shows through transparent
                // pixels.
                mBufferCanvas?.drawColor(Color.BLACK)
                mBufferCanvas?.drawBitmap(bitmap, mMatrix, null)
            }
        }
    }

    fun setAnimIndex(index: Int = -1) {
        this.index = index
        tryLoadBackground(true)
    }

    override fun render(canvas: Canvas) {
        if(mIsRender.get()) {
            canvas.save()
            canvas.drawColor(Color.BLACK)
            if(mBufferBitmap != null && !mBufferBitmap!!.isRecycled) {
                canvas.drawBitmap(mBufferBitmap!!, 0f, 0f, null)
            }
            canvas.restore()
        }
    }

    override fun release() {
        ImageUtils.recycle(mBufferBitmap)
        mBufferBitmap = null
        mLastBgPath = ""
        index = -1
    }
}
