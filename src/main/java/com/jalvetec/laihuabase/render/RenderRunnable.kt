/*
 * Runs one export on the calling thread: it attaches the title clip, prepares, starts the encoder
 * with the total frame count, renders every frame in order and reports the result. A stop request
 * is checked before each frame and ends the run without renderFinish or any end callback.
 */
package com.jalvetec.laihuabase.render

import com.jalvetec.laihuabase.constants.ValueOf
import java.util.concurrent.atomic.AtomicBoolean

class RenderRunnable(val render: RenderDecorator,
                     var listener: IRenderListener) : Runnable {

    private var mIsStop = AtomicBoolean(false)

    override fun run() {
        listener.onRenderStart()

        if (render.renderModel.removeWaterMask.not()) {
            // Any orientation other than Vertical uses the horizontal title clip.
            val videoTitle = if(render.renderModel.model.optimized == "Vertical") ValueOf.RESOURCE_PATH.VIDEO_TITLE_VERTICAL else ValueOf.RESOURCE_PATH.VIDEO_TITLE_HORIZONTAL
            if (ValueOf.TemplateDefault.VIDEO_TITLE_IN_START){
                render.addHeaderVideo(videoTitle)
            } else {
                render.addFooterVideo(videoTitle)
            }
        }

        //1.render配置完成
        if (!render.perpare()) {
            listener.onRenderFailure(ValueOf.RENDER_EXCEPTION_ID.E_PREPARE_FAILURE)
            return
        }

        render.renderBefore()

        //2.渲染每一帧, 准备encoder
        val frameCount = render.getFrameCount()
        // The encoder's frame total is set before it starts; getFrameCount above also opens the
        // clip kits that renderFrame needs.
        render.render.encode.totalFrame = frameCount
        render.render.encode.startEncoder()

        render.renderModel.videoDuration = render.getRenderDuration()

        for (i in 0 until frameCount) {
            if (mIsStop.get()) {
                return
            }
            render.renderFrame(i)
        }

        val result = render.renderFinish(0f)
        // A zero result from renderFinish counts as success.
        if (result == 0) {
            listener.onRenderEnd()
        } else {
            listener.onRenderFailure(result)
        }
    }

    fun stopRecord() {
        mIsStop.set(true)
    }
}
