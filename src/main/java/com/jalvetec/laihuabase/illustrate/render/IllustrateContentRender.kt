/*
 * Draws the illustration's layers with an Android Canvas into a Surface backed by a SurfaceTexture
 * on an OES texture, so each frame can be sampled as a GL texture. onPrepare creates a worker
 * thread, picks hardware or software canvas locking, builds the texture and surface, and adds one
 * layer chosen by whether a template model exists. Scene changes either go straight to
 * JalvetecAniLayer or run a ValueAnimator whose fraction is written into mTransBean, which
 * drawToBuffer turns into mCanvasMatrix on each animated frame. Scene selection, layer updates and
 * layer release are posted to the worker thread, while fetchNewFrame draws and then latches the
 * frame into the texture.
 */
package com.jalvetec.laihuabase.illustrate.render

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.os.Build
import android.view.Surface
import android.view.animation.DecelerateInterpolator

import com.jalvetec.egltools.gl.common.GLConstants
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.laihuabase.illustrate.IllustrateMgr
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr
import com.jalvetec.laihuabase.illustrate.bean.IllustrateAnimatorBean
import com.jalvetec.laihuabase.illustrate.effect.v4.opengl.GlUtil
import com.jalvetec.laihuabase.illustrate.layer.BaseLayer
import com.jalvetec.laihuabase.illustrate.layer.ContentLayer
import com.jalvetec.laihuabase.illustrate.layer.JalvetecAniLayer
import com.jalvetec.laihuabase.illustrate.utils.AsyncThread
import com.jalvetec.xlog.JalvetecLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class IllustrateContentRender(private val context: Context) : BaseIllustrateRender(),
    ValueAnimator.AnimatorUpdateListener {

    /**
     * Set by checkHardwareSupport; when true, drawToBuffer locks the surface with
     * lockHardwareCanvas instead of lockCanvas.
     */
    private var USE_HARDWARE_ACCELRATED : Boolean = false

    val mLayerList = ArrayList<BaseLayer>()
    private var mIsAnimation = false
    /**
     * Shared transition state reused by every animation: startAnimation writes the matrices,
     * indices and duration, onAnimationUpdate writes progress, and drawToBuffer reads all of it
     * while mIsAnimation is true.
     */
    private val mTransBean = IllustrateAnimatorBean(Matrix(), Matrix(), 0L, 1f, 0, 0, Matrix(), Matrix()) //动画使用
    private var mTransAni : ValueAnimator? = null
    private var mTextureSurface : SurfaceTexture? = null
    private var mSurface : Surface? = null
    private var mIllustrateThread : AsyncThread? = null
    /**
     * Concatenated onto the canvas before the layers render; recomputed by showScene, or by
     * drawToBuffer on each frame while animating.
     */
    private val mCanvasMatrix = Matrix()
    private val mViewBox = RectF()

    /**
     * Set only inside showScene; until then drawToBuffer clears the buffer and runs the callback
     * but draws no layers.
     */
    private var mIsMatrixReady = false
    private var mFrameDrawCallback: ((canvas: Canvas, after: Boolean) -> Unit)? = null

    /**
     * The worker thread is created first because later scene and layer calls post to it; the
     * surface and layers take the current view size and rotation.
     */
    override fun onPrepare() {
        val now = System.currentTimeMillis()
        initThread()
        checkHardwareSupport()
        initSurface()
        initLayer()
        JalvetecLogger.d("初始化渲染层级耗时${System.currentTimeMillis() - now}")
    }

    private fun initAnimation() {
        // A new animator from 0 to 1 is built for each transition, so the listener and duration
        // always belong to one from/to pair.
        mTransAni = ValueAnimator.ofFloat(0f, 1f).apply {
            addUpdateListener(this@IllustrateContentRender)
            interpolator = DecelerateInterpolator(1.3f)
            addListener(mAnimationListener())
        }
    }

    private fun checkHardwareSupport() {
        // Hardware canvases default to on from API 26; when the developer switch is set, its
        // stored value replaces that default.
        USE_HARDWARE_ACCELRATED = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        //开发者调试，使用开发设置中的开关
        if(SPUtils.getBoolean("develop_status",false)) {
            USE_HARDWARE_ACCELRATED = SPUtils.getBoolean("develop_use_hardware_acceletaed",false)
        }
    }

    private fun initThread() {
        mIllustrateThread = AsyncThread().apply {
            init()
        }
    }

    override fun onViewSizeChange() {
        // Keeps the view box passed to calcSceneCanvasMatrix and the surface buffer size matched
        // to the view.
        mViewBox.set(0f, 0f, mViewWidth.toFloat(), mViewHeight.toFloat())
        mTextureSurface?.setDefaultBufferSize(mViewWidth, mViewHeight)
    }

    private fun initSurface() {
        // An OES (external) texture is used because a SurfaceTexture publishes its buffers as
        // external textures.
        mRenderTextureFormat = GLConstants.TextureFormat.Texture_Oes
        mRenderTextureId = GlUtil.createTextureObject(mRenderTextureFormat.value)
        JalvetecLogger.d("内容渲染 初始化,textureID : $mRenderTextureId")
        mTextureSurface = SurfaceTexture(mRenderTextureId)
        mSurface = Surface(mTextureSurface)
        mTextureSurface?.setDefaultBufferSize(mViewWidth, mViewHeight)
    }

    private fun initLayer() {
        // Only one layer is added: JalvetecAniLayer when a template model is present, otherwise
        // ContentLayer.
        val list = mLayerList
        if(IllustrateMgr.templateModel != null) {
            list.add(JalvetecAniLayer(context))
        }else {
            list.add(ContentLayer(context))
        }
        list.forEach {  layer ->
            layer.apply {
                setViewBox(mViewWidth, mViewHeight)
                onScreenRotation(mSceneRotation)
                // subscribe() with no handlers only starts the load; nothing here waits for it.
                tryLoadContent().subscribe()
            }
        }
    }

    /**
     * Each frame is cleared to transparent, given to the callback with after=false, drawn through
     * mCanvasMatrix, then given to the callback with after=true; unlockCanvasAndPost sits in
     * finally so the locked canvas is always posted, even if a layer throws.
     */
    private fun drawToBuffer() {
        val canvas: Canvas
        val surface = mSurface ?: return
        if(USE_HARDWARE_ACCELRATED) {
            //硬件加速
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                canvas = surface.lockHardwareCanvas()
            } else {
                canvas = surface.lockCanvas(null)
            }
        }else {
            canvas = surface.lockCanvas(null)
        }
        try {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        mFrameDrawCallback?.invoke(canvas, false)
        if(mIsMatrixReady) {
            // save/restoreToCount confines the scene matrix to the layers, so the after=true
            // callback draws in untransformed view coordinates.
            val count = canvas.save()
            val tansFrontMatrix = Matrix()
            canvas.concat(tansFrontMatrix)
            try {
                if(mIsAnimation) {
                    // While animating, the matrix is recomputed from mTransBean's current progress
                    // on every frame instead of reusing the value from showScene.
                    IllustrateMgr.calcSceneCanvasMatrix(mTransBean,mCanvasMatrix,mViewBox)
                }
                canvas.concat(mCanvasMatrix)
                for(layer in mLayerList) {
                     layer.render(canvas)
                }
            }finally {
                canvas.restoreToCount(count)
            }
        }
        mFrameDrawCallback?.invoke(canvas, true)

        } finally {
        surface.unlockCanvasAndPost(canvas)
        }
    }

    /**
     * updateTexImage must follow drawToBuffer so the buffer just posted is latched into
     * mRenderTextureId; nothing happens before initSurface has run.
     */
    override fun fetchNewFrame() {
        if(mTextureSurface == null) return
        drawToBuffer()
        mTextureSurface!!.updateTexImage()
    }

    /**
     * The layer teardown is only posted to the worker here, while the texture and both surfaces
     * are freed on the calling thread.
     */
    override fun onRelease() {
        val now = System.currentTimeMillis()
        releaseLayer()
        GlUtil.deleteTextureId(intArrayOf(mRenderTextureId))
        mSurface?.release()
        mTextureSurface?.release()
        releaseThread()
        JalvetecLogger.d("释放渲染层级耗时${System.currentTimeMillis() - now}毫秒")
    }

    private fun releaseThread() {
        mIllustrateThread?.release()
        mIllustrateThread = null
    }

    private fun releaseLayer() {
        mIllustrateThread?.post {
            mLayerList.forEach { layer ->
                layer.setRenderEnable(false)
                layer.release()
            }
            mLayerList.clear()
        }
    }

    /**
     * Index -1 reloads every scene into each content or template layer; any other index reloads
     * just that scene. cb is launched on the main thread once the loop has started the loads.
     */
    fun updateContentLayer(index: Int,cb: () -> Unit) {
        mIllustrateThread?.post {
            val scenes = IllustrateModelMgr.getScenes()
            JalvetecLogger.d("调用updateContentLayer index $index -  ${scenes.size} - ${mLayerList.size}")
            mLayerList.forEach { layer ->
                if (layer is ContentLayer || layer is JalvetecAniLayer) {
                    layer.prepare()
                    if(index == -1) {
                        layer.setScenes(scenes)
                        layer.tryLoadContent().subscribe()
                    }else {
                        // For example, index 2 calls setScene(scenes[2]) and tryLoadContent(2); an
                        // index outside the scene list throws on the worker thread.
                        layer.setScene(scenes[index])
                        layer.tryLoadContent(index).subscribe()
                    }
                }
            }
            GlobalScope.launch(Dispatchers.Main) {
                cb.invoke()
            }
        }

    }

    /**
     * With no bean, a static one is built from the scene's own matrix as both start and end with
     * progress 1, so the computed canvas matrix frames that scene at rest.
     */
    fun showScene(index: Int,b: IllustrateAnimatorBean?) {
        JalvetecLogger.d("调用showScene ${mLayerList.size} null ${mIllustrateThread == null}")
        mIllustrateThread?.post {
            IllustrateMgr.currIndex = index
            val animatorBean = b ?: IllustrateModelMgr.getScene(index)?.let {
                IllustrateAnimatorBean(it.localJudgeBean.matrix,it.localJudgeBean.matrix,0,1f,index,index,Matrix(),Matrix())
            }
            IllustrateMgr.calcSceneCanvasMatrix(animatorBean,mCanvasMatrix,mViewBox)
            mIsMatrixReady = true
        }
    }

    /**
     * Acts only on a running animator. ValueAnimator.cancel also delivers onAnimationEnd, which
     * shows mTransBean.endIndex; a non-negative index then asks showScene for that scene as well.
     */
    fun stopAnimation(index: Int = -1) {
        mTransAni?.let { animator ->
            if(animator.isRunning) {
                animator.cancel()
                mLayerList.forEach {
                    it.resetMatrix()
                }
                if(index >= 0)
                    showScene(index,null)
            }
        }
    }

    fun changeIndex(from: Int, to: Int) {
        if(from == to) return
        JalvetecLogger.d("call changeIndex $from to $to")
        // Template scenes switch inside JalvetecAniLayer without the camera transition.
        if(IllustrateMgr.isUseFromJalvetecTemplate()) {
            mLayerList.forEach { layer ->
                if(layer is JalvetecAniLayer) {
                    layer.changeSceneIndex(to)
                }
            }
        }else {
            startAnimation(from,to)
        }
    }

    /**
     * Does nothing unless both scenes exist. Cancelling first lets the previous animator finish
     * its end callback before mTransBean is overwritten.
     */
    private fun startAnimation(from: Int, to: Int) {
        val toScene = IllustrateModelMgr.getScene(to) ?: return
        val fromScene = IllustrateModelMgr.getScene(from) ?: return
        mTransAni?.cancel()
        initAnimation()
        mTransAni?.let {animator ->
            mTransBean.fromMatrix.set(fromScene.localJudgeBean.matrix)
            mTransBean.endMatrix.set(toScene.localJudgeBean.matrix)

            //全局的
            val toGlobal = IllustrateModelMgr.getGlobalVisuals(from)
            val fromGlobal = IllustrateModelMgr.getGlobalVisuals(to)
            // The global visual matrices are copied only when both are found; otherwise mTransBean
            // keeps the values from the previous transition.
            if(toGlobal != null && fromGlobal != null) {
                mTransBean.fromVisualsMatrix.set(toGlobal.matrix)
                mTransBean.endVisualsMatrix.set(fromGlobal.matrix)
            }

                // The duration depends on the translation part of each scene matrix: a from
                // translation of (100, 400) and an end of (100, 1200) give fromXY (100, 400) and
                // endXY (100, 1200), which getSceneAnimatorTimeMs turns into milliseconds along
                // with the from-scene slot height.
                val fromValue = FloatArray(9)
                val endValue = FloatArray(9)
                mTransBean.fromMatrix.getValues(fromValue)
                mTransBean.endMatrix.getValues(endValue)
                val fromXY = PointF(fromValue[Matrix.MTRANS_X], fromValue[Matrix.MTRANS_Y])
                val endXY = PointF(endValue[Matrix.MTRANS_X], endValue[Matrix.MTRANS_Y])
                resetXY(from,to)
                val duration =  IllustrateModelMgr.getSceneAnimatorTimeMs(fromXY, endXY,  fromScene.slots.bounds.height)
                JalvetecLogger.d("开始动画，从${fromXY.x},${fromXY.y} 到 ${endXY.x},${endXY.y}, 时长 $duration")
                mTransBean.duration = duration
                mTransBean.fromIndex = from
                mTransBean.endIndex = to
                animator.duration = duration
                animator.start()
        }
    }

    private fun resetXY(from: Int, to: Int) {
    }

    /**
     * At the end of a transition, the target scene becomes current and its static matrix is
     * requested, so frames stop recomputing the animated matrix; every layer is then told the new
     * animation state.
     */
    private fun animationUpdate(isAnimation: Boolean) {
        JalvetecLogger.d("call animationUpdate ${isAnimation}")
        if(!isAnimation) {
            IllustrateMgr.currIndex = mTransBean.endIndex
            // Only the first ContentLayer in the list is updated.
            val contentLayer = mLayerList.firstOrNull { it is ContentLayer } as? ContentLayer
            contentLayer?.setCurrIndex(mTransBean.endIndex)
            showScene(mTransBean.endIndex,null)
        }
        mLayerList.forEach { layer ->
            layer.onAnimationChange(isAnimation)
        }
    }

    fun getRenderLayerList() : ArrayList<BaseLayer> {
        return mLayerList
    }

    /**
     * Replaces any earlier callback; it runs twice per frame, before and after the layers.
     */
    fun setFrameDrawCallback(cb : (canvas: Canvas,after: Boolean) -> Unit) {
        mFrameDrawCallback = null
        mFrameDrawCallback = cb
    }

    /**
     * Stores the animator's current fraction, from 0 to 1, which drawToBuffer reads on the next
     * frame.
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        animation?.let { ani ->
            mTransBean.progress = ani.animatedFraction
        }
    }

    /**
     * Uses the time of the frame most recently latched by updateTexImage, and the base value
     * before the SurfaceTexture exists.
     */
    override val timestamp: Long get() {
        return mTextureSurface?.timestamp ?: super.timestamp
    }

    /**
     * Keeps mIsAnimation in step with the animator's lifecycle and passes each change to
     * animationUpdate.
     */
    inner class mAnimationListener : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            mIsAnimation = true
            animationUpdate(mIsAnimation)
        }

        override fun onAnimationEnd(animation: Animator) {
            mIsAnimation = false
            animationUpdate(mIsAnimation)
        }

        override fun onAnimationCancel(animation: Animator) {

        }

        override fun onAnimationRepeat(animation: Animator) {
            mIsAnimation = true
            animationUpdate(mIsAnimation)
        }

    }
}
