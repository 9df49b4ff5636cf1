/*
 * Composes each frame by drawing a fixed list of layer renderers on one GL thread, in list order:
 * background, camera, content, then info. The calls run in order: initRender fills the list,
 * prepare sets up the thread and creates the GLRender, and onSurfaceCreated sizes and prepares
 * each renderer. requestRender then posts one job to the GL thread. The job clears the target,
 * lets each enabled renderer fetch its frame, clears again, draws each enabled renderer's texture
 * through GLRender, and runs the caller's callback. releaseRender tears everything down in
 * reverse.
 */
package com.jalvetec.laihuabase.illustrate.render

import android.content.Context
import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.GLES20
import android.view.Surface
import com.jalvetec.egltools.gl.egl.GLThread
import com.jalvetec.egltools.gl.render.GLRender
import com.jalvetec.laihuabase.illustrate.effect.v4.EffectHelper
import com.jalvetec.xlog.JalvetecLogger

/**
 * 绘制GL的总调度器
 */
class IllustrateGLRender(
    val context: Context,
    private val mEffectHelper: EffectHelper,
    private val shareCtx: EGLContext?
) {
    /**
     * The order of insertion in initRender is the draw order, so the background is drawn first and
     * the info renderer last.
     */
    private val mRenders = arrayListOf<BaseIllustrateRender>()
    private val mGLThread = GLThread()
    /**
     * Null before prepare and after releaseRender; calls made through ?. are then skipped without
     * error.
     */
    private var mGLRender: GLRender? = null

    fun prepare(surface: Surface?) {
        // A null share context falls back to EGL_NO_CONTEXT, so the GL thread's context then
        // shares no textures with any other context. Without a surface (no display) it draws
        // into a pbuffer.
        mGLThread.init(surface, shareCtx ?: EGL14.EGL_NO_CONTEXT)
        mGLRender = GLRender()
    }

    /**
     * postFirst chooses mGLThread.postFirst over post; the render flag is passed through
     * unchanged.
     */
    fun runOnGLThread(task: () -> Unit, render: Boolean = false, postFirst: Boolean = false) {
        if (postFirst) {
            mGLThread.postFirst(task, render)
        } else {
            mGLThread.post(task, render)
        }
    }

    fun execGLThread(task: () -> Unit) {
        mGLThread.execute(task)
    }

    fun clearGLThreadCallback() {
        mGLThread.removeAllCallback()
    }

    /**
     * Each renderer gets the size before prepare, so its preparation reads the current view size.
     */
    fun onSurfaceCreated(width: Int, height: Int) {
        for (render in mRenders) {
            render.setViewSize(width, height)
            render.prepare()
        }
    }

    /**
     * Only the GLRender's size changes here; the renderers keep the size given in
     * onSurfaceCreated.
     */
    fun onViewSizeChange(width: Int, height: Int) {
        mGLRender?.setViewSize(width, height)
    }

    fun requestRender(callback: () -> Unit) {
        // Fetching runs before drawing so each texture holds the current frame; the callback runs
        // on the GL thread after the draw.
        runOnGLThread({
            val start = System.currentTimeMillis()
            fetchNewFrame()
            drawToGL()
            callback()
            val end = System.currentTimeMillis()
        }, true)
    }

    /**
     * A camera renderer is gated only by isCameraRunning and ignores isEnd; the others are gated
     * by !isEnd. For example, a camera renderer with isEnd true but running still fetches.
     */
    private fun fetchNewFrame() {
        prepareDraw()
        for (render in mRenders) {
            var enable = !render.isEnd
            if (render is IllustrateCameraRender) {
                enable = render.isCameraRunning()
            }
            if (enable) {
                render.fetchNewFrame()
            }
        }
    }

    /**
     * Uses the same enable rule as fetchNewFrame; each texture is drawn with its own format, size,
     * rotation and flips.
     */
    fun drawToGL() {
        prepareDraw()
        for (render in mRenders) {
            var enable = !render.isEnd
            if (render is IllustrateCameraRender) {
                enable = render.isCameraRunning()
            }
            if (enable) {
                mGLRender?.drawFrameOnScreen(
                    render.renderTexture,
                    render.renderTextureFormat,
                    render.renderTextureWidth,
                    render.renderTextureHeight,
                    render.renderRotation,
                    render.renderFlipHorizontal,
                    render.renderFlipVertical
                )
            }
        }
    }

    private fun prepareDraw() {
        // Clears to opaque black, so areas no renderer covers stay black.
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
    }

    fun onScreenRotate(rotation: Int){
        for (render in mRenders) {
            render.onRotation(rotation)
        }
    }

    /**
     * Must run before onSurfaceCreated, which prepares only the renderers already in the list;
     * calling it twice adds a second set.
     */
    fun initRender() {
        JalvetecLogger.d("初始化Render")
        //1.背景
        val bgRender = IllustrateBgRender(mGLThread)
        mRenders.add(bgRender)
        //2.摄像头
        val cameraRender = IllustrateCameraRender(context, mGLThread, mEffectHelper)
        mRenders.add(cameraRender)
        //3.内容
        val contentRender = IllustrateContentRender(context)
        mRenders.add(contentRender)
        //4.说明（各种需要用Android的Canvas画的东西）
        val infoRender = IllustrateInfoRender(context)
        mRenders.add(infoRender)
    }

    /**
     * The renderers are released first, then GLRender, and the GL thread last.
     */
    fun releaseRender() {
        JalvetecLogger.d("释放元素渲染器")
        for (render in mRenders) {
            render.release()
        }
        mRenders.clear()
        mGLRender?.release()
        mGLRender = null
        mGLThread.release()
    }

    fun updateBackground(index: Int = -1) {
        val render = mRenders.find { it is IllustrateBgRender }
        (render as? IllustrateBgRender)?.loadBackgroundTexture(index)
    }

    /**
     * Returns mRenders itself, so changes made through it change what is drawn.
     */
    val renderList
        get() = mRenders

    fun getCameraRender(): IllustrateCameraRender? {
        return mRenders.find { it is IllustrateCameraRender } as? IllustrateCameraRender
    }

    fun getContentRender(): IllustrateContentRender? {
        return mRenders.find { it is IllustrateContentRender } as? IllustrateContentRender
    }

    fun getInfoRender(): IllustrateInfoRender? {
        return mRenders.find { it is IllustrateInfoRender } as? IllustrateInfoRender
    }

    /**
     * The GL thread's EGL context, which other EGL contexts can share textures with.
     */
    fun getShareContext() = mGLThread.getEGLContext()

}
