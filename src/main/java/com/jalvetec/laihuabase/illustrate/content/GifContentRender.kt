/*
 * Plays an animated GIF inside a content box of an illustration scene. tryLoadContent opens a
 * GifInfoHandle for the element's resource file, starts a DecodeThread and sizes an offscreen
 * buffer so the GIF fits the box. The decode thread and render take turns under mSyncLock. Each
 * render copies the latest frame into the buffer and calls notifyAll, which lets the thread decode
 * the next frame into mGifBufferBitmap and then sleep for that frame's duration. pause and resume
 * park the thread on mPauseLock, while static mode and release stop it and free the bitmaps and
 * handle.
 */
package com.jalvetec.laihuabase.illustrate.content

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF

import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.media.SpeedControlCallback
import com.jalvetec.gifDrawable.GifInfoHandle
import com.jalvetec.laihuabase.illustrate.IllustrateMgr
import com.jalvetec.laihuabase.illustrate.base.BaseContentRender
import com.jalvetec.laihuabase.model.illustrate.IllustrateElements
import com.jalvetec.laihuabase.model.illustrate.IllustrateScene
import com.jalvetec.laihuabase.utils.isValidate
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.Completable

class GifContentRender(scene: IllustrateScene, elements: IllustrateElements) : BaseContentRender(scene, elements) {

    /**
     * Keeps the decode loop running; cancelDecode clears it, and the thread then exits at its next
     * check.
     */
    private var mDecodeFlag = false
    /**
     * While true the decode thread waits on mPauseLock; resume clears it and wakes the thread.
     */
    private var mPauseFlag = false
    private var mGifHandler: GifInfoHandle? = null
    fun getDuration() = mGifHandler?.duration ?: 0
    /**
     * DecodeThread sets this when it starts and when it finishes; release frees mGifBufferBitmap
     * only when it is true, so the frame bitmap is not freed while the thread may still be using
     * it.
     */
    private var mDecodeThreadEnd = false
    private val mBoundBox = RectF()
    /**
     * Guards the frame bitmap, the handle and the buffer, and is also the monitor on which the
     * decode thread waits for each render.
     */
    private val mSyncLock = java.lang.Object()
    private val mPauseLock = java.lang.Object()
    /**
     * Becomes true on the first frame copied into the buffer; render pauses an off-scene element
     * only after that.
     */
    private var mIsDrawToBuffer = false
    private var mBufferBitmap: Bitmap? = null
    private var mBufferCanvas: Canvas? = null
    /**
     * Frame at the GIF's own pixel size, which the decode thread writes into.
     */
    private var mGifBufferBitmap: Bitmap? = null
    private val mFPSController by lazy {
        SpeedControlCallback()
    }
    /**
     * Scales the frame from its own size to the buffer size.
     */
    private var mGifScaleMatrix = Matrix()

    init {
        mViewBoxPaint.color = Color.parseColor("#3965ce")
    }

    override fun isSingleTap(x: Float, y: Float): Boolean = false
    /**
     * If isUnderView accepts the point against mBoundBox, fit-XY mode is toggled and the tap is
     * consumed.
     */
    override fun isDoubleTap(x: Float, y: Float) : Boolean {
        if (isUnderView(x, y, mBoundBox)) {
            toggleFitXY()
            return true
        }
        return false
    }

    private fun initBufferCanvas(width: Int, height: Int) {
        // Reuses the buffer when it is valid and already this size; otherwise it frees the old one
        // and allocates a new one, throwing if allocation returns null.
        if (isValidate(mBufferBitmap) && mBufferBitmap?.width == width && mBufferBitmap?.height == height) return
        ImageUtils.recycle(mBufferBitmap)
        mBufferBitmap = null
        mBufferBitmap = ImageUtils.getTranBitmap(width, height)
        if (mBufferBitmap != null)
            mBufferCanvas = Canvas(mBufferBitmap!!)
        else throw NullPointerException()
    }

    override fun tryLoadContent(): Completable {
        return Completable.create {
            // The handle is created before the thread starts. The thread skips decoding while
            // mGifBufferBitmap is still null, so it tolerates the bitmap being created afterwards.
            initHandler()
            internalLoad()
            val angle = ImageUtils.getFileSpinAngle(filepath)
            mGifHandler?.let {
                // 根据帧数, 设定播放速度
                mFPSController.setFixedPlaybackRate(it.numberOfFrames)
                val srcW = it.width.toFloat()
                val srcH = it.height.toFloat()
                mGifBufferBitmap = Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)
                mGifBufferBitmap?.let { bitmap ->
                    bitmap.setHasAlpha(true)
                    // Frame 0 is decoded at once, so a frame exists before the thread's first
                    // step.
                    it.seekToTime(0, bitmap)
                }
                // Fits the GIF inside the content box and keeps its aspect ratio: a 200x200 GIF in
                // a 400x300 box gets min(2, 1.5) = 1.5, so the buffer is 300x300.
                val scale = minOf(
                        mContentViewBox.width() / srcW,
                        mContentViewBox.height() / srcH
                )
                val dstW = srcW * scale
                val dstH = srcH * scale
                initBufferCanvas(dstW.toInt(), dstH.toInt())
                setMatrix(dstW, dstH, scale, angle.toFloat())
            }
            it.onComplete()
        }
    }

    private val filepath: String
        get() =  elements.resourceUrl

    private fun initHandler() {
        try {
            // If the file is missing, mGifHandler is left unchanged, and a null handle later makes
            // the decode thread and the sizing do nothing.
            if (FileTools.exists(filepath)) {
                JalvetecLogger.d("call initHandler")
                // Recycling under the lock keeps the old handle from being freed while the decode
                // thread is seeking a frame with it.
                synchronized(mSyncLock) {
                    recycleDecode()
                }
                mGifHandler = GifInfoHandle(filepath)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            JalvetecLogger.e("加载Gif ${elements.url}失败")
        }
    }

    private fun setMatrix(dstW: Float, dstH: Float, scale: Float, rotate: Float) {
        // Does nothing until initBufferCanvas has produced a canvas.
        if (mBufferCanvas != null) {
            mBoundBox.set(0f, 0f, mContentViewBox.width(), mContentViewBox.height())
            mGifScaleMatrix.reset()
            mSlotMatrix.reset()
            val tx = getAlignmentX(mContentViewBox.width().toInt(), dstW)
            val ty = getAlignmentY(mContentViewBox.height().toInt(), dstH)
            // Because preRotate follows preTranslate, points are first rotated about the box
            // centre and then shifted by the alignment offsets.
            mSlotMatrix.preTranslate(tx, ty)
            // -(360 - rotate) is the same turn as rotate; for example, 90 gives -270, which equals
            // +90.
            mSlotMatrix.preRotate(-(360 - rotate), mContentViewBox.centerX(), mContentViewBox.centerY())
            mGifScaleMatrix.preScale(scale, scale)
        }
    }

    private fun internalLoad() {
        mDecodeFlag = true
        DecodeThread().start()
    }

    fun drawBufferToCanvas() {
        // Clears the buffer and redraws the current frame through mGifScaleMatrix. Callers hold
        // mSyncLock, so the decode thread cannot rewrite the frame during the copy.
        mGifBufferBitmap?.takeIf { !it.isRecycled }?.let {
            mBufferBitmap?.eraseColor(Color.TRANSPARENT)
            mIsDrawToBuffer = true
            mBufferCanvas?.drawBitmap(it, mGifScaleMatrix, null)
        }
    }

    override fun loadStaticModel() {
        super.loadStaticModel()
        // Static mode stops the thread and draws frame 1 into the buffer once. The frame bitmap
        // and handle are then freed, leaving only mBufferBitmap for render.
        if (mIsStatic) {
            cancelDecode()
            synchronized(mSyncLock) {
                mGifHandler?.seekToFrame(1, mGifBufferBitmap)
                JalvetecLogger.d("静态模式，HandlerOK？${mGifHandler != null}")
                drawBufferToCanvas()
                ImageUtils.recycle(mGifBufferBitmap)
                recycleDecode()
            }
        }
    }

    /**
     * 暂停，不播放，不释放资源
     */
    fun pause(){
        mPauseFlag = true
    }

    fun resume(){
        mPauseFlag = false
        synchronized(mPauseLock){
            mPauseLock.notifyAll()
        }
    }

    override fun render(canvas: Canvas) {
        render(canvas, null)
    }

    override fun render(canvas: Canvas, matrix : Matrix?) {
        super.render(canvas, matrix)
        // An animated element whose scene is not the current one pauses its thread once it has
        // drawn something; only a later resume call restarts it.
        if (!mIsStatic && (scene.index != IllustrateMgr.currIndex) && mIsDrawToBuffer) {
            pause()
        }
        // With an outer matrix, mCheckRect receives mBoundBox mapped through that matrix and then
        // mMatrix.
        if(matrix != null){
            mCheckRect.set(mBoundBox)
            mCheckMatrix.set(matrix)
            mCheckMatrix.preConcat(mMatrix)
            mCheckMatrix.mapRect(mCheckRect)
        }
        canvas.save()
        synchronized(mSyncLock) {
            mBufferBitmap?.let {
                canvas.save()
                // The frame copy and the notifyAll below both run under mSyncLock, so each render
                // lets the decode thread advance one frame.
                drawBufferToCanvas()
                if (!it.isRecycled) {
                    // In fit-XY mode the alignment and rotation in mSlotMatrix are skipped, and
                    // only mMatrix applies.
                    if (!isFitXY) {//旋转矩阵
                        canvas.concat(mSlotMatrix)
                    }
                    //适配控制矩阵
                    canvas.drawBitmap(it, mMatrix, null)
                }
                canvas.restore()
            }
            mSyncLock.notifyAll()
        }
        drawViewBoxRect(canvas, mBoundBox)
        canvas.restore()
    }

    override fun release() {
        // Clears the loop flag and wakes the thread from either lock, so it can reach its exit
        // check.
        cancelDecode()
        synchronized(mSyncLock) {
            mSyncLock.notifyAll()
        }
        ImageUtils.recycle(mBufferBitmap)
        if (mDecodeThreadEnd)//待DecodeThread线程放下后再回收
            ImageUtils.recycle(mGifBufferBitmap)
        mGifBufferBitmap = null
        mBufferBitmap = null
        synchronized(mSyncLock) {
            recycleDecode()
        }
    }

    private fun cancelDecode(){
        mDecodeFlag = false
        resume()
    }

    private fun recycleDecode(){
        // Does nothing when the handle is null or already recycled.
        mGifHandler?.takeIf { !it.isRecycled }?.let {
            it.recycle()
            mGifHandler = null
        }
    }

    /**
     * In fit-XY mode with a buffer, the matrix removes mMatrix's translation, centres the buffer
     * in mViewBox and scales it to fit, divided by sceneScale. Example: a 300x300 buffer in a
     * 400x300 view gives scale 1, tx 50 and ty 0; with sceneScale 2 the final scale is 0.5.
     * Otherwise the result is identity. The result is also copied into mScaleMatrix.
     */
    override fun calcScaleMatrix(sceneScale: Float): Matrix{
        val matrix = Matrix()
        val float = FloatArray(9)
        mMatrix.getValues(float)
        val mch = float[Matrix.MTRANS_X]
        val mcv = float[Matrix.MTRANS_Y]
        if (isFitXY) {
            mBufferBitmap?.let {
                val scale = minOf(mViewBox.width() / it.width, mViewBox.height() / it.height)
                val finalScale = scale/sceneScale
                JalvetecLogger.d("计算缩放scale $sceneScale,$scale,$finalScale")
                val w = it.width * scale
                val h = it.height* scale
                // The offsets are divided by scale because the translation is applied before the
                // scale.
                val tx = (mViewBox.width() - w) / scale/ 2
                val ty = (mViewBox.height() -h) / scale / 2

                matrix.preScale(finalScale, finalScale)
                matrix.preTranslate(tx, ty)
                matrix.preTranslate(-mch, -mcv)
            }
        }
        mScaleMatrix.set(matrix)
        return matrix
    }

    private inner class DecodeThread : Thread() {
        override fun run() {
            super.run()
            mDecodeThreadEnd = false
            mGifHandler?.let { handle ->
                var index = 0
                val maxframe = handle.numberOfFrames

                // Fallback delay in milliseconds, used until a frame duration has been read.
                var duration = 50
                while (mDecodeFlag && !handle.isRecycled) {
                    // Wraps around the frames: with 10 frames, index 12 shows frame 2.
                    val frameNum = index % maxframe
                    if(mPauseFlag){
                        synchronized(mPauseLock) {
                            while (mPauseFlag) mPauseLock.wait()
                        }
                    }
                    if(mDecodeFlag) {
                        synchronized(mSyncLock) {
                            // Blocks until render, release or static mode calls notifyAll, so
                            // frames advance no faster than rendering.
                            if (mDecodeFlag) mSyncLock.wait()
                            if (mDecodeFlag && !handle.isRecycled) mGifBufferBitmap?.let { bitmap ->
                                try {
                                    duration = handle.getFrameDuration(frameNum)
                                    handle.seekToFrame(frameNum, bitmap)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                    // Sleeps for the decoded frame's duration, or for the last known duration if
                    // reading it failed.
                    Thread.sleep(duration.toLong())
                    index++
                }
            }
            mDecodeThreadEnd = true
        }
    }
}
