/*
 * Wraps a rendering view and a touch-control view in one frame layout and acts as the entry point
 * for the screen that hosts them. Most public calls forward to the rendering view. Several also
 * write the same flag into the setting bean that IllustrateMgr holds for the current view tag.
 * Calls aimed at one layer use the first matching layer in the view's content or info layer list,
 * and do nothing when there is no such layer. A private GL thread is started when the layout is
 * built, its EGL context is shared with the rendering view, and onDestroy tears both down.
 */
package com.jalvetec.video.illustrate.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.jalvetec.egltools.gl.egl.GLThread
import com.jalvetec.laihuabase.illustrate.IllustrateMgr
import com.jalvetec.laihuabase.illustrate.layer.ContentLayer
import com.jalvetec.laihuabase.illustrate.layer.JalvetecAniLayer
import com.jalvetec.laihuabase.illustrate.layer.WaterMarkLayer
import com.jalvetec.laihuabase.illustrate.manger.RecordManger
import com.jalvetec.laihuabase.utils.setVisible
import com.jalvetec.video.R
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.Completable

class IllustrateLayout : FrameLayout {

    private lateinit var mIllustrateView: IllustrateView
    private lateinit var mControlView: IllustrateControlView
    private lateinit var mCoverImageView: ImageView

    /**
     * Callbacks added through setOnSurfaceReadyCallback. Each one runs on every surface-ready
     * event, not just the first, and stays registered until onDestroy clears the list.
     */
    private val mSurfaceReadyCallbacks = mutableListOf<() -> Unit>()
    /**
     * Owns an EGL context that initLayout creates and onDestroy releases. The rendering view
     * shares this context.
     */
    private val mGLThread = GLThread()
    private var mIsSurfaceCreated = false
    private var mIsPause = false
    /**
     * Key for IllustrateMgr's setting beans. It stays 0 until setViewTag is called, so setting
     * writes made before that go to the bean for tag 0.
     */
    private var mViewTag: Int = 0

    constructor(context: Context) : super(context)
    /**
     * This constructor builds the child views and runs initLayout. The control view is added after
     * the rendering view, so FrameLayout draws it on top and offers it touches first.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        mIllustrateView = IllustrateView(context, attrs)
        mControlView = IllustrateControlView(context, attrs)
        mCoverImageView = ImageView(context, attrs)
        addView(mIllustrateView)
        addView(mControlView)
        initLayout()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Sets the tag both here, for setting-bean lookups, and on the rendering view, so the two stay
     * in step.
     */
    fun setViewTag(tag: Int) {
        mViewTag = tag
        mIllustrateView.setViewTag(tag)
    }

    /**
     * The GL thread must be initialised before its EGL context is handed to the rendering view.
     * The cover image starts fully transparent.
     */
    private fun initLayout() {
        mGLThread.init()
        mIllustrateView.bindShareContext(mGLThread.getEGLContext())
        mCoverImageView.setImageResource(R.drawable.example_custom_s_horizontal)
        mCoverImageView.alpha = 0f
        mControlView.bindIllustrateView(mIllustrateView)
        // Runs every registered callback, in the order they were added, each time the rendering
        // view reports its surface ready.
        mIllustrateView.setOnSurfaceReadyCallback {
            mIsSurfaceCreated = true
            mSurfaceReadyCallbacks.forEach { it.invoke() }
        }
        mIllustrateView.setOnSurfaceDestroyCallback {
            mIsSurfaceCreated = false
        }
    }

    /**
     * Fades the cover over 500 ms in either direction. Visibility is switched when the animation
     * starts, not when it ends.
     */
    private fun setCoverImageVisible(visible: Boolean) {
        if (visible) {
            mCoverImageView.animate()
                .alpha(1f)
                .setDuration(500L)
                .withStartAction {
                    mCoverImageView.setVisible(true)
                }
                .start()
        } else {
            mCoverImageView.animate()
                .alpha(0f)
                .setDuration(500L)
                .withStartAction {
                    mCoverImageView.setVisible(false)
                }
                .start()
        }
    }

    /**
     * Callbacks are cleared first so none run during teardown. The GL thread is released last,
     * after the rendering view that shares its context.
     */
    fun onDestroy() {
        mSurfaceReadyCallbacks.clear()
        mControlView.onDestroy()
        mIllustrateView.onDestroy()
        mGLThread.release()
    }

    fun stopAnimation(scene: Int = -1) {
        mIllustrateView.stopAnimation(scene)
    }

    fun onScreenRotate(rotation: Int) {
        mIllustrateView.onScreenRotate(rotation)
    }

    fun onResume() {
        JalvetecLogger.d("预览控件 call onResume $mIsPause")
        mIsPause = false
        mIsPause = false
    }

    fun onPause() {
        JalvetecLogger.d("预览控件 call onPause ${mIsPause}")
        mIsPause = true
    }

    fun requestUpdateContent(scene_num: Int = -1, cb: () -> Unit) {
        updateContentLayer(scene_num, cb)
    }

    /**
     * The callback goes only to the rendering view's content update. The background is then
     * refreshed with the default scene -1, whatever scene_num was.
     */
    private fun updateContentLayer(scene_num: Int = -1, cb: () -> Unit) {
        mIllustrateView.updateContentLayer(scene_num, cb)
        updateBackground()
    }

    fun showScene(sceneIndex: Int) {
        mIllustrateView.showScene(sceneIndex)
    }

    fun changeIndex(currentIndex: Int, targetIndex: Int) {
        mIllustrateView.changeIndex(currentIndex, targetIndex)
    }

    /**
     * Appends rather than replaces, so repeated calls stack callbacks that all run on the next
     * surface-ready event.
     */
    fun setOnSurfaceReadyCallback(cb: () -> Unit) {
        mSurfaceReadyCallbacks.add(cb)
    }

    fun bindSwipeCallback(cb: (Boolean) -> Unit) {
        mControlView.bindSwipeCallback(cb)
    }

    fun bindSettingShowCallback(action: () -> Unit) {
        mControlView.bindSettingShowCallback(action)
    }

    fun enableCamera(enable: Boolean) {
        mIllustrateView.enableCamera(enable)
        // Records the flag in the setting bean for mViewTag after the view has been told.
        IllustrateMgr.getSettingBean(mViewTag).enableCamera = enable
    }

    fun switchCamera(cameraSide: Int) {
        mIllustrateView.switchCamera(cameraSide)
    }

    fun bindPaintView(paintLayout: PaintFunctionLayout) {
        // Draws onto the frame canvas only for frames flagged as video texture, and only while the
        // paint layout is visible.
        mIllustrateView.setFrameDrawCallback { canvas, isVideoTexture ->
            if (paintLayout.visibility == View.VISIBLE && isVideoTexture) {
                paintLayout.drawCanvas(canvas)
            }
        }
    }

    //是否暂停
    fun handleVideo(isPause: Boolean) {
        // Acts on the first ContentLayer only. When there is none, the call does nothing.
        mIllustrateView
            .getContentRenderLayerList()
            .firstOrNull { it is ContentLayer }
            ?.let {
                if (isPause) {
                    (it as ContentLayer).pauseVideo()
                } else {
                    (it as ContentLayer).resumeVideo()
                }
            }
    }

    fun videoPlayStatus(): Boolean? {
        // Returns null when there is no ContentLayer, otherwise that layer's playing state, so
        // callers can tell "no layer" apart from "not playing".
        val layer =
            mIllustrateView.getContentRenderLayerList().firstOrNull { it is ContentLayer } ?: return null
        return (layer as ContentLayer).getVideoIsPlaying()
    }

    fun setOnAnimationPlayListener(listener: JalvetecAniLayer.AnimationPlayListener) {
        mIllustrateView.setOnAnimationPlayListener(listener)
    }

    /**
     * 设置填充模式
     */
    fun setFillType(type: Int, allowChangeCamera: Boolean) {
        // The camera flag in the setting bean is changed only when allowChangeCamera is true. Type
        // 4 stores false and any other type stores true. For example, type 4 with true stores
        // false, while type 4 with false leaves the bean unchanged.
        mIllustrateView.changeFillType(type, allowChangeCamera)
        val settingBean = IllustrateMgr.getSettingBean(mViewTag)
        if (allowChangeCamera) {
            settingBean.enableCamera = type != 4
        }
    }

    fun handleAnimPlay(isPause: Boolean) {
        mIllustrateView.handleAnimPlay(isPause)
    }

    fun stopAnimPlay() {
        // Stops only the first JalvetecAniLayer in the content list.
        mIllustrateView
            .getContentRenderLayerList()
            .firstOrNull { it is JalvetecAniLayer }
            ?.let { (it as JalvetecAniLayer).stopPlay() }
    }

    fun setVideoVolume(value: Float) {
        val layer = mIllustrateView
            .getContentRenderLayerList()
            .firstOrNull { it is ContentLayer } ?: return
        (layer as ContentLayer).setVideoVolume(value)
    }

    fun setEnableContentController(enable: Boolean) {
        // Double-click and single-click handling on the first ContentLayer are switched together.
        // With no ContentLayer, nothing changes.
        val layer = mIllustrateView
            .getContentRenderLayerList()
            .firstOrNull { it is ContentLayer } ?: return
        (layer as ContentLayer).setEnableDoubleClick(enable)
        // The cast on the line above smart-casts layer, so no second cast is needed here.
        layer.setEnableSingleClick(enable)
    }

    fun setMattingEnable(enable: Boolean) {
        // This setter and the ones below write the setting bean before forwarding to the rendering
        // view.
        IllustrateMgr.getSettingBean(mViewTag).enableMatting = enable
        mIllustrateView.setMattingEnable(enable)
    }

    fun setBeautifyEnable(enable: Boolean) {
        IllustrateMgr.getSettingBean(mViewTag).enableBeautify = enable
        mIllustrateView.setBeautifyEnable(enable)
    }

    fun updateBeautify(type: Int, progress: Int) {
        mIllustrateView.updateBeautify(type, progress)
    }

    fun setFilterEnable(enable: Boolean) {
        IllustrateMgr.getSettingBean(mViewTag).enableFilter = enable
        mIllustrateView.setFilterEnable(enable)
    }

    fun setFilterResource(resourcePath: String) {
        IllustrateMgr.getSettingBean(mViewTag).filterResPath = resourcePath
        mIllustrateView.setFilterResource(resourcePath)
    }

    fun updateVirtualBackground() {
        mIllustrateView.updateVirtualBackground()
    }

    fun updateBackground(scene_num: Int = -1) {
        mIllustrateView.updateBackground(scene_num)
    }

    fun updateWatermark(): Completable {
        // Returns the watermark layer's loading Completable. When there is no watermark layer, it
        // returns an already completed one, so subscribers still get a completion signal.
        val layer = mIllustrateView.getInfoRenderLayerList().firstOrNull { it is WaterMarkLayer }
        if (layer != null) {
            return (layer as WaterMarkLayer).tryLoadContent()
        }
        return Completable.complete()
    }

    fun setWatermarkAlpha(alpha: Int) {
        val layer = mIllustrateView.getInfoRenderLayerList().firstOrNull { it is WaterMarkLayer }
        // The alpha is forwarded unchanged. Without a watermark layer, the call is ignored.
        if (layer != null) {
            (layer as WaterMarkLayer).setAlpha(alpha)
        }
    }

    fun setWatermarkPos(pos: Int) {
        val layer = mIllustrateView.getInfoRenderLayerList().firstOrNull { it is WaterMarkLayer }
        // The position is forwarded unchanged. Without a watermark layer, the call is ignored.
        if (layer != null) {
            (layer as WaterMarkLayer).setPosition(pos)
        }
    }

    fun setWatermarkEnable(enable: Boolean) {
        mIllustrateView.setWatermarkEnable(enable)
    }

    fun startEncoder(manager: RecordManger): Boolean {
        // Returns the rendering view's result for starting the encoder with the given manager.
        return mIllustrateView.startEncoder(manager)
    }
}
