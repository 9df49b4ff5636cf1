/*
 * Draws a per-frame debug overlay: a colored frame-rate dot in the top-right corner and, when
 * debug printing was enabled at construction, lines of text down the left edge. tryLoadContent
 * starts the frame counter, each rendered frame records a frame stamp and then draws, and release
 * stops the counter. Lines queued through addDebugText show up on the next rendered frame only,
 * because both text lists are cleared after every draw.
 */
package com.jalvetec.laihuabase.illustrate.layer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextPaint

import com.jalvetec.framework.utils.Utils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.laihuabase.illustrate.IllustrateMgr
import com.jalvetec.laihuabase.utils.FrameRator

import io.reactivex.Completable

class DebugLayer constructor(context: Context) :
    BaseLayer(context) {

    //屏幕顶部不可渲染（手机通知栏高度）
    private val marginTop : Int
    /**
     * Gets the status bar height resource id through reflection on the internal dimen class and
     * converts it to pixels; any exception along the way falls back to 38.
     */
    init {
        marginTop = try {
            val c = Class.forName("com.android.internal.R\$dimen")
            if (c!=null){
                val obj = c.newInstance()
                val field = c.getField("status_bar_height")
                val x = field[obj].toString().toInt()
                Utils.getResources().getDimensionPixelSize(x)
            }else{
                38
            }
        } catch (e1: java.lang.Exception) {
            e1.printStackTrace()
            38
        }
    }


    private val textList = ArrayList<String>()
    private val appendList = ArrayList<String>()

    private val mTextPaint: TextPaint by lazy {
        TextPaint().also {
            it.textSize = ViewUtils.dip2pxReal(12f)
            it.color = Color.GREEN
            it.isAntiAlias = true
        }
    }

    private val mFrameRator by lazy { FrameRator() }

    private val mFPSTipsPaint : Paint by lazy { Paint().also { it.isAntiAlias = true } }
    private val fpsTipsRadius = ViewUtils.dip2px(5f).toFloat()
    private val securityPadding = ViewUtils.dip2px(3f).toFloat()

    /**
     * Read once at construction, so later changes to the debug print setting do not affect an
     * existing layer.
     */
    private var mDrawText = IllustrateMgr.isEnableDebugPrint()

    override fun tryLoadContent(): Completable {
        mFrameRator.start()
        return Completable.complete()
    }

    override fun render(canvas: Canvas) {
        // Skipped frames record no stamp, so the rate counts only frames this layer actually
        // rendered.
        if (!mIsRender.get()) {
            return
        }
        mFrameRator.addFrameStamp()
        renderInfo(canvas)
    }

    override fun release() {
        mFrameRator.stop()
    }

    /**
     * Queued lines come after the built-in lines and are dropped once the next frame is drawn, so
     * callers must re-add them for every frame that should show them.
     */
    fun addDebugText(text : String) {
        appendList.add(text)
    }

    private fun renderInfo(canvas: Canvas) {

        val frameRator = mFrameRator.frameRate

        drawFPSTips(frameRator, canvas)

        textList.add("FPS $frameRator")

        textList.add("屏幕旋转角度 $mScreenRotation \u00B0")

        textList.add("启用硬件加速 ${canvas.isHardwareAccelerated}")

        textList.add("时间戳 ${System.currentTimeMillis()}")

        textList.addAll(appendList)

        // Baselines step by the line height, descent minus ascent. With a 16 px line and marginTop
        // 38, the first baseline is at 54, or at 16 when rotation is 0 after the correction below.
        var y = mTextPaint.descent() - mTextPaint.ascent() + marginTop
        //文本可视前矫正
        if(mScreenRotation == 0){
            y -= marginTop
        }
        if(mDrawText){
            for (text in textList) {
                canvas.drawText(text, 10f, y, mTextPaint)
                y += mTextPaint.descent() - mTextPaint.ascent()
            }
        }
        // Both lists are emptied even when text drawing is off, so they never grow across frames.
        textList.clear()
        appendList.clear()
    }


    private fun drawFPSTips (fps: Int, canvas: Canvas){
        // At 30 fps or more the dot is green, below 24 it is red, and from 24 to 29 it is yellow;
        // for example, 26 gives yellow.
        val fpsColor = when {
            fps >= 30 -> {
                Color.GREEN
            }
            fps < 24 -> {
                Color.RED
            }
            else -> {
                Color.YELLOW
            }
        }
        mFPSTipsPaint.color = fpsColor
        // The dot's center sits one radius plus the padding in from the right and top edges of the
        // view box.
        val centerX = mViewBox.width() - fpsTipsRadius - securityPadding
        val centerY = fpsTipsRadius + securityPadding
        canvas.drawCircle(centerX.toFloat(), centerY.toFloat(), fpsTipsRadius.toFloat(), mFPSTipsPaint)
    }

}
