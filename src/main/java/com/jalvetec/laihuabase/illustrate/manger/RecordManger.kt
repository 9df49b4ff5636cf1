/*
 * Records a set of GL textures, a microphone track and elapsed time into an MP4 file. start()
 * builds a muxer, a microphone encoder and a GL video encoder, then hands this Runnable to an
 * executor. The run() loop paces frames at MAX_FPS and draws them into the encoder. Between them,
 * copyTextureToSelf() refreshes a shared index-keyed table of texture descriptions on the
 * encoder's GL thread, which run() then draws from under mEncodeLock. pause()/resume() park and
 * wake the loop through mPauseLock; done() or cancel() ends the loop, after which the loop thread
 * itself finishes the encoder and releases resources.
 */
package com.jalvetec.laihuabase.illustrate.manger

import android.graphics.Bitmap
import android.opengl.EGLContext
import android.opengl.GLES20
import android.util.Size
import com.jalvetec.egltools.gl.common.GLCommon
import com.jalvetec.egltools.gl.common.GLConstants
import com.jalvetec.egltools.gl.render.GLRender
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.media.MediaMuxerWrapper
import com.jalvetec.framework.utils.media.SpeedControlCallback
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.creative.filter.checkGlError
import com.jalvetec.laihuabase.executor.ExecutorServiceManager
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr
import com.jalvetec.laihuabase.illustrate.render.IllustrateGLRender
import com.jalvetec.laihuabase.render.EncodeFactory
import com.jalvetec.laihuabase.utils.isFileExists
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.xlog.JalvetecLogger
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * When recordAudio is false the flag is only passed into the encode model; start() still creates
 * and registers the microphone encoder.
 */
class RecordManger(val recordAudio: Boolean = true) : Runnable {
    var onStart: (() -> Unit)? = null
    var onResume: (() -> Unit)? = null
    var onPause: (() -> Unit)? = null
    var onEnd: (() -> Unit)? = null
    /**
     * Monitor the run() thread waits on while paused; pause flags must be cleared before notifying
     * so the wait loop exits.
     */
    private val mPauseLock = Object()
    private var mPause = AtomicBoolean(false)
    /**
     * Serialises table updates from copyTextureToSelf() against frame drawing in run().
     */
    private val mEncodeLock = Any()
    private var mIsCancel = false
    @Volatile
    private var mIsRunning = AtomicBoolean(false)
    private val mDisposable = CompositeDisposable()
    private val mDefSize = Size(1920, 1080)
    private var mEncoder: IllustrateGLEncoder? = null
    private var mMediaMuxerWrapper: MediaMuxerWrapper? = null
    private val MAX_FPS = 24
    // offset added to every frame's presentation time
    private var mOffset = 3330L
    private var mEncoderTime = 0L
    private var mTempStartTime = 0L
    private var mTempBitmap: Bitmap? = null
    private var micRecordEncoder: MicRecordEncoder? = null
    private var mCountDisposable: Disposable? = null
    private var mKeepTime = 0L
    /**
     * Paces the run() loop to a fixed rate of MAX_FPS; reset() is called before the first frame
     * and after every resume.
     */
    private val mSpeedControlCallback by lazy {
        SpeedControlCallback().apply {
            setFixedPlaybackRate(MAX_FPS)
        }
    }

    /**
     * Lazily built on first access, so the file name is fixed then. It comes from the hash of
     * draft id plus current millis, with 1920x1080 default size, 5000000 bit rate and MAX_FPS.
     */
    private val mEncodeModel by lazy {
        val path =
            "${IllustrateModelMgr.getDraftId()}${System.currentTimeMillis()}".hashCode().toString()
        EncodeFactory.EncodeModel(
            CacheMgr.getFileLocalFilePath(path, "mp4"),
            mDefSize.width,
            mDefSize.height,
            path,
            5000000,
            recordAudio,
            null,
            MAX_FPS
        )
    }

    val outputPath get() = mEncodeModel.renderPath
    val outputWidth get() = mEncodeModel.width
    val outputHeight get() = mEncodeModel.height

    /**
     * Key is the index in the source render list; an entry with texture -1 has not yet received a
     * texture and is not drawn.
     */
    private val mRenderInfoList = HashMap<Int, RenderInfo>()
    private var mGLRender: GLRender? = null
    private data class RenderInfo(
        var texture: Int,
        var format: GLConstants.TextureFormat,
        var width: Int,
        var height: Int,
        var rotation: Int,
        var flipHorizontal: Boolean,
        var flipVertical: Boolean,
        var enablDraw:Boolean
    )

    /**
     * Changes the lazy model in place; takes effect only if called before start(), which reads
     * width and height to size the encoder and GLRender.
     */
    fun setResolutionSize(size: Size) {
        mEncodeModel.width = size.width
        mEncodeModel.height = size.height
    }

    /**
     * Any existing file at the output path is deleted first. The loop is submitted before
     * mGLRender exists; drawToGL() simply skips drawing while it is null.
     */
    fun start(elgContext: EGLContext) {
        mIsRunning.set(true)
        mIsCancel = false
        if (mEncodeModel.renderPath.isFileExists()) {
            FileTools.delete(mEncodeModel.renderPath)
        }
        mMediaMuxerWrapper = MediaMuxerWrapper(mEncodeModel.renderPath).apply {
            setCompleteListener {
                onEnd?.invoke()
            }
        }
        mMediaMuxerWrapper?.init()
        micRecordEncoder = MicRecordEncoder(mMediaMuxerWrapper!!)
        // The muxer waits for the microphone's track as well as the video's before it starts.
        mMediaMuxerWrapper?.addEncoder(micRecordEncoder!!)
        mEncoder = IllustrateGLEncoder(
            mMediaMuxerWrapper!!,
            elgContext,
            mEncodeModel.width,
            mEncodeModel.height,
            mEncodeModel.bitRate
        )
        mEncoder?.prepare()
        mEncoder?.startEncode()
        ExecutorServiceManager.newInstance().decodeOrEncodeExecutor.execute(this)
        micRecordEncoder?.init()
        startCounterTime()
        mGLRender = GLRender().apply {
            setViewSize(mEncodeModel.width, mEncodeModel.height)
        }
    }

    /**
     * Only signals the loop: clearing the pause flag and notifying wakes a paused run() so it can
     * see mIsRunning false, leave the loop, call mEncoder.done() and release().
     */
    fun done() {
        mIsRunning.set(false)
        mPause.set(false)
        synchronized(mPauseLock) {
            mPauseLock.notifyAll()
        }
        mCountDisposable?.apply {
            if(!isDisposed) {
                dispose()
            }
        }
        micRecordEncoder?.releaseEncode()
    }

    /**
     * The flag is set before done() so it is in place when the loop shuts down.
     */
    fun cancel() {
        mIsCancel = true
        done()
        File(mEncodeModel.renderPath).delete()
    }

    /**
     * Adds the active span to mEncoderTime, e.g. resumed at 1000 ms and paused at 4000 ms adds
     * 3000.
     */
    fun pause() {
        micRecordEncoder?.pause()
        mPause.set(true)
        mEncoderTime += System.currentTimeMillis() - mTempStartTime
        onPause?.invoke()
    }

    /**
     * Wakes the run() thread parked in mPauseLock.wait() and restarts the active-span clock.
     */
    fun resume() {
        mPause.set(false)
        synchronized(mPauseLock) {
            mPauseLock.notifyAll()
        }
        micRecordEncoder?.resume()
        mTempStartTime = System.currentTimeMillis()
        onResume?.invoke()
    }

    /**
     * Does nothing while stopped or paused. The work is queued onto the encoder's GL thread under
     * mEncodeLock. The first call builds one entry per render; later calls only update indices
     * already present, so renders added afterwards are ignored.
     */
    fun copyTextureToSelf(render: IllustrateGLRender) {
        if(mIsRunning.get() && !mPause.get()){
            synchronized(mEncodeLock) {
                mEncoder?.runOnGL {
                    if(mRenderInfoList.isEmpty()){
                        render.renderList.forEachIndexed { index, baseIllustrateRender ->
                            val renderInfo = RenderInfo(
                                -1,
                                baseIllustrateRender.renderTextureFormat,
                                baseIllustrateRender.renderTextureWidth,
                                baseIllustrateRender.renderTextureHeight,
                                baseIllustrateRender.renderRotation,
                                baseIllustrateRender.renderFlipHorizontal,
                                baseIllustrateRender.renderFlipVertical,
                                baseIllustrateRender.isEnd
                            )
                            mRenderInfoList[index] = renderInfo
                        }
                    }
                    val start = System.currentTimeMillis()
                    render.renderList.forEachIndexed { index, baseIllustrateRender ->
                        val renderInfo = mRenderInfoList[index]
                        if(renderInfo != null){
                            // Only the texture id and orientation are taken, no pixels; an ended
                            // render keeps its last texture but is excluded from drawing via
                            // enablDraw.
                            if(!baseIllustrateRender.isEnd){
                                val copyStart = System.currentTimeMillis()
                                renderInfo.texture = baseIllustrateRender.renderTexture
                                renderInfo.rotation = baseIllustrateRender.renderRotation
                                renderInfo.flipHorizontal = baseIllustrateRender.renderFlipHorizontal
                                renderInfo.flipVertical = baseIllustrateRender.renderFlipVertical
                                JalvetecLogger.d("复制纹理耗时${(System.currentTimeMillis() - copyStart)},res $copyRes")
                            }
                            renderInfo.enablDraw = !baseIllustrateRender.isEnd
                            checkGlError("copy texture")
                        }
                    }
                    JalvetecLogger.d("复制所有纹理共耗时 ${System.currentTimeMillis() - start} 毫秒")
                }
            }
        }
    }

    var copyRes = false

    /**
     * Runs on the executor thread until done() clears mIsRunning.
     */
    override fun run() {
        mSpeedControlCallback.reset()

        while (mIsRunning.get()) {
            if (mPause.get()) {
                synchronized(mPauseLock){
                    // Loop guards against spurious wakeups; afterwards the pacer is reset so it
                    // does not try to catch up on the paused time.
                    while (mPause.get()) {
                        mPauseLock.wait()
                    }
                    mSpeedControlCallback.reset()
                }
            }
            mMediaMuxerWrapper?.run {
                // Frame time comes from the muxer's clock for MAX_FPS plus mOffset; the pacer
                // receives it divided by 1000.
                val pts = calculateFrameTime(MAX_FPS) + mOffset
                synchronized(mEncodeLock) {
                    drawToGL(pts)
                }
                // Each drawn frame is reported to the muxer before the pacer waits for the next
                // slot.
                mMediaMuxerWrapper?.onFrameEncode()
                mSpeedControlCallback.preRender(pts / 1000)
            }
        }
        // Reached only after the loop ends, so encoder shutdown and release run on this thread.
        mEncoder?.done()
        release()
    }

    /**
     * Clears to opaque black, then draws every entry that has a texture and is enabled, in the
     * HashMap's iteration order, inside the encoder's frame callback.
     */
    private fun drawToGL(pts: Long) {
        mEncoder?.onDrawFrame(pts) {
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT or GLES20.GL_COLOR_BUFFER_BIT)
            mRenderInfoList.forEach { (_, r) ->
                if(r.texture != -1 && r.enablDraw) {
                    mGLRender?.run {
                        drawFrameOnScreen(
                            r.texture,
                            r.format,
                            r.width,
                            r.height,
                            r.rotation,
                            r.flipHorizontal,
                            r.flipVertical
                        )
                    }
                    checkGlError("drawToGL")
                }
            }
        }
    }

    /**
     * Resets the time counters and disposes subscriptions; the table is cleared through runOnGL so
     * it happens on the thread that reads it.
     */
    private fun release() {
        mTempStartTime = 0
        mEncoderTime = 0
        mKeepTime = 0
        mCountDisposable?.dispose()
        mDisposable.dispose()
        mDisposable.clear()
        mEncoder?.runOnGL {
            mRenderInfoList.clear()
        }
        mEncoder?.releaseEncode()
        mEncoder = null
        mGLRender?.release()
    }

    fun isRunning() = mIsRunning.get()

    private val timeUpdatePublisher = PublishSubject.create<Long>()

    /**
     * A PublishSubject does not replay, so a subscriber attached after start() misses the initial
     * 0.
     */
    fun onTimeUpdate(): Observable<Long> {
        return timeUpdatePublisher.doOnSubscribe {
        }
    }

    /**
     * Emits immediately and then every second, but only while running. The muxer frame time is
     * divided by 1,000,000,000 with integer division, e.g. 5,500,000,000 gives 5.
     */
    private fun startCounterTime() {
        timeUpdatePublisher.onNext(0)
        mTempStartTime = System.currentTimeMillis()
        mCountDisposable = Observable.interval(0, 1, TimeUnit.SECONDS).schedule()
            .subscribe({
                if (isRunning()) {
                    val time = mMediaMuxerWrapper?.calculateFrameTime(MAX_FPS)
                    timeUpdatePublisher.onNext(time!! / (1000 * 1000 * 1000))
                }
            }, { it.printStackTrace() })
    }

    /**
     * Tries a direct copy first. If that fails for an OES source and mGLRender exists, it renders
     * the source into an offscreen 2D texture and copies that instead. Every other failure returns
     * false.
     */
    fun copyTexture(
        format: GLConstants.TextureFormat,
        srcTexture: Int,
        dstTexture: Int,
        width: Int,
        height: Int
    ): Boolean {

        if (!GLCommon.copyTexture(format, srcTexture, dstTexture, width, height)) {
            if(format == GLConstants.TextureFormat.Texture_Oes){
                mGLRender?.let {
                    val offScreenTexture = it.drawFrameOffScreen(
                        srcTexture,
                        GLConstants.TextureFormat.Texture_Oes,
                        width,
                        height,
                        0,
                        false,
                        false
                    )
                    return GLCommon.copyTexture(
                        GLConstants.TextureFormat.Texure2D,
                        offScreenTexture,
                        dstTexture,
                        width,
                        height
                    )
                }
            }
            return false
        }
        return true
    }

}
