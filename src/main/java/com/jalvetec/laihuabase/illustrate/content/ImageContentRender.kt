/*
 * Shows a still image inside a content box of an illustration scene. tryLoadContent decodes the
 * element's resource file, scales it to fit the box with its aspect ratio kept, paints it once
 * into an offscreen buffer and then frees the decoded source. render draws that buffer through the
 * alignment matrix mSlotMatrix, which is skipped in fit-XY mode, and then through mMatrix. render,
 * release and buffer replacement all hold the instance lock, so the buffer is not drawn while it
 * is being recycled.
 */
package com.jalvetec.laihuabase.illustrate.content

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF

import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.laihuabase.illustrate.base.BaseContentRender
import com.jalvetec.laihuabase.model.illustrate.IllustrateElements
import com.jalvetec.laihuabase.model.illustrate.IllustrateScene
import com.jalvetec.laihuabase.utils.isValidate
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.Completable

class ImageContentRender(scene: IllustrateScene, elements: IllustrateElements) : BaseContentRender(scene, elements) {

    /**
     * Written by the load task and read by render and release; the instance lock guards drawing
     * and freeing it.
     */
    @Volatile
    private var mBufferBitmap: Bitmap? = null
    private var mBufferCanvas: Canvas? = null

    init {
        mViewBoxPaint.color = Color.parseColor("#f7cf67")
    }

    override fun isSingleTap(x: Float, y: Float): Boolean = false
    /**
     * If isUnderView accepts the point against mBoundBox, fit-XY mode is toggled and the tap is
     * consumed.
     */
    override fun isDoubleTap(x: Float, y: Float): Boolean {
        if (isUnderView(x, y, mBoundBox)) {
            toggleFitXY()
            return true
        }
        return false
    }

    /**
     * Set to the whole content box once an image loads; used for tap hit tests and for the
     * outline.
     */
    private val mBoundBox = RectF()

    private fun initBufferCanvas(width: Int, height: Int) {
        // Keeps the buffer when it is valid and already this size; otherwise the old one is freed
        // under the lock before a new one is allocated.
        if (isValidate(mBufferBitmap) && mBufferBitmap?.width == width && mBufferBitmap?.height == height) return
        synchronized(this) {
            ImageUtils.recycle(mBufferBitmap)
            mBufferBitmap = null
            mBufferCanvas = null
        }
        // If allocation returns null, mBufferCanvas stays null and the load paints nothing.
        mBufferBitmap = ImageUtils.getEmptyBitmap(width, height)
        mBufferBitmap?.let {
            it.eraseColor(Color.TRANSPARENT)
            mBufferCanvas = Canvas(it)
        }
    }

    override fun render(canvas: Canvas) {
        render(canvas, null)
    }

    override fun render(canvas: Canvas, matrix: Matrix?) {
        super.render(canvas, matrix)

        // With an outer matrix, mCheckRect receives mBoundBox mapped through that matrix and then
        // mMatrix.
        if(matrix != null){
            mCheckRect.set(mBoundBox)
            mCheckMatrix.set(matrix)
            mCheckMatrix.preConcat(mMatrix)
            mCheckMatrix.mapRect(mCheckRect)
        }

        canvas.save()
        synchronized(this) {
            // A buffer that is missing or recycled is simply not drawn; the outline is still
            // drawn.
            mBufferBitmap?.takeIf { !it.isRecycled }?.let {
                canvas.save()
                if (!isFitXY) {//旋转矩阵
                    canvas.concat(mSlotMatrix) //旋转矩阵
                }
                //适配控制矩阵
                canvas.drawBitmap(it, mMatrix, null)
                canvas.restore()
            }
        }
        drawViewBoxRect(canvas, mBoundBox)
        canvas.restore()
    }

    override fun release() {
        synchronized(this) {
            ImageUtils.recycle(mBufferBitmap)
            mBufferBitmap = null
        }
    }

    override fun tryLoadContent(): Completable {
        return Completable.create { emitter ->
            val srcBitmap = ImageUtils.getImageFromPath(elements.resourceUrl)
            srcBitmap?.let {
                val srcW = it.width.toFloat()
                val srcH = it.height.toFloat()

                // Fits the image inside the box: a 1000x500 image in a 400x300 box gets min(0.4,
                // 0.6) = 0.4, which gives a 400x200 buffer.
                val scale = minOf(
                        mContentViewBox.width() / srcW,
                        mContentViewBox.height() / srcH
                )
                val dstW = srcW * scale
                val dstH = srcH * scale

                // Holds only the alignment offset; no rotation is applied to still images.
                mSlotMatrix.reset()
                val tx = getAlignmentX(mContentViewBox.width().toInt(), dstW)
                val ty = getAlignmentY(mContentViewBox.height().toInt(), dstH)
                mSlotMatrix.preTranslate(tx, ty)

                mBoundBox.set(mContentViewBox)
                initBufferCanvas(dstW.toInt(), dstH.toInt())
                mBufferCanvas?.apply {
                    val matrix = Matrix()
                    // Maps the source onto the buffer size; each factor equals scale up to float
                    // rounding.
                    matrix.preScale(
                            dstW / srcBitmap.width,
                            dstH / srcBitmap.height
                    )
                    drawColor(Color.TRANSPARENT)
                    drawBitmap(srcBitmap, matrix, null)
                }
                ImageUtils.recycle(srcBitmap)
            }
            // Completes even when the image could not be decoded, in which case nothing is drawn.
            emitter.onComplete()
        }
    }

    /**
     * In fit-XY mode with a buffer, the matrix cancels mMatrix's translation, centres the buffer
     * in mViewBox and scales it to fit, divided by sceneScale. Example: a 400x200 buffer in a
     * 400x400 view gives scale 1, tx 0 and ty 100, and sceneScale 2 makes the final scale 0.5.
     * Otherwise the result is identity, and it is also stored in mScaleMatrix.
     */
    override fun calcScaleMatrix(sceneScale: Float): Matrix{
        val matrix = Matrix()
        val float = FloatArray(9)
        mMatrix.getValues(float)
        val mch = float[Matrix.MTRANS_X]
        val mcv = float[Matrix.MTRANS_Y]
        if (isFitXY) {
            mBufferBitmap?.let {
                val scale = minOf(mViewBox.width() / it.width, mViewBox.height() / it.height)
                val finalScale = scale/sceneScale
                JalvetecLogger.d("计算缩放scale $sceneScale,$scale,$finalScale")
                val w = it.width * scale
                val h = it.height* scale
                val tx = (mViewBox.width() - w) / scale/ 2
                val ty = (mViewBox.height() -h) / scale / 2

                matrix.preScale(finalScale, finalScale)
                matrix.preTranslate(tx, ty)
                matrix.preTranslate(-mch, -mcv)
                JalvetecLogger.d("元素的 $matrix")
            }
        }
        mScaleMatrix.set(matrix)
        return matrix
    }
}
