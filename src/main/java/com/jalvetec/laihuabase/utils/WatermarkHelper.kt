/*
 * Builds a watermark strip with an "@userName" text and a logo near the right edge, and hands it
 * to WaterMask to draw onto a canvas. The strip is built lazily on first access and is
 * canvas-wide. Its height is a tenth of the canvas for "Vertical" and a quarter otherwise.
 */
package com.jalvetec.laihuabase.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.text.TextPaint
import com.android.laihuabase.R
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.laihuabase.render.WaterMask

class WatermarkHelper(context:Context, optimized:String, canvasW:Int, canvasH:Int, userName:String?, scale:Float){

    private val mWaterMask by lazy {
        val times = if(optimized == "Vertical"){
            10
        }else{
            4
        }
        val logoId = if(optimized == "Vertical"){
            R.drawable.watermark_vertical
        }else{
            R.drawable.watermark_horizontal
        }
        // Example: canvasH 1920 in "Vertical" gives a 192 px strip, and the text size becomes
        // 38.4.
        val watermarkBitmap = ImageUtils.createTransparentBitmap(canvasW,canvasH/times)
        val logoBitmap = BitmapFactory.decodeResource(context.resources, logoId)
        val canvas = Canvas(watermarkBitmap)
        val paint = TextPaint().apply {
            color = Color.WHITE //文字颜色
            textSize = watermarkBitmap.height/ 5.0f //字号
            isAntiAlias = true //是否使用抗锯齿功能，会消耗较大资源，绘制图形速度会变慢。
            setShadowLayer(5f,0f,1f, Color.BLACK)
        }
        val userNameText = "@" + userName
        val rect = Rect()
        paint.getTextBounds(userNameText, 0, userNameText.length, rect)//获取文字的范围
        // Right-aligns the text to the canvas edge, with its baseline one text height above the
        // strip's bottom.
        canvas.drawText(userNameText, canvasW.toFloat() - rect.width(), watermarkBitmap.height.toFloat() - rect.height(), paint)
        val ratio = 2/3.0f
        // The logo is two-thirds of the strip high, with its width set by the logo's aspect ratio:
        // a 192 px strip and a 300x100 logo give 128 px high and 384 px wide.
        val logoWidth = watermarkBitmap.height* ratio * (logoBitmap.width.toFloat() / logoBitmap.height)
        // Uses integer division on canvasH; with canvasW 1080 and the numbers above, left = 1080 -
        // 384 + 15.36 = 711.36.
        val left = canvasW.toFloat() - (canvasH/times * 2 / 3) * (logoBitmap.width.toFloat()/logoBitmap.height) + logoWidth/25f
        // The top margin is a twentieth of the logo height, which is 6.4 px in this example.
        val top = watermarkBitmap.height * ratio /20f
        val logoRect = Rect(left.toInt(),top.toInt(),(left + logoWidth).toInt(),(top+ watermarkBitmap.height*ratio).toInt())
        canvas.drawBitmap(logoBitmap,Rect(0,0,logoBitmap.width,logoBitmap.height),logoRect,null)

        WaterMask(watermarkBitmap,canvasW,canvasH)
    }

    /**
     * Off by default, so drawWatermark draws nothing until watermarking is enabled.
     */
    var mEnableWaterMark = false

    fun drawWatermark(canvas:Canvas){
        if(mEnableWaterMark){
            mWaterMask.onDrawToCanvas(canvas)
        }
    }

    fun setEnableWatermark(enable:Boolean){
        mEnableWaterMark = enable
    }

    fun release(){
        mWaterMask.release()
    }
}
