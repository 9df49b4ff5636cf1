/*
 * Draws an animated hand holding a pen at the current drawing point. The hand is made of palm, pen
 * and arm images cut from one scaled resource sheet. Each call tilts the palm and pen while the
 * arm only moves, all under the caller's matrix with its scale removed. Part matrices are set to
 * the current point at the end of a call, so each frame draws at the previous call's point.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF

import com.android.laihuabase.R
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr

class TextGestureRender(private val offsetX: Float, private val offsetY: Float) : BaseGestureRenderer(offsetX, offsetY) {
    val TAG = javaClass.simpleName

    private val plamMatrix = Matrix()
    private val penMatrix = Matrix()
    private var armMatrix = Matrix()

    //每帧递增的角度
    private val degressSept = 1.6f
    private var degress = 0f
    //最大角度
    private val maxDegress = 6f
    //是否是翻转
    private var reversal = false

    /**
     * The vertical layout is larger. This factor scales the sheet, every crop rectangle, and the
     * pen and arm offsets.
     */
    private val scaleRadio = if (SceneEntitySetMgr.isVertical()) 2.5f else 2f

    val plamX = if (SceneEntitySetMgr.isVertical()) -100f else -50f

    val armX = if (SceneEntitySetMgr.isVertical()) 100f else 117f
    val armY = if (SceneEntitySetMgr.isVertical()) 300f else 315f

    val penX = if (SceneEntitySetMgr.isVertical()) 32f else 25f
    val penY = if (SceneEntitySetMgr.isVertical()) 84.3f else 84.3f

    /**
     * Unlike the pen and arm offsets, the palm offset uses plamX for both coordinates and is not
     * multiplied by scaleRadio.
     */
    private val plamPoint = PointF(plamX, plamX)
    private val penPoint =
        PointF(penX * scaleRadio, penY * scaleRadio)
    private val armPoint =
        PointF(armX * scaleRadio, armY * scaleRadio)

    private var penBitmap: Bitmap? = null
    private var plamBitmap: Bitmap? = null
    private var armBitmap: Bitmap? = null

    private val textMatrix = Matrix()

    init {
        val rawBitmap = BitmapFactory.decodeResource(
            ViewUtils.getResources(),
            R.drawable.resource_pen_hand
        )
        if (ImageUtils.isValidateBitmap(rawBitmap)) {
            val bitmap = ImageUtils.scale(rawBitmap, scaleRadio, scaleRadio, true)
            // Crop rectangles are unscaled sheet pixels multiplied by scaleRadio. With 2f, the pen
            // is cut from x 532 at a size of 280 by 300.
            penBitmap = Bitmap.createBitmap(
                bitmap,
                (266 * scaleRadio).toInt(),
                0,
                (140 * scaleRadio).toInt(),
                (150 * scaleRadio).toInt()
            )
            plamBitmap = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                (266 * scaleRadio).toInt(),
                (385 * scaleRadio).toInt()
            )
            armBitmap = Bitmap.createBitmap(
                bitmap,
                (408 * scaleRadio).toInt(),
                0,
                (254 * scaleRadio).toInt(),
                (355 * scaleRadio).toInt()
            )

            plamMatrix.setTranslate(plamPoint.x, plamPoint.y)
            penMatrix.setTranslate(penPoint.x, penPoint.y)
            armMatrix.setTranslate(armPoint.x, armPoint.y)

        }
    }

    override fun draw(canvas: Canvas, point: PointF, pointMatrix: Matrix) {
        // If the sheet failed to decode in init, all three bitmaps stay null and nothing is drawn.
        if(plamBitmap == null || penBitmap == null || armBitmap == null){
            return
        }

        canvas.save()

        canvas.concat(getTextMatrix(pointMatrix))

        val drawPoint = getDrawPoint(point, null)

        // degress only picks the tilt direction. From 0 it climbs by about 1.6 to 6.4, where
        // passing maxDegress sets reversal. It then falls until it drops below 0 and turns upward
        // again.
        if (reversal) {
            degress -= degressSept
        } else {
            degress += degressSept
        }

        if (degress > maxDegress) {
            reversal = true
        }
        else if (degress < 0) {
            reversal = false
        }
        // Palm and pen turn about the same local pivot, so the pen stays in the hand. setTranslate
        // below discards earlier rotation, so each frame shows one step of plus or minus
        // degressSept rather than an accumulated angle.
        if (reversal) {
            plamMatrix.preRotate(
                -degressSept,
                armBitmap!!.width * 0.75f,
                plamBitmap!!.height * 0.95f
            )
            penMatrix.preRotate(
                -degressSept,
                armBitmap!!.width * 0.75f,
                plamBitmap!!.height * 0.95f
            )
        } else {
            plamMatrix.preRotate(
                degressSept,
                armBitmap!!.width * 0.75f,
                plamBitmap!!.height * 0.95f
            )
            penMatrix.preRotate(
                degressSept,
                armBitmap!!.width * 0.75f,
                plamBitmap!!.height * 0.95f
            )
        }

        canvas.drawBitmap(plamBitmap!!, plamMatrix, null)
        canvas.drawBitmap(penBitmap!!, penMatrix, null)
        canvas.drawBitmap(armBitmap!!, armMatrix, null)

        plamMatrix.setTranslate(drawPoint.x + plamPoint.x, drawPoint.y + plamPoint.y)
        armMatrix.setTranslate(drawPoint.x + armPoint.x, drawPoint.y + armPoint.y)
        penMatrix.setTranslate(drawPoint.x + penPoint.x, drawPoint.y + penPoint.y)

        canvas.restore()
    }

    /**
     * Copies the caller's matrix and pre-scales it by the inverse of its scale, so the hand
     * follows the matrix but keeps its size. For example, a scale of (2, 2) is undone by a
     * pre-scale of 0.5.
     */
    private fun getTextMatrix(originMatrix: Matrix): Matrix {
        val scale = originMatrix.extractMatrixScale()

        textMatrix.set(originMatrix)
        textMatrix.preScale(1 / scale.first, 1 / scale.second) //缩放过后将现有缩放还原

        return textMatrix
    }
}
