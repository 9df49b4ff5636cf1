/*
 * Plays a full-screen filter video from the local cache as a global layer. createContent builds a
 * VideoHelper when the cached file exists. preLoad asks it for the frame at a scene time and hands
 * each decoded bitmap to a FullImageDrawable, and render draws whichever frame was last set. Size
 * comes from the current template's resolution. onSourceChange releases and rebuilds the helper.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Canvas
import android.graphics.Color

import com.jalvetec.egltools.gl.shader.CurtainShader
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.video.decode.gl.EffectFliter

import io.reactivex.Completable

class FilterDrawable(val url: String?) : BaseGlobalDrawable() {

    private var videoHelper: VideoHelper? = null
    /**
     * Looked up from the cache on each access.
     */
    private val path: String get() = CacheMgr.getFileLocalFilePath(url)
    val width: Int = SceneEntitySetMgr.mTemplateModel.resolution.width.toInt()
    val height: Int = SceneEntitySetMgr.mTemplateModel.resolution.height.toInt()

    private var fullImageDrawable = FullImageDrawable(width, height)

    /**
     * Forwarded to the full-image layer, so render applies it.
     */
    var alpha = 255
        set(value) {
            fullImageDrawable.alpha = value
            field = value
        }

    private fun initVideoHelper() {
        videoHelper = if (FileTools.exists(path)) {
            VideoHelper(path, width, height, CurtainShader(), EffectFliter())
        } else {
            null
        }
    }

    fun preLoad(sceneTime: Int, staticMode: Boolean = false, isFromSeek: Boolean = false): Completable {
        try {
            // With no helper, or when a RuntimeException is thrown while starting the preload, an
            // already completed Completable is returned instead.
            return videoHelper?.preLoad(sceneTime.toLong(), staticMode, isFromSeek) {
                fullImageDrawable.setImage(it)
            } ?: return Completable.complete()
        } catch (e: RuntimeException) {
            e.printStackTrace()
            return Completable.complete()
        }
    }

    fun render(sceneTime: Long, canvas: Canvas) {
        // sceneTime is not used; the frame shown is the last one delivered through preLoad.
        fullImageDrawable.renderImage(canvas)
    }

    fun release() {
        videoHelper?.release()
        videoHelper = null
    }

    private fun reloadVideoHelper() {
        release()
        initVideoHelper()
    }

    override fun createContent(): Boolean {
        initVideoHelper()
        return videoHelper != null
    }

    override fun prepare() {
        mLoadingPaint.color = Color.GRAY
        // The loading placeholder covers the whole screen.
        mLoadingRectF.set(0f, 0f, ViewUtils.screenWidth, ViewUtils.screenHeight)
    }

    override fun renderLoading(canvas: Canvas) {
        canvas.save()
        canvas.drawRoundRect(mLoadingRectF, 15f, 15f, mLoadingPaint)
        canvas.restore()
    }

    override fun getMaterialResourceUrl(): String {
        return url ?: ""
    }

    override fun onSourceChange() {
        reloadVideoHelper()
    }
}
