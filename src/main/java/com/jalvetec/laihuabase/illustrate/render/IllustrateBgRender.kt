/*
 * Turns a background image file into a 2D GL texture covering the whole view.
 * loadBackgroundTexture resolves a file path through IllustrateModelMgr and returns early if it
 * matches the last one. Otherwise it posts a block to glThread that deletes the old texture,
 * stretches the image onto a transparent bitmap the size of the view and uploads that bitmap as
 * the new texture. A missing file posts a block that only deletes the texture. prepare switches
 * the format to Texure2D before the first load.
 */
package com.jalvetec.laihuabase.illustrate.render

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff

import com.jalvetec.egltools.gl.common.GLCommon
import com.jalvetec.egltools.gl.common.GLConstants
import com.jalvetec.egltools.gl.egl.GLThread
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr
import com.jalvetec.laihuabase.illustrate.effect.v4.opengl.GlUtil
import com.jalvetec.laihuabase.utils.isFileExists

import io.reactivex.disposables.Disposable

class IllustrateBgRender (val glThread : GLThread) : BaseIllustrateRender() {

    private var mDisposable : Disposable ?= null
    /**
     * Updated only inside the posted blocks, so several calls made before glThread runs them can
     * each pass the equality check below.
     */
    private var mLastBackground = ""

    override fun onViewSizeChange() {
    }

    /**
     * The default index -1 is passed unchanged to both IllustrateModelMgr lookups.
     */
    fun loadBackgroundTexture(index: Int = -1) {
        val background : String = IllustrateModelMgr.getBackground(index)
        val bgUrl : String = IllustrateModelMgr.getResourceUrl(background, index)

        if(mLastBackground == bgUrl){
            return
        }
        if(bgUrl.isFileExists()) {
            glThread.postFirst({
                mLastBackground = bgUrl

                releaseBackgroundTexture()
                // The !! throws inside the posted block if no bitmap is returned.
                val transparentBitmap = ImageUtils.getTranBitmap(mViewWidth, mViewHeight)!!
                val canvas = Canvas(transparentBitmap)
                val render = ImageUtils.getImageFromPath(bgUrl)
                val matrix = Matrix()
                render?.let {
                    // 将背景图拉伸到整个视图大小
                    run {
                        // Scales each axis independently from the origin, so aspect ratio is not
                        // kept, e.g. a 540x960 image in a 1080x1920 view scales by 2.0 on both
                        // axes.
                        matrix.postScale(
                            1.0f * mViewWidth / it.width,
                            1.0f * mViewHeight / it.height,
                            0f,
                            0f
                        )
                    }
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                    canvas.drawBitmap(it, matrix, null)
                }
                try {
                    // Runs even when render is null, which uploads a fully transparent bitmap. If
                    // it throws, the id stays -1 from the earlier release.
                    mRenderTextureId = GLCommon.loadTexture(transparentBitmap)
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // Both bitmaps are recycled whether or not the upload succeeded.
                    ImageUtils.recycle(render)
                    ImageUtils.recycle(transparentBitmap)
                }
            }, false)
        }else {
            glThread.postFirst({
                mLastBackground = ""
                releaseBackgroundTexture()
            }, false)
        }
    }

    override fun onPrepare() {
        mRenderTextureFormat = GLConstants.TextureFormat.Texure2D
        loadBackgroundTexture()
    }

    /**
     * Unlike loadBackgroundTexture, this deletes the texture on the calling thread rather than
     * posting to glThread.
     */
    override fun onRelease() {
        mLastBackground = ""
        releaseBackgroundTexture()
        mDisposable?.dispose()
    }

    private fun releaseBackgroundTexture() {
        if (mRenderTextureId != -1) {
            // The field is reset before deletion so it never holds an id that has already been
            // deleted.
            val cacheId = mRenderTextureId
            mRenderTextureId = -1
            GlUtil.deleteTextureId(intArrayOf(cacheId))
        }
    }
}
