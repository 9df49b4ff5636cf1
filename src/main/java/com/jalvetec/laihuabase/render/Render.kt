/*
 * Renders a template video frame by frame. GlobalRenderer draws each frame onto one reused bitmap,
 * a watermark is stamped on it, and the bitmap goes to an encoder chosen by EncodeFactory.
 * renderBefore mixes audio when sound is enabled. perpare must then build the scale matrix and
 * prepare the template before any renderFrame call. renderFinish closes the encoder, checks that
 * the output has a track, and then merges audio. A frame's time is its index times the
 * whole-millisecond frame interval.
 */
package com.jalvetec.laihuabase.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.renderer.GlobalRenderer
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.render.encode.BaseEncode
import com.jalvetec.laihuabase.render.util.AudioUtil
import com.jalvetec.laihuabase.utils.WatermarkHelper
import com.linx.mediakit.VideoDemuxer
import java.util.concurrent.TimeUnit

class Render(ctx: Context, private val renderModel: RenderModel, var listener: IRenderListener) : IRender {
    //具体处理渲染的类
    private var renderBitmap: Bitmap = ImageUtils.createOpaqueBitmap(renderModel.width, renderModel.height)
    val renderCanvas: Canvas = Canvas(renderBitmap)
    val MAX_FPS = RenderModel.fps

    /**
     * Although lazy, this is created at construction because init uses it.
     */
    private val mWatermarkHelper: WatermarkHelper by lazy {
        val userName = renderModel.userName
        val width = renderModel.width
        val height = renderModel.height
        return@lazy WatermarkHelper(ctx, SceneEntitySetMgr.mTemplateModel.optimized, width, height, userName, 0.5f)
    }

    /**
     * Created on the first encodeToFile or renderFinish call.
     */
    val encode: BaseEncode by lazy {
        val encodeModel = EncodeFactory.EncodeModel(renderModel.renderPath,
                renderModel.width,
                renderModel.height,
                renderModel.videoId,
                fps = MAX_FPS)
        EncodeFactory.create(ctx, encodeModel, listener)
    }
    private val model = renderModel.model
    private val audioUtil = AudioUtil(renderModel)

    private val globalRenderer = GlobalRenderer(model)

    private val duration = globalRenderer.duration

    /**
     * The product is truncated: a totalTime of 10.5 at 25 fps gives 262 frames.
     */
    private val frameCountValue = (model.totalTime * RenderModel.fps).toInt()

    override fun getFrameCount(): Int = frameCountValue

    private var mGLobalMatrix: Matrix? = null

    /**
     * The interval is whole milliseconds. At 30 fps it is 33, so frame 30 is drawn at 990 rather
     * than 1000.
     */
    private val frameIntervalTime: Int = (1000f / RenderModel.fps).toInt()

    public fun getFrameIntervalTime(): Int {
        return frameIntervalTime
    }

    init {
        mWatermarkHelper.setEnableWatermark(!renderModel.removeWaterMask)
    }

    fun setWatermarkEnable(enable: Boolean) {
        mWatermarkHelper.mEnableWaterMark = enable
    }

    override fun perpare(): Boolean {
        // The scale is uniform and based on width alone: a template 1920 wide on a 960-wide canvas
        // scales by 0.5. Until this runs, the matrix is null.
        mGLobalMatrix = getGlobalMatrix(renderCanvas.width)
        return model.prepareTemplate()
    }

    private fun getGlobalMatrix(canvasWidth: Int): Matrix {
        val scale = canvasWidth * 1.0f / SceneEntitySetMgr.mTemplateModel.resolution.width
        val matrix = Matrix()
        matrix.postScale(scale, scale)
        return matrix
    }

    private var currentFrameValue = 0

    override fun getCurrentFrame(): Int = currentFrameValue

    override fun renderFrame(frameIndex: Int) {
        val time = getFrameIntervalTime() * frameIndex
        try {
            // Waits up to 2 seconds for preloading. A timeout or error is only printed, and
            // finally still draws and encodes the frame.
            globalRenderer.preLoad(time).blockingGet(2, TimeUnit.SECONDS)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            globalRenderer.render(time, renderCanvas, mGLobalMatrix)
            encodeToFile(frameIndex)
        }
    }

    override fun renderFinish(startDelay: Float): Int {
        encode.encodeDone()
        // When the encoded file has no usable track, this returns an encode failure and skips the
        // audio merge.
        if (!VideoDemuxer.checkTrackAvailable(renderModel.renderPath)) {
            return ValueOf.RENDER_EXCEPTION_ID.E_ENCODE_FAILURE
        }
        return audioUtil.mergeAudioAndVideo(startDelay)
    }

    override fun encodeToFile(frameIndex: Int) {
        //通过编解码接口生成文件
        mWatermarkHelper.drawWatermark(renderCanvas)

        // A recycled bitmap is skipped without encoding, but currentFrameValue still advances.
        if (!renderBitmap.isRecycled) {
            val pts = encode.calcPts(MAX_FPS)
            encode.encodeFrame(renderBitmap, pts)
        }

        currentFrameValue = frameIndex
    }

    override fun renderBefore() {
        if (renderModel.enableSound) {
            audioUtil.mixAudio()
        }
    }

    override fun getRenderDuration(): Long {
        return duration.toLong()
    }
}
