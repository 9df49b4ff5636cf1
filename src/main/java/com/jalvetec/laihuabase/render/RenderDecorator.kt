/*
 * Lays out the output as an optional single cover frame, then an optional header clip, then the
 * wrapped Render's scene frames, then an optional footer clip, and routes each frame index to the
 * matching source. getFrameCount must run after addHeaderVideo or addFooterVideo and before
 * renderFrame, because it opens the VideoKit instances and stores the clip frame counts that
 * renderFrame uses as segment boundaries. Clips are used only when the model keeps the watermark
 * and the clip file exists. renderFinish releases both kits.
 */
package com.jalvetec.laihuabase.render

import android.content.Context
import android.graphics.Rect
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.linx.mediakit.VideoKit
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Wraps [Render] and adds a cover frame plus optional header and footer video frames around the rendered scenes.
 */
class RenderDecorator(ctx: Context,
                      val renderModel: RenderModel,
                      var listener: IRenderListener) : IRender {

    val render = Render(ctx, renderModel, listener)

    private var headerVideoPath: String? = null
    private var footerVideoPath: String? = null


    private var headerVideoKit: VideoKit? = null
    private var footerVideoKit: VideoKit? = null

    private var headerVideoFrameCount = 0
    private var footerVideoFrameCount = 0

    private var headerVideoDuration = 0L
    private var footerVideoDuration = 0L

    /**
     * Evaluated once at construction from the current template id.
     */
    private val coverPath = StorageConstants.getWorkVideoCoverPath(SceneEntitySetMgr.mTemplateModel.id)
    private val hasCover = FileTools.exists(coverPath)
    /**
     * The cover occupies index 0 only, shifting every later segment by one.
     */
    private val coverFrameCount = if (hasCover) 1 else 0


    override fun perpare() = render.perpare()

    override fun getFrameCount(): Int {
        // A kit is created on first need and reused by later calls and by renderFrame.
        headerVideoFrameCount = if (containsHeaderVideo()) {
            if (headerVideoKit == null) {
                headerVideoKit = VideoKit(headerVideoPath!!)
            }
            getVideoFrameCount(headerVideoKit)
        } else {
            0
        }

        footerVideoFrameCount = if (containsFooterVideo()) {
            if (footerVideoKit == null) {
                footerVideoKit = VideoKit(footerVideoPath!!)
            }
            getVideoFrameCount(footerVideoKit)
        } else {
            0
        }

        // Example: cover 1, header 60, scenes 240 and no footer give 301 frames.
        return coverFrameCount + render.getFrameCount() + headerVideoFrameCount + footerVideoFrameCount
    }

    override fun getRenderDuration(): Long {
        headerVideoDuration = if (containsHeaderVideo()) {
            if (headerVideoKit == null) {
                headerVideoKit = VideoKit(headerVideoPath!!)
            }
            (getVideoDuration(headerVideoKit) * 1000).toLong()
        } else {
            0
        }

        footerVideoDuration = if (containsFooterVideo()) {
            if (footerVideoKit == null) {
                footerVideoKit = VideoKit(footerVideoPath!!)
            }
            (getVideoDuration(footerVideoKit) * 1000).toLong()
        } else {
            0
        }
        return render.renderDuration + headerVideoDuration + footerVideoDuration
    }

    /**
     * False whenever the watermark is removed, so header and footer clips are skipped entirely in
     * that mode.
     */
    private fun containsHeaderVideo() = renderModel.removeWaterMask.not() && headerVideoPath.isNullOrEmpty().not() && File(headerVideoPath!!).exists()

    private fun containsFooterVideo() = renderModel.removeWaterMask.not() && footerVideoPath.isNullOrEmpty().not() && File(footerVideoPath!!).exists()

    /**
     * As a side effect, the header clip length is stored in renderModel.titleDuration. Seconds times
     * fps, truncated: 2.5 s at 24 fps gives 60 frames.
     */
    private fun getVideoFrameCount(videoKit: VideoKit?): Int {
        // Identity check on the kit, so only the header clip updates the title duration.
        if (videoKit === headerVideoKit) renderModel.titleDuration = getVideoDuration(videoKit)

        return (getVideoDuration(videoKit) * RenderModel.fps).toInt()
    }

    /**
     * Zero or negative durations are clamped to 0, and a null kit also yields 0, so such a clip
     * contributes no frames.
     */
    private fun getVideoDuration(videoKit: VideoKit?): Float {
        return videoKit?.let {
            // duration is reported in microseconds
            val duration = videoKit.getDuration() / 1000000f
            if (duration <= 0) 0f else duration
        } ?: 0f
    }

    override fun renderFrame(frameIndex: Int) {
        // With cover 1, header 60 and 240 scenes: index 0 is the cover, 1 to 60 the header, 61 to
        // 300 scenes, 301 onward the footer.
        if (hasCover && frameIndex == 0){
            renderFirstFrame(frameIndex)
        } else if (containsHeaderVideo() && headerVideoKit != null && headerVideoFrameCount > 0 && coverFrameCount <= frameIndex && coverFrameCount + headerVideoFrameCount - 1 >= frameIndex) {
            render.setWatermarkEnable(false)
            renderVideo(frameIndex, headerVideoKit!!)
        } else if (containsFooterVideo() && footerVideoKit != null && footerVideoFrameCount > 0 && coverFrameCount + headerVideoFrameCount + render.getFrameCount() <= frameIndex && coverFrameCount + footerVideoFrameCount + headerVideoFrameCount + render.getFrameCount() > frameIndex) {
            render.setWatermarkEnable(false)
            renderVideo(frameIndex, footerVideoKit!!)
        } else {
            // Scene frames carry the watermark unless the model removes it.
            render.setWatermarkEnable(renderModel.removeWaterMask.not())
            // Scene time counts from the first scene frame, after the cover and the header clip.
            render.renderFrame(frameIndex - coverFrameCount - headerVideoFrameCount)
        }
    }

    /**
     * Built on first use, so the canvas size is read when the first cover or clip frame is drawn;
     * those images are stretched to fill the whole canvas.
     */
    private val dest by lazy {  Rect(0, 0, render.renderCanvas.width, render.renderCanvas.height) }

    private fun renderFirstFrame(frameIndex: Int){
        try {
            // Any failure, including a null image, is printed and leaves the frame unencoded.
            val firstBitmap = ImageUtils.getImageFromPath(coverPath, render.renderCanvas.width, render.renderCanvas.height)
            render.renderCanvas.drawBitmap(firstBitmap!!, null, dest, null)
            encodeToFile(frameIndex)
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    private fun renderVideo(frameIndex: Int, videoKit: VideoKit) {
        // Clip time counts from the clip's first output index: header frame 5 with a cover gives 4
        // intervals.
        val firstIndex = if (videoKit === headerVideoKit) coverFrameCount else coverFrameCount + headerVideoFrameCount + render.getFrameCount()
        val curTime = (frameIndex - firstIndex) * render.getFrameIntervalTime()
        try {
            // Blocks up to 10 seconds for the decoded frame; a timeout throws and is caught below,
            // so the frame is not encoded.
            val pair = videoKit.getFrame(curTime)
                .timeout(10, TimeUnit.SECONDS)
                .blockingGet()

            val bitmap = pair.second

            // An invalid bitmap is neither drawn nor encoded.
            if (ImageUtils.isValidateBitmap(bitmap)) {
                render.renderCanvas.drawBitmap(bitmap, null, dest, null)
                encodeToFile(frameIndex)
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    override fun encodeToFile(frameIndex: Int) {
        render.encodeToFile(frameIndex)
    }

    override fun getCurrentFrame() = render.getCurrentFrame()

    /**
     * Releases and clears both kits, then passes the title clip length to the wrapped render as
     * its start when the title plays first, otherwise 0.
     */
    override fun renderFinish(startDelay: Float): Int {
        headerVideoKit?.release()
        footerVideoKit?.release()
        footerVideoKit = null
        headerVideoKit = null
        val start = if (ValueOf.TemplateDefault.VIDEO_TITLE_IN_START) renderModel.titleDuration else 0f
        return render.renderFinish(start)
    }

    override fun renderBefore() {
        render.renderBefore()
    }

    /**
     * Only stores the path; it takes effect at the next getFrameCount call.
     */
    fun addHeaderVideo(path: String?) {
        headerVideoPath = path
    }

    fun addFooterVideo(path: String?) {
        footerVideoPath = path
    }
}
