/*
 * Plays an animated GIF ornament. A background thread decodes frames into a bitmap at the GIF's
 * own size, and render scales the current frame into a buffer bitmap the size of the content box
 * and draws that buffer on the target canvas. tryLoadContent opens the file, decodes the first
 * frame and starts DecodeThread. The thread and render hand off through mSyncLock: the thread
 * waits on it before each frame, and render copies the current frame and then notifies, so
 * decoding is paced by render calls. mPauseLock with mPauseFlag holds the thread while it is
 * paused, and static mode cancels decoding and keeps a single frame in the buffer.
 */
package com.jalvetec.laihuabase.illustrate.ornament

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.gifDrawable.GifInfoHandle
import com.jalvetec.laihuabase.illustrate.IllustrateMgr
import com.jalvetec.laihuabase.illustrate.base.BaseOrnamentRender
import com.jalvetec.laihuabase.model.illustrate.IllustrateStepVisuals
import com.jalvetec.xlog.JalvetecLogger
import io.reactivex.Completable

/**
 * sceneIndex is compared with IllustrateMgr.currIndex in render to pause decoding while this
 * ornament's scene is not the current one.
 */
class GifOrnamentRender(val sceneIndex: Int, elements: IllustrateStepVisuals) : BaseOrnamentRender(elements) {
    private var mGifHandler: GifInfoHandle? = null
    private var mGifBufferBitmap: Bitmap? = null
    private var mBufferBitmap: Bitmap? = null
    private var mBufferCanvas: Canvas? = null
    /**
     * Set once the buffer has received a frame; render pauses only after that, so an off-scene GIF
     * still shows its first frame.
     */
    private var mIsDrawToBuffer = false
    private var mDecodeFlag = false
    private val mSyncLock = Object()
    private val mPauseLock = Object()
    private var mPauseFlag = false
    /**
     * Lets release tell whether the decode thread has exited, and only in that case is the GIF
     * frame bitmap recycled there.
     */
    private var mDecodeThreadEnd = false
    /**
     * Maps GIF pixels to buffer pixels; for example, a 200x100 GIF in a 400x400 buffer gives a
     * scale of (2, 4), so the aspect ratio is not kept.
     */
    private var mScaleMatrix = Matrix()
    private val filepath
        get() = elements.resourceUrl

    override fun tryLoadContent(): Completable {
        // Completes as soon as the decode thread is started; it does not wait for any frame beyond
        // the first.
        return Completable.create {
            initHandler()
            internalLoad()
            it.onComplete()
        }
    }

    fun getDuration(): Int {
        // Returns 0 when no handle is open.
        return mGifHandler?.duration ?: 0
    }


    private fun initBufferCanvas() {
        if (!ImageUtils.isValidateBitmap(mBufferBitmap)) {
            mBufferBitmap = ImageUtils.getTranBitmap(mContentViewBox.width().toInt(), mContentViewBox.height().toInt())
            mBufferCanvas = Canvas(mBufferBitmap!!)
        }
    }

    private fun initHandler() {
        try{
            // If the file is missing, the handle stays null and the decode thread started next
            // ends at once.
            if(FileTools.exists(filepath)) {
                JalvetecLogger.d("call initHandler")
                // Frees any previously opened handle before a new one replaces it.
                recycleDecode()
                initBufferCanvas()
                mGifHandler = GifInfoHandle(filepath)
                mGifHandler?.apply {
                    val srcWidth = width
                    val srcHeight = height
                    mBufferCanvas?.apply {
                        val scaleX = width.toFloat() / srcWidth
                        val scaleY = height.toFloat() / srcHeight
                        mScaleMatrix.apply {
                            postScale(scaleX, scaleY)
                        }
                    }
                    mGifBufferBitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888)
                    if (null != mGifBufferBitmap) {
                        mGifBufferBitmap!!.setHasAlpha(true)
                        // Decodes the first frame so that render has content before the decode
                        // thread produces its first frame.
                        seekToTime(0, mGifBufferBitmap)
                    }
                }
            }

        }catch (e: Exception) {
            // Errors are only logged, and tryLoadContent still completes.
            e.printStackTrace()
            JalvetecLogger.e("加载Gif " + elements.resourceUrl + "失败")
        }
    }


    private fun internalLoad() {
        // The flag must be set before the thread starts, otherwise its loop ends immediately.
        mDecodeFlag = true
        DecodeThread().start()
    }


    fun drawBufferToCanvas() {
        if (null != mGifBufferBitmap && !mGifBufferBitmap!!.isRecycled) {
            // Clears the buffer first so that transparent parts of the new frame do not show the
            // previous one.
            mBufferBitmap?.eraseColor(Color.TRANSPARENT)
            mIsDrawToBuffer = true
            mBufferCanvas?.apply {
                drawBitmap(mGifBufferBitmap!!, mScaleMatrix, null)
            }
        }
    }

    override fun loadStaticModel() {
        super.loadStaticModel()
        if (mIsStatic) {
            // Stops the loop and wakes the thread if it is paused.
            cancelDecode()
            val time = System.currentTimeMillis()
            mGifHandler?.seekToTime(1, mGifBufferBitmap)
            val duration = System.currentTimeMillis() - time
            JalvetecLogger.d("静态模式，HandlerOK？${mGifHandler != null}" + ",耗时$duration")

                drawBufferToCanvas()
            // After the frame bitmap is recycled, drawBufferToCanvas skips it, so the buffer keeps
            // this single frame for every later render.
            synchronized(mSyncLock) {
                ImageUtils.recycle(mGifBufferBitmap)
                recycleDecode()
            }
        }
    }

    fun pause() {
        mPauseFlag = true
    }

    fun resume() {
        // The flag is cleared before notifying, so a woken thread does not wait again.
        mPauseFlag = false
        synchronized(mPauseLock){
            mPauseLock.notifyAll()
        }
    }

    private inner class DecodeThread : Thread() {
        override fun run() {
            super.run()
            var start = 0
            mDecodeThreadEnd = false
            mGifHandler?.apply {
                // Sleep length in ms used until the first frame duration has been read.
                var duration = 50
                val totalFrame = numberOfFrames
                while (mDecodeFlag) {
                    // Frames wrap around the frame count; for example, with 10 frames, a counter
                    // of 23 gives frame 3.
                    val index = start % totalFrame
                    synchronized(mPauseLock){
                        if (mPauseFlag) {
                            mPauseLock.wait()
                        }
                    }
                    if (mDecodeFlag) {
                        synchronized(mSyncLock) {
                            // Waits for render to notify, then checks the flag again because
                            // release or cancelDecode may have cleared it while the thread waited.
                            if (mDecodeFlag) mSyncLock.wait()
                            if (mDecodeFlag && null != mGifBufferBitmap) {
                                try {
                                    // The frame's own delay becomes the sleep time after decoding.
                                    duration = getFrameDuration(index)
                                    //取数据帧
                                    seekToFrame(index, mGifBufferBitmap)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                    // The sleep happens outside both locks, so render is not blocked during it.
                    sleep(duration.toLong())
                    start++
                }
            }
            mDecodeThreadEnd = true
        }
    }

    override fun render(canvas: Canvas) {
        render(canvas, null)
    }

    override fun render(canvas: Canvas, matrix: Matrix?) {
        super.render(canvas, matrix)
        // Pauses decoding when a frame is already buffered and this is not the current scene;
        // resume is not called here.
        if(!mIsStatic && sceneIndex != IllustrateMgr.currIndex && mIsDrawToBuffer) {
            pause()
        }
        //checkInViewBox
        matrix?.let {
            // mCheckRect becomes the content box mapped through the given matrix, the view box
            // matrix and mMatrix; it is only updated when a matrix is passed.
            mCheckRect.apply {
                set(mContentViewBox)
            }
            mCheckMatrix.apply {
                set(it)
                preConcat(mViewBoxMatrix)
                preConcat(mMatrix)
            }
            mCheckMatrix.mapRect(mCheckRect)
        }
        canvas.apply {
            save()
            concat(mViewBoxMatrix)
            // The frame is copied and drawn under the lock so the decode thread cannot overwrite
            // the GIF bitmap in the middle of a copy; notifyAll then lets the thread decode the
            // next frame.
            synchronized(mSyncLock) {
                mBufferBitmap?.let {
                    drawBufferToCanvas()
                    if (!it.isRecycled) {
                        drawBitmap(it, mMatrix, null)
                    }
                }
                mSyncLock.notifyAll()
            }
            restore()
        }
    }

    override fun release() {
        cancelDecode()
        synchronized(mSyncLock) {
            // Wakes a thread waiting in the frame handoff, so it sees the cleared flag and leaves
            // its loop.
            mSyncLock.notifyAll()
            ImageUtils.recycle(mBufferBitmap)
            if (mDecodeThreadEnd) {
                // If the thread may still be running, the GIF bitmap is only dropped from this
                // field, not recycled.
                ImageUtils.recycle(mGifBufferBitmap)
            }
            mGifBufferBitmap = null
            mBufferBitmap = null
            recycleDecode()
        }
    }

    private fun cancelDecode() {
        mDecodeFlag = false
        resume()
    }

    private fun recycleDecode() {
        // A handle that is already recycled is not recycled a second time.
        if (null != mGifHandler && !mGifHandler!!.isRecycled) {
            mGifHandler!!.recycle()
            mGifHandler = null
        }
    }
}
