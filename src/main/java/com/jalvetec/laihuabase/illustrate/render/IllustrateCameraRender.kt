/*
 * Renders a live camera preview through the effect pipeline. onPrepare picks the lens from the
 * effect helper, queues loading of the virtual background texture on the GL thread, and creates a
 * camera media provider that reports back through onProviderReady or onProviderFailure. When the
 * provider is ready, a GL thread task picks a preview size, starts the preview and passes the
 * size, orientation and field of view to the effect helper. Each fetchNewFrame then sets the
 * render size and rotation from the scene rotation and camera orientation, runs matting against
 * the background texture and updates the camera texture.
 */
package com.jalvetec.laihuabase.illustrate.render

import android.content.Context
import android.graphics.SurfaceTexture
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.util.Size

import com.android.laihuabase.R
import com.bytedance.labcv.effectsdk.BytedEffectConstants
import com.jalvetec.cameraCore.CameraProxy
import com.jalvetec.egltools.gl.common.GLCommon
import com.jalvetec.egltools.gl.common.GLConstants
import com.jalvetec.egltools.gl.common.GLUtil
import com.jalvetec.egltools.gl.egl.GLThread
import com.jalvetec.egltools.gl.render.GLRender
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.laihuabase.illustrate.IllustrateMgr
import com.jalvetec.laihuabase.illustrate.bean.LENS_FRONT
import com.jalvetec.laihuabase.illustrate.bean.LENS_REAR
import com.jalvetec.laihuabase.illustrate.effect.base.ByteDanceEffectProxy
import com.jalvetec.laihuabase.illustrate.effect.v4.EffectHelper
import com.jalvetec.laihuabase.illustrate.effect.v4.algorithm.task.PortraitMattingAlgorithmByteTask
import com.jalvetec.laihuabase.illustrate.effect.v4.opengl.GlUtil
import com.jalvetec.laihuabase.utils.isFileExists
import com.jalvetec.laihuabase.video.media.provider.BaseMediaProvider
import com.jalvetec.laihuabase.video.media.provider.CameraMediaProvider
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.disposables.Disposable
import kotlin.math.min

/**
 * 渲染实时预览资源
 */
class IllustrateCameraRender(
    val context: Context,
    private val glThread: GLThread,
    private val mEffectHelper: EffectHelper
) : BaseIllustrateRender(), BaseMediaProvider.IMediaProviderListener {

    /**
     * Within this class it only receives the view size and is released.
     */
    private val mGLRender = GLRender()
    private var mMediaProvider: CameraMediaProvider? = null
    private var mDisposable: Disposable? = null
    // 1 前置摄像头 2 后置摄像头
    private var mCameraType = LENS_FRONT
    /**
     * -1 means no background; processEffect passes this value to matting as is.
     */
    private var mVirtualBgTexture = -1//虚拟背景texture
    private var mLoadingTexture = -1
    /**
     * Path of the last loaded background. It starts as "" so the first load always differs, even
     * from a null setting. It becomes null when no file exists, so repeated null settings are
     * skipped.
     */
    private var mLastVirtualBg: String? = ""

    override fun onPrepare() {
        // The lens comes from the effect helper, so a re-prepare reopens whichever camera the
        // helper reports.
        mCameraType =if (mEffectHelper.isFrontCamera()) LENS_FRONT else LENS_REAR
        mRenderTextureFormat = GLConstants.TextureFormat.Texure2D
        mGLRender.setViewSize(mViewWidth, mViewHeight)
        loadVirBackgroundToTexture()
        mMediaProvider = CameraMediaProvider(context, this@IllustrateCameraRender)
        mMediaProvider?.switchCamera(mCameraType)
        mMediaProvider?.prepare()
    }

    override fun onViewSizeChange() {
        mGLRender.setViewSize(mViewWidth, mViewHeight)
    }

    fun startCamera(): Boolean {
        if (mMediaProvider == null) {
            return false
        } else {
            mMediaProvider?.let {
                it.switchCamera(mCameraType)
                it.start()
                // Clears tasks still pending on the GL thread once the camera is started.
                glThread.removeAllCallback()

            }
        }
        return true
    }

    /**
     * 加载loading图片
     */
    private fun loadLoadingTexture() {
        glThread.postFirst({
            val bm = BitmapFactory.decodeResource(context.resources, R.drawable.example_custom_s_horizontal)
            mLoadingTexture = GlUtil.createImageTexture(bm)
            ImageUtils.recycle(bm)
        },false)
    }

    /**
     * 虚拟背景状态切换
     */
    fun loadVirBackgroundToTexture() {
        // Drops pending GL tasks before queuing the load, so the load is not stuck behind stale
        // work.
        glThread.removeAllCallback()
        glThread.postFirst({
            val virtualBg = IllustrateMgr.getSettingBean(1).virtualBgUrl
            JalvetecLogger.d("加载虚拟背景 $virtualBg last $mLastVirtualBg")
            // An unchanged path skips the reload.
            if (virtualBg==mLastVirtualBg)return@postFirst
            if (virtualBg!=null&&virtualBg.isFileExists()) {
                // The canvas matches the view size, and the !! throws if no bitmap is returned.
                val bg = ImageUtils.getTranBitmap(mViewWidth,mViewHeight)!!
                val canvas = Canvas(bg)
                // The path is recorded before decoding. If decoding returns null, the blank
                // view-sized bitmap is still uploaded and this path will not be retried.
                mLastVirtualBg = virtualBg
                val bgBitmap = ImageUtils.getImageFromPath(virtualBg)
                if (bgBitmap != null) {
                    bg.eraseColor(Color.BLACK)
                    val matrix = Matrix()
                    // Fit-inside scale: a 1920x1080 image on a 1080x1920 view gives min(0.5625,
                    // 1.78) = 0.5625. It is drawn at 1080x607.5, with dx 0 and dy (1920-607.5)/2 =
                    // 656.25, and the black fill above shows as bars.
                    val scale = min(canvas.width / bgBitmap.width.toFloat(), canvas.height / bgBitmap.height.toFloat())
                    val dx = (canvas.width - bgBitmap.width * scale) / 2
                    val dy = (canvas.height - bgBitmap.height * scale) / 2
                    // With pre-concatenation the bitmap is scaled first and then moved by dx, dy.
                    matrix.preTranslate(dx, dy)
                    matrix.preScale(scale, scale)
                    canvas.drawBitmap(bgBitmap, matrix, null)
                }
                // The old texture is freed before its id is overwritten.
                releaseTexture(mVirtualBgTexture)
                // An upload failure leaves -1. The finally block recycles both bitmaps on either
                // path.
                mVirtualBgTexture = try {
                    GLCommon.loadTexture(bg)
                } catch (e: Exception) {
                    -1
                } finally {
                    ImageUtils.recycle(bgBitmap)
                    ImageUtils.recycle(bg)
                }
                JalvetecLogger.d("加载虚拟背景" + mVirtualBgTexture + "")
            } else {
                // A missing or null path clears the background, so matting receives -1.
                mLastVirtualBg = null
                releaseTexture(mVirtualBgTexture)
                mVirtualBgTexture = -1
            }
        },false)
    }

    override fun fetchNewFrame() {
        val proxy = mMediaProvider?.getCameraProxy()
        if (proxy != null && !mIsEnd) {
            // Until the preview texture exists, frames are skipped.
            if (proxy.getPreviewTexture() == -1){
                return
            }
            // Effects run on the texture as currently latched, and updateTexture is called only
            // afterwards.
            processEffect(proxy)
            proxy.updateTexture()
            GLUtil.checkGlError("fetchNewFrame")
        }
    }

    private fun processEffect(proxy: CameraProxy) {
        mRenderTextureWidth = proxy.getPreviewWidth()
        mRenderTextureHeight = proxy.getPreviewHeight()
        // With a sideways sensor in an upright scene, the size is swapped: for example, a
        // 1920x1080 preview at orientation 90 renders as 1080x1920.
        if (proxy.getOrientation() % 180 == 90 && mSceneRotation == 0) {
            mRenderTextureWidth = proxy.getPreviewHeight()
            mRenderTextureHeight = proxy.getPreviewWidth()
        }
        // Scene 0 gives the negated orientation (90 → -90). Scene 270 gives 180 for the front
        // camera; for the rear camera, orientation 90 gives (90-270+360)%360 = 180. Any other
        // scene gives 0.
        var rotation = when (mSceneRotation){
            0 -> -proxy.getOrientation()
            270 -> {
                if (proxy.isFrontCamera()) {
                    180
                } else {
                    (proxy.getOrientation() - mSceneRotation + 360) % 360
                }
            }
            else -> {
                0
            }
        }
        mRenderRotation = rotation
        val textureId = proxy.getPreviewTexture()
        if (textureId != -1&&!mIsEnd) {
            mRenderFlipHorizontal = proxy.isFrontCamera()
            // Matting itself is asked for zero rotation. The computed rotation reaches only
            // mRenderRotation for the base renderer.
            mRenderTextureId = mEffectHelper.processMattingTexture(textureId,
                mVirtualBgTexture,
                BytedEffectConstants.TextureFormat.Texture_Oes,
                mRenderTextureWidth,
                mRenderTextureHeight,
                0,
                mRenderFlipHorizontal,
                BytedEffectConstants.Rotation.CLOCKWISE_ROTATE_0,
                proxy.getTimeStamp())
        }
    }

    fun stopCamera(): Boolean {
        // Returns false only when no provider exists yet.
        mMediaProvider?.let {
            it.stop()
        }?: return false
        return true
    }

    fun isCameraRunning(): Boolean {
        return mMediaProvider?.getStatus() == BaseMediaProvider.Status.RUNNING
    }

    override fun onRelease() {
        // The camera stops before GL resources are freed.
        stopCamera()
        mGLRender.release()
        releaseTexture(mVirtualBgTexture)
        mVirtualBgTexture = -1
        // Resetting to "" makes the next background load run even when the setting is null.
        mLastVirtualBg = ""
        releaseTexture(mRenderTextureId)
        mDisposable?.dispose()
    }

    override fun onProviderReady() {
        // Clears the end flag so fetchNewFrame resumes producing frames.
        mIsEnd = false
        glThread.post({
            mMediaProvider?.let {
                it.getCameraProxy()?.let { proxy ->
                    getCameraPreviewsSize(proxy)?.let {
                        // Runs only when a supported size matched the target width; otherwise no
                        // size is set here.
                        proxy.setPreviewSize(it.height, it.width)
                    }
                    if (proxy.isCameraValid()) {
                        JalvetecLogger.d("打开相机成功")
                        try {
                            // The frame listener is empty because frames are pulled by
                            // fetchNewFrame. A failure here is only printed, and the helper keeps
                            // its previous size.
                            proxy.startPreview(SurfaceTexture.OnFrameAvailableListener { })
                            mEffectHelper.setImageSize(proxy.getPreviewWidth(),proxy.getPreviewHeight())
                            mEffectHelper.adjustTextureBuffer(proxy.getOrientation(), proxy.isFlipHorizontal(), false)
                            // Only the first field-of-view value is used.
                            mEffectHelper.setFov(proxy.getFov()[0])
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        },false)
    }

    override fun onProviderFailure() {
        ToastUtils.show("打开摄像头失败，请检查权限")
    }

    fun switchCamera(type: Int) {
        // The type is stored first because startCamera reads it when reopening.
        mCameraType = type
        stopCamera()
        startCamera()
    }

    private fun getCameraPreviewsSize(cameraProxy: CameraProxy): Size? {
        // The first supported size whose width equals the target wins, with the camera's own
        // height. Entries that are not width/height pairs are skipped, and null results when
        // nothing matches.
        val targetWidth = IllustrateMgr.getCameraResolutionWidth()
        cameraProxy.getSupportPreviewSizes()?.let { sizes ->
            for (size in sizes) {
                if (size != null && size.size == 2) {
                    val width = size[0]
                    val height = size[1]
                    JalvetecLogger.d("摄像头支持分辨率${width}x${height}")
                    if (width==targetWidth) {
                        return Size(width, height)
                    }
                }
            }
        }
        return null
    }

    fun setFilter(path:String?, intensity:Float = 1f):Boolean{
        // A null path becomes "". The filter intensity is updated only for a non-empty path.
        val pa = path?: ""
        val value = mEffectHelper.setFilter(pa)
        if (pa!="") {
            mEffectHelper.updateFilterIntensity(intensity)
        }
        JalvetecLogger.d("设置滤镜$path 结果 $value")
        return value
    }

    fun setEffectEnable(enable: Boolean) {
        JalvetecLogger.d("是否开启美颜 $enable")
        if (enable) {
            // Enabling rebuilds the nodes and reapplies every beauty feature's stored value.
            // Disabling sets an empty node array.
            val nodes = ByteDanceEffectProxy.generateComposerNodes()
            mEffectHelper.setComposeNodes(nodes)
            ByteDanceEffectProxy.beautyFeatureList.forEach {
                mEffectHelper.updateComposeNode(it, true)
            }
        } else {
            mEffectHelper.setComposeNodes(emptyArray())
        }
    }

    fun updateComposeNode(id:Int, value:Float):Boolean{
        // An unknown id returns false without touching the helper. A known id stores the value
        // before applying it.
        val node = ByteDanceEffectProxy.beautyFeatureList.find { it.id==id }
        node?.let {
            it.value = value
            return mEffectHelper.updateComposeNode(it, true)
        }
        return false
    }

    fun setMattingEnable(enable: Boolean) {
        JalvetecLogger.d("设置抠图开关 $enable")
        // The same task key is registered with the flag, toggling portrait matting.
        mEffectHelper.addAlgorithmTask(PortraitMattingAlgorithmByteTask.PORTRAIT_MATTING,enable)
    }

    fun getPreviewsSize():Size{
         // Returns 0x0 when no camera proxy exists.
         return mMediaProvider?.getCameraProxy()?.let {
            return Size(it.getPreviewWidth(), it.getPreviewHeight())
        }?: Size(0,0)
    }

    override val timestamp: Long get() {
        // Falls back to the base timestamp without a proxy.
        return mMediaProvider?.getCameraProxy()?.let {
            return it.getTimeStamp()
        }?:super.timestamp
    }

    override val isEnd: Boolean get() {
        // Rendering counts as ended once the base render ends or the camera stops running.
        return super.isEnd||!isCameraRunning()
    }
}
