/*
 * A SurfaceView that hosts a GL preview and records from it. When the surface is created it builds
 * an IllustrateGLRender and queues its setup, then a RefreshTimer calls run() at 60 fps to request
 * frames and hand each one to the recorder, if there is one. Camera, filter, matting and beauty
 * calls go to the camera render, often queued through runOnGLThread. Scene and animation calls go
 * to the content render's layers. When the surface is destroyed, drawing stops first, then the
 * renderer is released, then the destroy callback fires. The view's state is mGLRender, the
 * surface-valid flag and the current zoom factor mBaseScale.
 */
package com.jalvetec.video.illustrate.widget

import android.content.Context
import android.graphics.Canvas
import android.opengl.EGLContext
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView

import com.jalvetec.laihuabase.illustrate.IllustrateMgr
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr
import com.jalvetec.laihuabase.illustrate.effect.v4.EffectHelper
import com.jalvetec.laihuabase.illustrate.effect.v4.effect.EffectInterface
import com.jalvetec.laihuabase.illustrate.effect.v4.effect.EffectManager
import com.jalvetec.laihuabase.illustrate.layer.BaseLayer
import com.jalvetec.laihuabase.illustrate.layer.ContentLayer
import com.jalvetec.laihuabase.illustrate.layer.JalvetecAniLayer
import com.jalvetec.laihuabase.illustrate.manger.RecordManger
import com.jalvetec.laihuabase.illustrate.render.IllustrateCameraRender
import com.jalvetec.laihuabase.illustrate.render.IllustrateContentRender
import com.jalvetec.laihuabase.illustrate.render.IllustrateGLRender
import com.jalvetec.laihuabase.illustrate.render.IllustrateInfoRender
import com.jalvetec.laihuabase.utils.RefreshTimer
import com.jalvetec.xlog.JalvetecLogger

class IllustrateView : SurfaceView,SurfaceHolder.Callback, EffectInterface.OnEffectListener, Runnable {

    private val mEffectHelper: EffectHelper

    private var mGLRender: IllustrateGLRender? = null

    private var mRefreshTimer:RefreshTimer? = null

    private var mIsSurfaceValidate = false

    /**
     * Minimum zoomed viewport size, set to 30% of the surface size in surfaceChanged. Both are 0
     * until the first size change.
     */
    private var mMinScaleWidth = 0f
    private var mMinScaleHeight = 0f

    /**
     * Accumulated zoom factor. Each pinch multiplies it, and it goes back to 1 whenever the
     * viewport returns to full size.
     */
    private var mBaseScale = 1f

    /**
     * Invoked inside the queued GL setup, after the render and effects are ready, so it runs on
     * the GL thread.
     */
    internal var mSurfaceReadyCallback:(()->Unit)? = null

    private var mSurfaceDestroyCallback:(()->Unit)?=null

    private var mIsInDrag = false

    /**
     * The EGL context the renderer shares. startEncoder needs it as well, so bind it before the
     * surface is created.
     */
    private var mShareContext: EGLContext? = null

    private var mViewTag = 0

    fun bindShareContext(ctx:EGLContext?) {
        mShareContext = ctx
    }

    fun setViewTag(tag:Int) {
        mViewTag = tag
    }

    fun onScreenRotate(rotation:Int) {
        mGLRender?.onScreenRotate(rotation)
    }

    /**
     * Creates the render with the shared context and prepares it on the holder's surface. It then
     * queues GL setup in dependency order: render init, effect helper init and status recovery,
     * surface size, display rotation, and last the ready callback.
     */
    private fun initRender() {
        IllustrateGLRender(context,mEffectHelper,mShareContext).also {
            mGLRender =  it
        }?.let { render ->
            render.prepare(holder.surface)
            runOnGLThread({
                render.initRender()
                initEffectHelper()
                render.onSurfaceCreated(width, height)
                render.onScreenRotate(display.rotation)
                mSurfaceReadyCallback?.invoke()
            })

        }
    }

    private fun initScaleLimit(width:Int,height:Int) {
        mMinScaleWidth = width * 0.3f
        mMinScaleHeight = height * 0.3f
    }

    /**
     * Captures the current render, drops its pending GL tasks and queues the release. The identity
     * check keeps a newer render created in the meantime, along with the effect helper, from being
     * torn down.
     */
    private fun releaseRender() {
        val smallVideoEditor = IllustrateModelMgr
        JalvetecLogger.d("演示页面：releaseRender ")
        val render = mGLRender
        removeAllGLThreadTask()
        runOnGLThread({
            if (mGLRender === render) {
                mEffectHelper.destroy()
                mGLRender = null
            }
            render?.releaseRender()
        })

    }

    fun onDestroy() {
      JalvetecLogger.d("演示页面： onDestroy")
    }

    fun changeViewport(width:Int,height:Int) {
        mEffectHelper.onSurfaceChanged(width, height)
    }

    /**
     * Example: type 4 stops the camera (when autoOpenCamera is set), turns on the animation
     * background and keeps the layer rendering. Type 1 starts the camera and disables rendering of
     * the found layer.
     */
    fun changeFillType(type:Int,autoOpenCamera:Boolean) {
        runOnGLThread({
            if (autoOpenCamera) enableCamera(type != 4)
            if (IllustrateMgr.isUseFromJalvetecTemplate()) {
                // Both branches yield the layer they found, so the trailing setRenderEnable
                // applies to the JalvetecAniLayer or the ContentLayer.
                getContentRenderLayerList().firstOrNull{ it is JalvetecAniLayer }?.also { layer ->
                    (layer as JalvetecAniLayer).setRenderAnimBgEnable(type == 4)
                }
            } else {
                getContentRenderLayerList().firstOrNull{ it is ContentLayer }
            }?.also { layer ->
                layer.setRenderEnable(type != 1)
            }
        }, true)
    }

    /**
     * Idempotent: it only starts a stopped camera or stops a running one, and logs otherwise. It
     * does nothing without a camera render.
     */
    fun enableCamera(enable:Boolean) {
        getCameraRender()?.also { render ->
            if (enable) {
                if (!render.isCameraRunning()) {
                    render.startCamera()
                } else {
                    JalvetecLogger.d("当前摄像头正在运行，忽略")
                }
            } else {
                if (render.isCameraRunning()) {
                    render.stopCamera()
                } else {
                    JalvetecLogger.d("当前摄像头已经停止运行，忽略")
                }
            }
        }
    }

    /**
     * Pending GL tasks are cleared before switching. The effect helper is told about the change
     * even when there is no camera render.
     */
    fun switchCamera(type:Int) {
        getCameraRender()?.also { render ->
            removeAllGLThreadTask()
            render.switchCamera(type)
        }
        mEffectHelper.onCameraChanged()
    }


    fun updateVirtualBackground() {
        getCameraRender()?.loadVirBackgroundToTexture()
    }

    fun updateBackground(index: Int = -1) {
        mGLRender?.updateBackground(index)
    }

    /**
     * Maps a 0–100 slider value to an intensity, for example 50 gives 0.5.
     */
    fun updateBeautify(id:Int, value:Int) {
        val intensity = value / 100f
        getCameraRender()?.updateComposeNode(id, intensity)
    }


    private fun getCameraRender():IllustrateCameraRender? = mGLRender?.getCameraRender()


    fun setBeautifyEnable(enable:Boolean){
        getCameraRender()?.setEffectEnable(enable)
    }


    private fun removeAllGLThreadTask() {
        mGLRender?.clearGLThreadCallback()
    }

    /**
     * Enabling only sets the flag. setFilterResource then applies a resource at intensity 1 while
     * the flag is on. Disabling also queues a reset of the filter to none at 0.
     */
    fun setFilterEnable(enable:Boolean) {
        mEffectHelper.setFilterEnable(enable)
        if (!enable) {
            runOnGLThread({
                getCameraRender()?.setFilter(null, 0.0f)
            }, true)
        }
    }

    internal fun initEffectHelper()  {
        mEffectHelper.init()
        mEffectHelper.recoverStatus()
    }

    fun setFilterResource(res:String) {
        if (mEffectHelper.isEnableFilter) {
            runOnGLThread({
                getCameraRender()?.setFilter(res, 1f)
            }, true)
        }
    }

    /**
     * Cancels queued GL work, then marks the effects initialized and on and applies the saved
     * settings for this view's tag.
     */
    override fun onEffectInitialized() {
        removeAllGLThreadTask()
        runOnGLThread({
            mEffectHelper.setIsInitlization(true)
            mEffectHelper.isEffectOn = true
            updateEffectSetting()
        }, true)
    }

    /**
     * Settings are looked up by mViewTag, so setViewTag must be called before effects initialize
     * or the default tag 0 is used.
     */
    private fun updateEffectSetting()  {
        val settingBean = IllustrateMgr.getSettingBean(mViewTag)
        JalvetecLogger.d("是否开启抠图？ ${settingBean.enableMatting} - $mViewTag")
        getCameraRender()?.also { render ->
            render.setMattingEnable(settingBean.enableMatting)
            render.setEffectEnable(settingBean.enableBeautify)
            if (settingBean.enableFilter) {
                render.setFilter(settingBean.filterResPath)
            } else {
                render.setFilter(null)
            }
        }

    }

    fun setMattingEnable(enable:Boolean) {
        getCameraRender()?.setMattingEnable(enable)
    }

    fun onLongPressed(x:Float,y:Float) {
        JalvetecLogger.d("长按摄像头")
        mIsInDrag = false

    }

    fun isUnderView(x:Float,y:Float) : Boolean {
        return false
    }

    /**
     * Example with a 1000x2000 view and min 300x600: base 1 and scale 0.5 gives 500x1000, which is
     * applied, and base becomes 0.5. Scale 2.5 from there gives 1250x2500, which resets to full
     * size with base 1. A result of 200x400 or exactly 1000x2000 matches neither branch, so the
     * viewport and base stay as they were. The method always returns true.
     */
    fun onScale(scale:Float,scaleX:Float,scaleY:Float) : Boolean {
        val realScale = mBaseScale * scale
        val scaleWidth = (width * realScale).toInt()
        val scaleHeight = (height * realScale).toInt()
        JalvetecLogger.d("缩放比例 $realScale,缩放大小${scaleWidth}x$scaleHeight")
        // Scale only while above the minimum size and not yet covering the full view; otherwise snap back to full size
        if ((scaleWidth > mMinScaleWidth || scaleHeight > mMinScaleHeight) && (scaleWidth < width || scaleHeight < height)) {
            changeViewport(scaleWidth, scaleHeight)
            mBaseScale = realScale
        } else if (scaleWidth > width || scaleHeight > height) {
            changeViewport(width, height)
            mBaseScale = 1f
        }
        return true
    }


    /**
     * Moves are forwarded to the effect helper only while mIsInDrag is set. onUp and onLongPressed
     * clear it.
     */
    fun onMove(x:Float,y:Float) {
        if (mIsInDrag) {
            JalvetecLogger.d("onMove ${x}x$y")
            mEffectHelper.onMove(x, y)
        }
    }

    fun onUp() {
        mEffectHelper.onUp()
        mIsInDrag = false
    }

    fun updateContentLayer(index: Int = -1,cb:()->Unit) {
        // Without a renderer yet (no surface) there is nothing to load: the surface-ready update loads the
        // content, and the caller's follow-up (e.g. the scene thumbnails) still runs.
        getContentRender()?.updateContentLayer(index, cb) ?: cb()
    }

    fun showScene(index:Int) {
        getContentRender()?.showScene(index, null)
    }



    fun changeIndex(from:Int,to:Int) {
        getContentRender()?.changeIndex(from,to)
    }

    /**
     * Gives a fresh empty list when there is no renderer, so callers' firstOrNull finds nothing
     * and they skip their work.
     */
    fun getContentRenderLayerList(): ArrayList<BaseLayer> {
        return getContentRender()?.getRenderLayerList() ?: ArrayList()
    }

    fun getInfoRenderLayerList(): ArrayList<BaseLayer> {
        return getInfoRender()?.getRenderLayerList() ?: ArrayList()
    }

    private fun getContentRender():IllustrateContentRender? = mGLRender?.getContentRender()

    private fun getInfoRender():IllustrateInfoRender? = mGLRender?.getInfoRender()

    fun stopAnimation(index: Int = -1) {
        getContentRender()?.stopAnimation(index)
    }

    /**
     * The wrapper is attached to the first JalvetecAniLayer present at call time. If the renderer
     * or layer does not exist yet, the listener is not registered.
     */
    fun setOnAnimationPlayListener(listener: JalvetecAniLayer.AnimationPlayListener) {
        getContentRenderLayerList().firstOrNull { it is JalvetecAniLayer }?.also { layer ->
            if (layer is JalvetecAniLayer) {
                layer.setOnAnimationPlayListener(object : JalvetecAniLayer.AnimationPlayListener{
                    override fun onProgress(sceneIndex: Int, progress: Int, total: Int) {
                        listener.onProgress(sceneIndex,progress,total)
                    }

                    override fun onPlayEnd() {
                        listener.onPlayEnd()
                    }
                })
            }
        }
    }

    fun handleAnimPlay(isPause: Boolean) {
        getContentRenderLayerList().firstOrNull{ it is JalvetecAniLayer }?.also { layer ->
            if (layer is JalvetecAniLayer) {
                if (isPause) {
                    layer.pausePlay()
                } else {
                    layer.resumePlay()
                }
            }
        }
    }

    /**
     * The callback is dropped if no info render exists yet, so call this after the surface is
     * ready.
     */
    fun setFrameDrawCallback(cb:(Canvas,Boolean)->Unit) {
        getInfoRender()?.setFrameDrawCallback(cb)
    }

    fun setOnSurfaceReadyCallback(cb:()->Unit) {
        mSurfaceReadyCallback = cb
    }

    fun setOnSurfaceDestroyCallback(cb:()->Unit) {
        mSurfaceDestroyCallback = cb
    }


    fun setWatermarkEnable(enable:Boolean) {
        getInfoRender()?.setEnableWatermark(enable)
    }


    /**
     * Tasks are silently dropped while mGLRender is null, which is the case before surfaceCreated
     * and once a release has cleared it.
     */
    private fun runOnGLThread(task:()->Unit,postFirst:Boolean = false) {mGLRender?.runOnGLThread(task,false,postFirst)}

    /**
     * The timer drives this view's run() as its Runnable at 60 frames per second.
     */
    private fun startRefresher() {
        mRefreshTimer = RefreshTimer().also {
            it.init(this)
            it.runWithFPS(60)
        }
        JalvetecLogger.d("call start refresher,surface ready? $mIsSurfaceValidate")
    }

    private fun stopRefresher() {
        JalvetecLogger.d("call stop Refresher")
        mRefreshTimer?.stop()
        mRefreshTimer = null
    }

    /**
     * Frames are requested only while the surface is valid and a render exists. The request
     * callback lets an active recorder copy the render's texture.
     */
    override fun run() {
        if (mIsSurfaceValidate) {
            mGLRender?.let { render ->
                render.requestRender({
                    mEncoderMgr?.copyTextureToSelf(render)
                })
            }
        }
    }


    internal var mEncoderMgr: RecordManger? = null

    /**
     * Recording uses the bound share context. Without one it returns false and neither stores nor
     * starts the manager.
     */
    fun startEncoder(mgr:RecordManger):Boolean {
        mShareContext?.also {
            mEncoderMgr = mgr
            mgr.start(it)
            return true
        }
        return false
    }

    /**
     * Each constructor registers this view as its holder's callback and creates a preview-type
     * EffectHelper that reports initialization back to onEffectInitialized.
     */
    constructor(context: Context) : super(context) {
        holder.addCallback(this)
        mEffectHelper = EffectHelper(context,EffectManager.EffectType.PREVIEW).also {
            it.setOnEffectListener(this)
        }
        mBaseScale = 1f
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        holder.addCallback(this)
        mEffectHelper = EffectHelper(context,EffectManager.EffectType.PREVIEW).also {
            it.setOnEffectListener(this)
        }
        mBaseScale = 1f
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        holder.addCallback(this)
        mEffectHelper = EffectHelper(context,EffectManager.EffectType.PREVIEW).also {
            it.setOnEffectListener(this)
        }
        mBaseScale = 1f
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        holder.addCallback(this)
        mEffectHelper = EffectHelper(context,EffectManager.EffectType.PREVIEW).also {
            it.setOnEffectListener(this)
        }
        mBaseScale = 1f
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        val width = width
        val height = height
        JalvetecLogger.d("call onSurfaceCreated ${width}x$height,refreshRate ${display.refreshRate}")
        initRender()
        // The surface is marked valid only after initRender() has queued setup, and the refresher
        // starts last, so run() never requests a frame before a renderer exists. A holder without
        // a surface (no display) gets no frames drawn.
        mIsSurfaceValidate = holder.surface != null
        startRefresher()
    }

    /**
     * Every size change recomputes the zoom limits and restores a full-size viewport, so any pinch
     * zoom is lost.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        JalvetecLogger.d("onSurfaceChanged ${width}x$height")
        mGLRender?.onViewSizeChange(width, height)
        initScaleLimit(width, height)
        changeViewport(width, height)
        mBaseScale = 1f
    }

    /**
     * The flag is cleared and the timer stopped before the release is queued, so run() requests no
     * frame from a render being torn down. The destroy callback fires last.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        JalvetecLogger.d("onSurfaceView destroy")
        mIsSurfaceValidate = false
        stopRefresher()
        releaseRender()
        mSurfaceDestroyCallback?.invoke()
    }



}
