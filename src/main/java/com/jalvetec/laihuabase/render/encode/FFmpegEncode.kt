/*
 * Encodes frames through native code. Construction deletes any old output file and initialises the
 * native encoder with the path and size. Each encodeFrame hands one bitmap over and reports
 * progress, and encodeDone finishes the file.
 */
package com.jalvetec.laihuabase.render.encode

import android.content.Context
import android.graphics.Bitmap
import com.jalvetec.ffmpegkit.FFmpegKit
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.render.EncodeFactory
import com.jalvetec.laihuabase.render.IRenderListener
import com.jalvetec.xlog.JalvetecLogger
import java.io.File

class FFmpegEncode(context: Context, private val encodeModel: EncodeFactory.EncodeModel, val listener: IRenderListener?) : BaseEncode {

    private val TAG = this.javaClass.simpleName
    override var totalFrame = 0
    private var frameCount = 0
    /**
     * prepare, startEncoder and calcPts do nothing here; setup happens in init, and calcPts always
     * returns 0.
     */
    override fun prepare() {
    }

    init {
        val videoFile = File(encodeModel.renderPath)
        if (videoFile.exists()) videoFile.delete()
        FFmpegKit.isLoad
        nativeInit(encodeModel.renderPath, encodeModel.width, encodeModel.height);
    }

    /**
     * Calls nativeRelease when the object is finalized.
     */
    protected fun finalize(){
        nativeRelease();
        nativeObject = 0L
    }

    override fun startEncoder() {

    }

    override fun calcPts(fps: Int): Long {
        return 0L
    }

    /**
     * timeMs is not passed to native code, so frames are encoded in call order.
     */
    override fun encodeFrame(bitmap: Bitmap, timeMs: Long) {
        val measureTime = System.currentTimeMillis()
        nativeEncodeFrame(bitmap);
        JalvetecLogger.d("ffmpegEncode encodeFrame  frameCount $frameCount measureTime ${System.currentTimeMillis() - measureTime}")
        // Progress uses the count after this frame, e.g. the 45th frame of 300 reports 15.
        frameCount++
        listener?.onRenderingUpdate(encodeModel.videoId, Math.round(frameCount * 100f / totalFrame), ValueOf.RenderProgressType.RENDER)
    }

    override fun encodeDone(){
        nativeEncodeDone();
    }

    /**
     * Not read by Kotlin code here; only finalize resets it.
     */
    private var nativeObject: Long = 0L

    private external fun nativeInit(path: String,width: Int, height: Int)
    private external fun nativeEncodeFrame(bitmap: Bitmap)
    private external fun nativeRelease()
    private external fun nativeEncodeDone()
}
