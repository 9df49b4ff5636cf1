/*
 * Paints Canvas-based layers (a board and a watermark) into a Surface that is backed by a
 * SurfaceTexture on an OES texture, so the GL compositor can draw the result as a texture.
 * onPrepare runs in order: it starts the async thread, decides on hardware canvas use, creates the
 * texture and surface, then creates and loads the layers. Each fetchNewFrame locks a canvas and
 * clears it. It then calls the frame callback with false, renders each layer, calls the callback
 * with true, posts the canvas and latches the image with updateTexImage. Releasing posts layer
 * teardown to the async thread, then frees the texture, surfaces and thread.
 */
package com.jalvetec.laihuabase.illustrate.render

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.SurfaceTexture
import android.os.Build
import android.view.Surface
import com.jalvetec.egltools.gl.common.GLConstants
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.laihuabase.illustrate.effect.v4.opengl.GlUtil
import com.jalvetec.laihuabase.illustrate.layer.BaseLayer
import com.jalvetec.laihuabase.illustrate.layer.BoardLayer
import com.jalvetec.laihuabase.illustrate.layer.WaterMarkLayer
import com.jalvetec.laihuabase.illustrate.utils.AsyncThread
import com.jalvetec.xlog.JalvetecLogger

/**
 * 所有使用Android Canvas绘制的内容
 */
class IllustrateInfoRender(private val context: Context) : BaseIllustrateRender() {

    //屏幕安卓8.0以上再启用，且开启硬件渲染
    private var USE_HARDWARE_ACCELRATED = false

    /**
     * The draw order is the board first, then the watermark.
     */
    private val mLayerList = arrayListOf<BaseLayer>()

    private var mTextureSurface: SurfaceTexture? = null
    private var mSurface: Surface? = null

    //异步线程
    private var mIllustrateThread: AsyncThread? = null

    /**
     * end is false before the layers paint and true after, on the same canvas.
     */
    private var mFrameDrawCallback: ((canvas: Canvas, end: Boolean) -> Unit)? = null

    override fun onPrepare() {
        val start = System.currentTimeMillis()
        initThread()
        checkHardwareSupport()
        initSurface()
        initLayer()
        val end = System.currentTimeMillis()
        JalvetecLogger.d("初始化渲染层级耗时${end - start}")
    }

    /**
     * Defaults to true on API 26 and above. When develop_status is set, the developer preference
     * overrides the default either way; for example, on API 26 with develop_status true and no
     * developer flag stored, it becomes false.
     */
    private fun checkHardwareSupport() {
        USE_HARDWARE_ACCELRATED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        if (SPUtils.getBoolean("develop_status", false)) {
            USE_HARDWARE_ACCELRATED = SPUtils.getBoolean("develop_use_hardware_acceletaed", false)
        }

    }

    private fun initThread() {
        mIllustrateThread = AsyncThread().also { it.init() }
    }

    override fun onViewSizeChange() {
        mTextureSurface?.setDefaultBufferSize(mViewWidth, mViewHeight)
    }

    private fun initSurface() {
        mRenderTextureFormat = GLConstants.TextureFormat.Texture_Oes
        mRenderTextureId = GlUtil.createTextureObject(mRenderTextureFormat.value)
        JalvetecLogger.d("内容渲染 初始化,textureID : ${mRenderTextureId}")
        // The SurfaceTexture wraps the OES texture just created, so frames posted to mSurface land
        // in mRenderTextureId.
        mTextureSurface = SurfaceTexture(mRenderTextureId)
        mSurface = Surface(mTextureSurface)
        //设置缓存宽高
        mTextureSurface?.setDefaultBufferSize(mViewWidth, mViewHeight)
    }

    private fun initLayer() {
        with(mLayerList) {
            //背景板
            add(BoardLayer(context))
            //空气字，水印
            add(WaterMarkLayer(context))
            // Each layer gets the size and rotation before its content load starts; the load is
            // subscribed with no result or error handling.
            for (layer in this) {
                layer.setViewBox(mViewWidth, mViewHeight)
                layer.onScreenRotation(mSceneRotation)
                layer.tryLoadContent().subscribe()
            }
        }
    }

    private fun drawToBuffer() {
        mSurface?.let {
            // lockHardwareCanvas exists only from API 26, so the SDK check is kept even when the
            // flag is set.
            val canvas = if (USE_HARDWARE_ACCELRATED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                it.lockHardwareCanvas()
            } else {
                it.lockCanvas(null)
            }
            // CLEAR mode wipes the previous frame's pixels, so the layers never accumulate and
            // uncovered areas stay transparent.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            mFrameDrawCallback?.invoke(canvas, false)
            for (layer in mLayerList) {
                layer.render(canvas)
            }
            mFrameDrawCallback?.invoke(canvas, true)
            it.unlockCanvasAndPost(canvas)
        }
    }

    override fun fetchNewFrame() {
        mTextureSurface?.let {
            drawToBuffer()
            // updateTexImage follows the post so the texture takes the frame just drawn; nothing
            // happens before the SurfaceTexture exists.
            it.updateTexImage()
        }
    }


    override fun onRelease() {
        val start = System.currentTimeMillis()
        releaseLayer()
        GlUtil.deleteTextureId(intArrayOf(mRenderTextureId))
        mSurface?.release()
        mTextureSurface?.release()
        releaseThread()
        val end = System.currentTimeMillis()
        JalvetecLogger.d("释放渲染层级耗时${end - start}毫秒")
    }

    private fun releaseThread() {
        mIllustrateThread?.release()
        mIllustrateThread = null
    }

    private fun releaseLayer() {
        // The teardown runs on the async thread, and each layer is disabled before release so it
        // stops rendering.
        mIllustrateThread?.post {
            for (layer in mLayerList) {
                layer.setRenderEnable(false)
                layer.release()
            }
            mLayerList.clear()
        }
    }

    override val timestamp: Long get() {
        // Falls back to the base timestamp until the SurfaceTexture exists.
        return mTextureSurface?.timestamp ?: super.timestamp
    }

    fun setEnableWatermark(enable: Boolean) {
        // Affects only the first WaterMarkLayer found, and does nothing if there is none.
        mLayerList.find { it is WaterMarkLayer }?.setRenderEnable(enable)
    }

    //外界可以操作这些层级
    fun getRenderLayerList(): ArrayList<BaseLayer> = mLayerList

    /**
     * Only one callback is kept; a new one replaces the previous one.
     */
    fun setFrameDrawCallback(cb: (canvas: Canvas, end: Boolean) -> Unit) {
        mFrameDrawCallback = null
        mFrameDrawCallback = cb
    }
}
