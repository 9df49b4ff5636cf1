/*
 * Plays one video element of a scene and draws its current frame on the scene canvas. A
 * FasterVideoKit decodes frames on an io thread, and each frame is painted into a buffer bitmap
 * through mVideoScaleMatrix. While paused, a pause icon and the duration text are painted over it.
 * render() draws that buffer under mSyncLock and then wakes the decoder thread, so frame writes
 * and screen draws take turns. tryLoadContent() sizes the buffer and matrices and seeds it with a
 * thumbnail, and release() recycles the bitmaps and wakes any waiting thread.
 */
package com.jalvetec.laihuabase.illustrate.content

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.text.TextPaint

import com.android.laihuabase.R
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.time.DateTools
import com.jalvetec.laihuabase.illustrate.IllustrateMgr
import com.jalvetec.laihuabase.illustrate.base.BaseContentRender
import com.jalvetec.laihuabase.model.Sound
import com.jalvetec.laihuabase.model.illustrate.IllustrateElements
import com.jalvetec.laihuabase.model.illustrate.IllustrateScene
import com.jalvetec.laihuabase.utils.isValidate
import com.jalvetec.laihuabase.utils.isFileExists
import com.jalvetec.laihuabase.utils.player.AudioPlayer
import com.jalvetec.xlog.JalvetecLogger
import com.linx.mediakit.VideoDemuxer
import com.video.FasterVideoKit

import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class VideoContentRender(val context: Context,
                         scene: IllustrateScene,
                         elements: IllustrateElements):BaseContentRender(scene,elements){
    /**
     * Created only when the file has an audio track, so every audio call below is skipped for
     * silent videos.
     */
    private var mAudioPlayer: AudioPlayer?=null

    @Volatile
    private var mBufferBitmap:Bitmap?=null
    private var mBufferCanvas: Canvas?=null
    @Volatile
    private var mFrameBitmap:Bitmap?=null
    private var mIsAutoPlayFlag = false
    private val mSyncLock = Object()
    @Volatile
    private var mIsReleased = false
    private var mFrameDisposable: Disposable?=null
    private val mBoundBox = RectF()
    private val mDurationPaint :TextPaint by lazy {
        TextPaint().apply {
            textSize= ViewUtils.dip2pxReal(16f)
            color=Color.WHITE
        }
    }
    /**
     * Stays empty when the resource file is missing; otherwise it holds the video length formatted
     * by DateTools.secToTime.
     */
    private var mVideoDurationStr = ""
    private val mPauseBmp by lazy { BitmapFactory.decodeResource(context.resources,R.drawable.icon_com_player_pause) }
    private val mPauseMatrix = Matrix()
    private val mDurationMatrix=Matrix()
    private val mVideoViewBox = RectF(0f, 0f, 0f, 0f)
    private val mVideoScaleMatrix = Matrix()
    private var mVideoKit: FasterVideoKit?=null


    init {
        mViewBoxPaint.color= Color.parseColor("#26b98d")
        elements.resourceUrl.takeIf { it.isFileExists() }?.let { fp->
            val isSupportAudio = VideoDemuxer.getAudioTrackCount(fp)!=-1
            mVideoKit = FasterVideoKit(context,fp).apply {
                enableRestart(true)
                setEnableSyncController(true)
                setAudioSync(true)
            }
            if (isSupportAudio){
                initAudioPlayer(fp)
            }
            mVideoKit?.let {
                it.getVideoRation()
                // This first buffer uses the full content box size; tryLoadContent() later resizes
                // it to the fitted video size.
                initBufferCanvas(mContentViewBox.width().toInt(),mContentViewBox.height().toInt())
                mVideoDurationStr = DateTools.secToTime(VideoDemuxer.getVideoDurationSec(fp).roundToInt())
                mVideoViewBox.set(0f, 0f, it.getVideoWidth().toFloat(), it.getVideoHeight().toFloat())
                // Each decoded frame is handed over only inside render(): this io thread blocks on
                // mSyncLock until render() calls notifyAll, so a frame is never written to the
                // buffer while render() is drawing it. If render() never runs, this thread stays
                // blocked until release().
                mFrameDisposable = it.onBufferReady().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(Consumer<Pair<Long,Bitmap>> { pair ->
                    synchronized(mSyncLock){
                        // wait until render() has drawn the current buffer
                        if (!mIsReleased){
                            mSyncLock.wait()
                        }
                        this.mFrameBitmap = pair.second
                        drawBufferToCanvas(it.isPause())
                    }
                    // This pauses again right after each frame unless togglePlay() has set
                    // mIsAutoPlayFlag and this scene is the current one. Until then, playback
                    // started by the audio player stops after one frame.
                    if (scene.index!= IllustrateMgr.currIndex||!mIsAutoPlayFlag){
                        pause()
                    }
                },Consumer<Throwable> {
                    it.printStackTrace()
                })
            }
        }
    }

    /**
     * Swaps width and height for 90 and 270 degree rotations, so 320x180 rotated 90 lays out as
     * 180x320. It then places the buffer in the slot and the overlay inside the buffer.
     */
    private fun setMatrix(dstWidth: Float, dstHeight: Float, scale: Float,rotate:Float) {
        val width = if (rotate== 90f||rotate==270f) dstHeight else dstWidth
        val height= if (rotate== 90f||rotate==270f) dstWidth else dstHeight
        mBoundBox.set(mContentViewBox)
        mBufferCanvas?.also { bmpCanvas ->
            mVideoScaleMatrix.reset()
            mVideoScaleMatrix.preScale(scale, scale)
            var maxPaintWidth = 0f

            // Only the widest line counts, so multi-line text is centred by its longest line.
            mVideoDurationStr.trim { it <= ' ' }.split("\n").dropLastWhile { it.isEmpty() }.toTypedArray().forEach {
                maxPaintWidth = max(maxPaintWidth, mDurationPaint.measureText(it))
            }
            val maxStrWidth = maxPaintWidth.roundToInt()
            val tx = getAlignmentX(mContentViewBox.width().toInt(), width)
            val ty = getAlignmentY(mContentViewBox.height().toInt(), height)
            mSlotMatrix.preTranslate(tx, ty)
            // A rotation of 90 gives -270 degrees, which turns the same way as +90, around the
            // content box centre.
            mSlotMatrix.preRotate(-(360 - rotate), mContentViewBox.centerX(), mContentViewBox.centerY())
            mPauseMatrix.reset()
            mDurationMatrix.reset()
            // Centres the pause icon in the buffer. With a 400x300 buffer and a 64x64 icon, it
            // goes to (168, 118).
            val psx = (bmpCanvas.width - mPauseBmp.width) / 2f
            val psy = (bmpCanvas.height - mPauseBmp.height) / 2f
            mPauseMatrix.preTranslate(psx, psy)

            // The text baseline sits one icon height above the buffer bottom, y = 300 - 64 = 236
            // in the example above.
            mDurationMatrix.preTranslate((bmpCanvas.width - maxStrWidth) / 2f, (bmpCanvas.height - mPauseBmp.height).toFloat())
        }
    }

    private fun initBufferCanvas(width:Int,height:Int){
        // The buffer is reused when it is still valid and the same size, so repeated loads don't
        // reallocate.
        if (mBufferBitmap.isValidate()&&mBufferBitmap?.width==width&&mBufferBitmap?.height==height){
            return
        }
        // Swapping under the lock keeps render() from drawing a bitmap while it is being recycled.
        synchronized(mSyncLock){
            ImageUtils.recycle(mBufferBitmap)
            mBufferBitmap=null
            mBufferBitmap = ImageUtils.getTranBitmap(width,height)
            mBufferCanvas = Canvas(mBufferBitmap!!)
        }
    }

    /**
     * The overlay is drawn only while paused, outside static mode and with a live pause bitmap.
     * save/restore keeps mDurationMatrix from leaking into the next frame.
     */
    private fun drawBufferToCanvas(isPause:Boolean){
        mFrameBitmap?.let { frame ->
            mBufferCanvas?.apply {
                drawBitmap(frame, mVideoScaleMatrix, null)
                if (!mIsStatic){
                    if (isPause&&mPauseBmp?.isRecycled==false){
                        save()
                        drawBitmap(mPauseBmp, mPauseMatrix, null)
                        concat(mDurationMatrix)
                        drawText(mVideoDurationStr, 0f, 0f, mDurationPaint)
                        restore()
                    }
                }
            }
        }
    }

    private fun initAudioPlayer(fp:String){
        // The same value is passed as the Sound end time and as the player endTime.
        val duration = (VideoDemuxer.getVideoDurationMs(fp)*1000).toInt()
        // A videoVolume of 0.5 becomes 50.
        val volume = (IllustrateMgr.videoVolume * 100).toInt()
        val sound = Sound("", fp, endTime = duration, volume = volume)
        mAudioPlayer = AudioPlayer(fp,sound)
        mAudioPlayer?.apply {
            endTime = duration
            // Once audio is prepared, video playback is started or resumed.
            prepare().subscribe(Action {
                this@VideoContentRender.start()
            })
        }
    }

    /**
     * Resumes a paused decoder and otherwise calls the kit's start().
     */
    private fun start(){
        mVideoKit?.apply {
            when{
                isPause()->{
                    resume()
                }
                else->{
                    start()
                }
            }
        }
    }

    fun pause(){
        mVideoKit?.pause()
        mAudioPlayer?.pause()
    }

    /**
     * Returns false when there is no video kit.
     */
    fun isPlaying() = mVideoKit?.isPause() == false

    /**
     * Setting mIsAutoPlayFlag stops the frame consumer from auto-pausing after each frame.
     */
    fun togglePlay(){
        mIsAutoPlayFlag = true
        mVideoKit?.apply {
            if (isPause()){
                this@VideoContentRender.start()
                mAudioPlayer?.apply {
                    // The seek back to 0 is only subscribed to, not awaited, before start() is
                    // called.
                    if (isRestarted()){
                        seekTo(0).subscribe()
                    }
                    start()
                }

            } else {
                this@VideoContentRender.pause()
            }
        }
    }

    override fun render(canvas: Canvas) {
        render(canvas,null)
    }

    override fun render(canvas: Canvas, matrix: Matrix?) {
        super.render(canvas, matrix)
        // mCheckRect becomes mBoundBox mapped by mMatrix and then by the given matrix, for use by
        // the base class hit checks.
        matrix?.also {
            mCheckRect.set(mBoundBox)
            mCheckMatrix.set(it)
            mCheckMatrix.preConcat(mMatrix)
            mCheckMatrix.mapRect(mCheckRect)
        }
        canvas.save()
        synchronized(mSyncLock){
            mBufferBitmap?.also {
                canvas.save()
                // In fit-XY mode the slot rotation and offset are skipped, and the buffer is drawn
                // with mMatrix alone.
                if (!isFitXY){
                    canvas.concat(mSlotMatrix)
                }

                if (!it.isRecycled) {
                    canvas.drawBitmap(it, mMatrix, null)
                    mVideoKit?.notifySync()
                }
                canvas.restore()
            }
            // This runs even without a buffer, so the decoder thread is never held just because
            // nothing was drawn.
            mSyncLock.notifyAll()
        }
        drawViewBoxRect(canvas,mBoundBox)
        canvas.restore()
        mVideoKit?.notifySync()
    }

    /**
     * Playback is stopped before the bitmaps are recycled. Setting mIsReleased under the lock and
     * then calling notifyAll frees a waiting frame consumer and stops later waits. A woken
     * consumer finds mBufferCanvas null and draws nothing.
     */
    override fun release() {
        mAudioPlayer?.release()
        mVideoKit?.cancel()
        synchronized(mSyncLock){
            mIsReleased = true
            ImageUtils.recycle(mFrameBitmap)
            ImageUtils.recycle(mBufferBitmap)
            ImageUtils.recycle(mPauseBmp)
            mBufferBitmap=null
            mBufferCanvas=null
            mFrameBitmap=null
            mSyncLock.notifyAll()
        }
        mFrameDisposable?.dispose()
    }

    /**
     * Toggles fit-XY when the tap falls inside mBoundBox, and reports the tap as consumed.
     */
    override fun isDoubleTap(x: Float, y: Float): Boolean {
        if (isUnderView(x,y,mBoundBox)){
           toggleFitXY()
           return true
        }
        return false
    }

    /**
     * Always completes, even when the file is missing, and in that case it changes nothing.
     */
    override fun tryLoadContent(): Completable {
        return Completable.create{
            val fp = elements.resourceUrl
            if (fp.isFileExists()){
                val angle = ImageUtils.getFileSpinAngle(elements.resourceUrl)
                val size = VideoDemuxer.getVideoSize(fp)
                // This is an aspect-fit scale. A 400x300 box and a 1920x1080 video give min(0.208,
                // 0.278) = 0.208, so the fitted size is 400x225.
                val scale = min(mContentViewBox.width() / size.width, mContentViewBox.height() / size.height)
                val width = size.width*scale
                val height = size.height*scale
                initBufferCanvas(width.toInt(),height.toInt())
                setMatrix(width.toFloat(),height.toFloat(),scale,angle.toFloat())
                // Before any decoded frame exists, a thumbnail scaled to the full video size is
                // drawn. mVideoScaleMatrix then shrinks it into the buffer, the same way as a real
                // frame.
                if (mFrameBitmap==null){
                    @Suppress("DEPRECATION")
                    ThumbnailUtils.createVideoThumbnail(fp,MediaStore.Video.Thumbnails.MINI_KIND)?.also {
                        mFrameBitmap = ImageUtils.scale(it,size.width,size.height,true)
                        drawBufferToCanvas(false)
                    }
                }
            }
            it.onComplete()
        }
    }

    override fun isSingleTap(x: Float, y: Float): Boolean {
        if (isUnderView(x,y,mBoundBox)){
            togglePlay()
            return true
        }
        return false
    }

    override fun loadStaticModel() {
        super.loadStaticModel()
        // Recycling the icon means drawBufferToCanvas() skips the overlay from here on.
        if (mIsStatic){
            ImageUtils.recycle(mPauseBmp)
        }
        mVideoKit?.setAudioSync(!mIsStatic)
    }

    /**
     * Affects only the audio player, so it does nothing for videos without audio.
     */
    fun setVolume(volume: Float){
        JalvetecLogger.d("设置视频音量$volume")
        mAudioPlayer?.setVolume(volume)
    }

    /**
     * Returns the identity matrix unless fit-XY is on and a buffer exists. The result is also
     * stored in mScaleMatrix.
     */
    override fun calcScaleMatrix(sceneScale: Float): Matrix {
        val matrix = Matrix()
        val values = FloatArray(9)
        mMatrix.getValues(values)
        val tx = values[Matrix.MTRANS_X]
        val ty = values[Matrix.MTRANS_Y]

        if (isFitXY&&mBufferBitmap!=null){
            val bmp = mBufferBitmap!!
            // Example: an 800x600 view box, a 400x225 buffer and sceneScale 2 give scale 2 and
            // exportScale 1. Then bw is 800 and bh is 450, so dx is 0 and dy is (600-450)/2/2 =
            // 37.5.
            val scale = min(mViewBox.width() / bmp.width, mViewBox.height() / bmp.height)
            val exportScale = scale / sceneScale
            JalvetecLogger.d("计算缩放scale $sceneScale,$scale,$exportScale")
            val bw = bmp.width * scale
            val bh = bmp.height * scale
            val dx = (mViewBox.width() - bw) / scale / 2f
            val dy = (mViewBox.height() - bh) / scale / 2f
            // Because every step is a pre-operation, points are first shifted by -tx,-ty, then by
            // dx,dy, and only then scaled.
            matrix.preScale(exportScale, exportScale)
            matrix.preTranslate(dx, dy)
            matrix.preTranslate(-tx, -ty)
        }
        mScaleMatrix.set(matrix)
        return matrix
    }
}
