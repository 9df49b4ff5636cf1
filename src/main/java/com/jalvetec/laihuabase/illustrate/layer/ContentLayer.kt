/*
 * Draws the main illustration content: global ornaments (static images or GIFs) from
 * IllustrateModelMgr, with the scene renders on top. setScenes or setScene fill the scene list and
 * rebuild the ornaments. tryLoadContent then prepares and loads both lists against the view box,
 * and render draws ornaments first, then scenes. Taps, video and GIF control go only to the scene
 * at mCurrIndex. Animation changes pause or resume that scene's media.
 */
package com.jalvetec.laihuabase.illustrate.layer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix

import com.jalvetec.framework.utils.function.getSafeNull
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr
import com.jalvetec.laihuabase.illustrate.base.BaseOrnamentRender
import com.jalvetec.laihuabase.illustrate.ornament.GifOrnamentRender
import com.jalvetec.laihuabase.illustrate.ornament.ImageOrnamentRender
import com.jalvetec.laihuabase.illustrate.scene.IllustrateSceneRender
import com.jalvetec.laihuabase.model.illustrate.IllustrateScene
import com.jalvetec.laihuabase.model.illustrate.IllustrateStepVisuals
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.Completable

import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList

class ContentLayer(context: Context) : BaseLayer(context) {

    /**
     * Copy-on-write lists let render iterate while scenes or ornaments are replaced from another
     * thread without a ConcurrentModificationException.
     */
    private val mSceneRender = CopyOnWriteArrayList<IllustrateSceneRender>()
    private val mOrnamentRender = CopyOnWriteArrayList<BaseOrnamentRender>()
    /**
     * Position in mSceneRender, not scene.index, used for tap and media routing.
     */
    private var mCurrIndex = 0
    private var mEnableDoubleClick = true
    private var mEnableSingleClick = true

    /**
     * Releases and drops every existing scene render, then adds each scene. Ornaments are rebuilt
     * once per scene, and with an empty list they stay as they were.
     */
    override fun setScenes(scenes: ArrayList<IllustrateScene>) {
        super.setScenes(scenes)
        mSceneRender.forEach {
            it.release()
        }
        mSceneRender.clear()
        scenes.forEach {
            setScene(it)
        }
        JalvetecLogger.d("调用setScenes，数量" + mSceneRender.size + " - " + scenes.size)
    }

    override fun setScene(scene: IllustrateScene) {
        // Matches on scene.index, so a repeated index replaces the scene data of the existing
        // render instead of adding a second one.
        val existScene = mSceneRender.firstOrNull { it.scene.index == scene.index }
        if(existScene != null) {
            existScene.scene = scene
        } else {
            mSceneRender.add(IllustrateSceneRender(context, scene))
        }
        setOrnament()
    }

    /**
     * Old ornament renders are disabled and released, then one render per supported global visual
     * is added in model order.
     */
    private fun setOrnament() {
        mOrnamentRender.forEach {
            it.setRenderEnable(false)
            it.release()
        }
        mOrnamentRender.clear()
        IllustrateModelMgr.getGlobalVisuals().forEach{ visuals ->
            getOrnamentRender(visuals.assetType, visuals)?.let {
                mOrnamentRender.add(it)
                // Skips the error log for visuals that produced a render; unsupported asset types
                // are logged and dropped.
                return@forEach
            }
            JalvetecLogger.e("不支持的类型" + visuals.assetType)
        }
    }

    private fun getOrnamentRender(type: String, visuals: IllustrateStepVisuals): BaseOrnamentRender?  = when(type) {
        "image" -> {
            // The suffix check ignores case, so an "image" asset at "a.GIF" gets the animated GIF
            // render.
            if(visuals.assetUrl.endsWith("gif", true)) {
                GifOrnamentRender(-1, visuals)
            } else {
                ImageOrnamentRender(visuals)
            }
        }
        "gif" -> {
            GifOrnamentRender(-1, visuals)
        }
        else -> null
    }

    override fun tryLoadContent(): Completable {
        return tryLoadContent(-1)
    }

    /**
     * The index is only logged; every ornament and scene is loaded. The work runs inside create,
     * so nothing happens until the Completable is subscribed.
     */
    override fun tryLoadContent(index: Int): Completable {
        return Completable.create{
            JalvetecLogger.d("tryLoadContent index $index - size ${mSceneRender.size}")
            mOrnamentRender.forEach { render ->
                render.setStaticModel(mIsStatic)
                // Elements are read before the load call; calcGlobalMatrix fits them into the view
                // box.
                val elements = render.elements
                // The inner Completables are subscribed with no handlers, so their errors and
                // completion are not observed here.
                render.tryLoadContent().subscribe()
                render.calcGlobalMatrix(mViewBox, elements)
                render.showEnterAni()
            }
            mSceneRender.forEach {
                it.setStaticModel(mIsStatic)
                // Each scene gets the view box before it loads.
                it.prepare(mViewBox)
                it.tryLoadContent().subscribe()
            }
            it.onComplete()
        }
    }

    fun setCurrIndex(index: Int) {
        mCurrIndex = index
    }

    override fun prepare() {

    }

    override fun render(canvas: Canvas) {
        if(mIsRender.get()) {
            renderAll(canvas)
        }
    }

    /**
     * Ornaments are drawn first, so scenes paint over them. Each group has its own save and a
     * restoreToCount in finally, so a render that throws cannot leave the canvas state unbalanced.
     * The identity matrix leaves coordinates unchanged.
     */
    private fun renderAll(canvas: Canvas) {
        Matrix().let { matrix ->
            val layerCount = canvas.save()
            canvas.concat(matrix)
            try {
                mOrnamentRender.forEach {
                    it.render(canvas)
                }
            } finally {
                canvas.restoreToCount(layerCount)
            }
        }
        Matrix().let { matrix ->
            val layerCount = canvas.save()
            canvas.concat(matrix)
            try {
                mSceneRender.forEach {
                    val startTime = System.currentTimeMillis()
                    it.render(canvas)
                    val costTime = System.currentTimeMillis() - startTime
                    // 16 ms is about one frame at 60 Hz; scenes slower than that are logged with
                    // their index.
                    if(costTime >= 16) {
                        JalvetecLogger.d("绘制${it.scene.index} 耗时$costTime")
                    }
                }
            } finally {
                canvas.restoreToCount(layerCount)
            }
        }
    }

    override fun release() {
        mSceneRender.forEach {
            it.release()
        }
        mOrnamentRender.forEach {
            it.release()
        }
    }

    fun setEnableDoubleClick(enable: Boolean) {
        mEnableDoubleClick = enable
    }

    fun setEnableSingleClick(enable: Boolean) {
        mEnableSingleClick = enable
    }

    /**
     * Tap tests go only to the scene render at mCurrIndex; a disabled flag or a null lookup gives
     * false.
     */
    override fun isDoubleTap(x: Float, y: Float): Boolean {
        if(!mEnableDoubleClick) {
            return false
        }
        return mSceneRender.getSafeNull(mCurrIndex)?.isDoubleTap(x, y) ?: false
    }

    override fun isSingleTap(x: Float, y: Float): Boolean {
        if(!mEnableSingleClick) {
            return false
        }
        return mSceneRender.getSafeNull(mCurrIndex)?.isSingleTap(x, y) ?: false
    }

    override fun isUnderLayer(x: Float, y: Float): Boolean {
        return mSceneRender.getSafeNull(mCurrIndex)?.isUnderView(x, y) ?: false
    }

    fun setVideoVolume(volume: Float) {
        mSceneRender.getSafeNull(mCurrIndex)?.setVideoVolume(volume)
    }

    fun pauseVideo() {
        mSceneRender.getSafeNull(mCurrIndex)?.handleVideo(true)
    }

    fun resumeVideo() {
        mSceneRender.getSafeNull(mCurrIndex)?.handleVideo(false)
    }

    fun getVideoIsPlaying(): Boolean? = mSceneRender.getSafeNull(mCurrIndex)?.getVideoIsPlaying()

    fun pauseGIF() {
        mSceneRender.getSafeNull(mCurrIndex)?.handleGif(true)
    }

    fun resumeGIF() {
        mSceneRender.getSafeNull(mCurrIndex)?.handleGif(false)
    }

    /**
     * Starting an animation pauses the current scene's video and GIF. Ending it resumes only the
     * GIF, so the video stays paused until resumeVideo is called.
     */
    override fun onAnimationChange(isAnimation: Boolean) {
        super.onAnimationChange(isAnimation)
        if(isAnimation) {
            pauseVideo()
            pauseGIF()
        } else {
            resumeGIF()
        }
    }

    override fun resetMatrix() {
        super.resetMatrix()
        mMatrix.reset()
    }
}
