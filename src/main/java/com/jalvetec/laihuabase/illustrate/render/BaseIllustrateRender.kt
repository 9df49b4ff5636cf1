/*
 * Base for renderers that expose a view size and a texture description (id, format, size, flips,
 * rotation) to a caller through read-only getters, while subclasses fill in the fields.
 * setViewSize must run before prepare, because prepare throws while either dimension is still -1.
 * prepare clears the end flag and then calls onPrepare. release sets the flag and then calls
 * onRelease, so subclass hooks run after the state has changed.
 */
package com.jalvetec.laihuabase.illustrate.render

import android.view.Surface
import com.jalvetec.egltools.gl.common.GLConstants
import com.jalvetec.laihuabase.illustrate.effect.v4.opengl.GlUtil
import com.jalvetec.xlog.JalvetecLogger

abstract class BaseIllustrateRender {
    protected var mViewWidth = -1
    protected var mViewHeight = -1

    /**
     * Starts true and is volatile, so a thread polling isEnd sees the updates made by prepare and
     * release.
     */
    @Volatile
    protected var mIsEnd = true
    /**
     * -1 marks "no texture", and releaseTexture skips that value.
     */
    protected var mRenderTextureId = -1
    protected var mRenderTextureFormat = GLConstants.TextureFormat.Texture_Oes
    protected var mRenderTextureWidth = -1
    protected var mRenderTextureHeight = -1
    protected var mRenderFlipHorizontal = false
    protected var mRenderFlipVertical = false
    protected var mRenderRotation = 0
    protected var mSceneRotation = 0
    /**
     * Also resets the texture size to the view size, e.g. 1080x1920 for both, before the subclass
     * hook runs.
     */
    open fun setViewSize(width: Int, height: Int) {
        mViewWidth = width
        mViewHeight = height
        mRenderTextureWidth = width
        mRenderTextureHeight = height
        onViewSizeChange()
    }

    protected abstract fun onViewSizeChange()

    fun prepare() {
        // Throws IllegalStateException if either dimension is still the initial -1.
        check(!(mViewHeight == -1 || mViewWidth == -1)) { "宽高没有初始化，当前宽高为" + mViewWidth + "x" + mViewHeight + "，请确保调用了setViewSize" }
        mIsEnd = false
        onPrepare()
    }

    protected abstract fun onPrepare()
    open fun fetchNewFrame() {}
    protected fun releaseTexture(texture: Int) {
        if(texture != -1){
            GlUtil.deleteTextureId(intArrayOf(texture))
        }
    }

    open val timestamp: Long
        get() = 0

    open fun onRotation(rotation: Int) {
        // Maps Surface constants to degrees, e.g. ROTATION_270 gives 270, and any other value
        // gives 0.
        val r = when (rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        // Since r is below 360, the modulo leaves it unchanged, e.g. 270 stays 270.
        val rotation = ((0 + r) % 360)
        JalvetecLogger.d( "屏幕发生旋转了$rotation")
        mSceneRotation = rotation
    }

    fun release() {
        // The flag is set before onRelease, so pollers stop treating the renderer as live before
        // teardown begins.
        mIsEnd = true
        onRelease()
    }

    protected abstract fun onRelease()
    open val isEnd: Boolean
        get() = mIsEnd
    val viewWidth: Int
        get() = mViewWidth
    val viewHeight: Int
        get() = mViewHeight
    // render需要使用的信息
    val renderTexture: Int
        get() = mRenderTextureId
    val renderTextureFormat: GLConstants.TextureFormat
        get() = mRenderTextureFormat
    val renderTextureWidth: Int
        get() = mRenderTextureWidth
    val renderTextureHeight: Int
        get() = mRenderTextureHeight
    val renderFlipHorizontal: Boolean
        get() = mRenderFlipHorizontal
    val renderFlipVertical: Boolean
        get() = mRenderFlipVertical
    val renderRotation: Int
        get() = mRenderRotation
}
