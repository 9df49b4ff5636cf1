/*
 * Supplies a video editor's UI, through LiveData, with the total duration at a given speed and
 * with thumbnail frames of every video in EditVideoInfoMgr's list. Frame loading walks the list
 * one video at a time: innerStart creates a FasterVideoKit for a path, and that kit's completion
 * handler starts the next path until the list is exhausted. Decoded buffers are scaled and rotated
 * into thumbnails, and a sample of them is pushed out in batches of five. mIndex, the frame lists
 * and the loading flag are shared across this chain. initVideoEdit must run before
 * loadVideoTotalTime, which reads the lateinit mTimestampUtils.
 */
package com.jalvetec.video.vc.vm

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix

import androidx.lifecycle.MutableLiveData

import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.laihuabase.base.BaseViewModel
import com.jalvetec.laihuabase.creative.EditVideoInfoMgr
import com.jalvetec.laihuabase.utils.TimestampUtils
import com.jalvetec.laihuabase.utils.plusAssign
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.video.vc.widget.EditVideoPlayView
import com.jalvetec.video.vc.widget.VideoFrameBean
import com.jalvetec.xlog.JalvetecLogger
import com.linx.mediakit.VideoDemuxer
import com.video.FasterVideoKit

import io.reactivex.Single

import kotlin.math.roundToInt

class VideoEditViewModel : BaseViewModel() {
    companion object {
        private const val TAG = "VideoEditViewModel"
        const val GET_VIDEO_FRAME_INTERVAL = 7
        /**
         * Number of sampled frames gathered in videoFrameRefreshList before one batch is posted to
         * mVideoFrameBitmap.
         */
        private const val VIDEO_FRAME_REFRESH_FREQUENCY = 5
    }

    /**
     * Start time in milliseconds of the current frame load, used to log the elapsed time once the
     * last video finishes.
     */
    var costStart = 0L

    /**
     * Replaced with a new instance for each video in the list; onCleared cancels only the current
     * one.
     */
    private lateinit var mKit: FasterVideoKit
    private lateinit var mTimestampUtils: TimestampUtils

    //编辑容器View
    private var mEditVideoPlayView: EditVideoPlayView? = null

    /**
     * Total duration in milliseconds paired with the speed it was computed for.
     */
    val mVideoTotalTimeCurrentSpeed = MutableLiveData<Pair<Long, Float>>()

    val mVideoAllFrameBitmap = MutableLiveData<List<VideoFrameBean>>()
    val mVideoFrameBitmap = MutableLiveData<List<VideoFrameBean>>()
    val mClearVideoFrame = MutableLiveData(false)

    /**
     * True from loadVideoFrameBitmap until the last video completes, so calls made in between are
     * ignored.
     */
    private var isLoadingVideoFrame = false
    private val mRotationMatrix = Matrix()
    val mLoadVideoFrameFinish = MutableLiveData(false)
    /**
     * Length in pixels of the longer side of every thumbnail.
     */
    private val MAX_THUMB_SIZE = 160f
    /**
     * Position in EditVideoInfoMgr.getVideoList() of the video currently being decoded.
     */
    private var mIndex = 0
    /**
     * Every thumbnail of the current load, across all videos.
     */
    private val videoAllFrameList = ArrayList<VideoFrameBean>()
    /**
     * Sampled thumbnails not yet posted to observers.
     */
    private val videoFrameRefreshList = ArrayList<VideoFrameBean>()

    fun initVideoEdit(timestampUtils: TimestampUtils, editVideoPlayView: EditVideoPlayView? = null) {
        mTimestampUtils = timestampUtils
        mEditVideoPlayView = editVideoPlayView
    }

    /**
     * A non-positive duration is treated as an error, which dismisses loading with a message
     * instead of posting a value.
     */
    fun loadVideoTotalTime(speed: Float) {
        mCompositeDisposable.add(Single.create<Long> {
            val totalVideoDurationMs = mTimestampUtils.getTotalVideoDurationMs(speed, false)
            if (totalVideoDurationMs > 0) {
                it.onSuccess(totalVideoDurationMs)
            } else {
                it.onError(Throwable("获取视频时间出错"))
            }
        }.schedule()
                .subscribe({
                    // Only the duration at speed 1 is stored as the original video time.
                    if (speed == 1f) {
                        EditVideoInfoMgr.originVideoTime = it
                    }
                    mVideoTotalTimeCurrentSpeed.value = Pair(first = it, second = speed)
                }, {
                    setDismissLoadingState("获取视频时间出错")
                }))
    }

    fun loadVideoFrameBitmap(context: Context, interval: Int) {
        if (isLoadingVideoFrame) {
            return
        }
        // Tells observers to drop earlier thumbnails before the new load starts.
        mClearVideoFrame.value = true
        isLoadingVideoFrame = true
        mIndex = 0
        costStart = System.currentTimeMillis()

        videoAllFrameList.clear()
        videoFrameRefreshList.clear()
        // Decoding starts with the first video; the rest are chained from the completion handler
        // in innerStart.
        innerStart(context, EditVideoInfoMgr.getVideoList()[0].path, interval)
    }

    private fun innerStart(context: Context, path: String, interval: Int) {
        mKit = FasterVideoKit(context, path)
        // On completion, either the next video is started or, after the last one, the flag is
        // cleared, any partial batch of fewer than five is posted, and the full list and the
        // finished signal are published.
        mCompositeDisposable += mKit.onComplete()
            .schedule()
            .subscribe({
                mIndex++
                if (mIndex < EditVideoInfoMgr.getVideoList().size) {
                    innerStart(context, EditVideoInfoMgr.getVideoList()[mIndex].path, interval)
                } else {
                    isLoadingVideoFrame = false
                    if (videoFrameRefreshList.size != 0) {
                        mVideoFrameBitmap.value = videoFrameRefreshList
                    }
                    mVideoAllFrameBitmap.value = videoAllFrameList
                    mLoadVideoFrameFinish.value = true
                    JalvetecLogger.d("取帧完成，耗时${System.currentTimeMillis() - costStart}毫秒,共取了${videoAllFrameList.size}帧")
                }
            })

        //设置取帧间隔
        var lastTime = -1L
        val minBufferInterval = 200
        JalvetecLogger.d("最小帧间隔$minBufferInterval")
        // Decides whether a frame is taken: the first one always is, then only those whose time
        // divided by 1000 is at least 200 past the last accepted one, e.g. 0, 200 and 400 pass
        // while 150 does not; lastTime starts over for each video.
        mKit.timeUpdateCallback = {
            val currentTime = it / 1000
            val diff = currentTime - lastTime
            (lastTime == -1L || diff >= minBufferInterval).apply { if (this) lastTime = currentTime }
        }

        val videoSize = VideoDemuxer.getVideoSize(path)
        val max = Math.max(videoSize.width, videoSize.height)
        // Scales the longer side to 160, e.g. a 1920x1080 video gives a ratio of about 0.083 and a
        // 160x90 thumbnail.
        val ratio: Float = MAX_THUMB_SIZE / max
        val newW = (videoSize.width * ratio).roundToInt()
        val newH = (videoSize.height * ratio).roundToInt()
        JalvetecLogger.d("缩放后图片尺寸 $newW * $newH")
        mCompositeDisposable += mKit.onBufferReady()
            .schedule()
            .subscribe({
                val currentTimeUs = it.first / 1000
                val bitmap = it.second
                if (bitmap != null) {
                    val videoRation = mKit.getVideoRation().toFloat()
                    val scaleBitmap: Bitmap
                    // For a nonzero rotation, the scaled bitmap is rotated by -(360 - rotation)
                    // degrees, e.g. 90 gives -270, and the intermediate scaled bitmap is recycled.
                    if (videoRation != 0f) {
                        mRotationMatrix.reset()
                        mRotationMatrix.postRotate(-(360 - videoRation))
                        val originBitmap = ImageUtils.scale(bitmap, newW, newH, false)
                        scaleBitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.width, originBitmap.height, mRotationMatrix, true)
                        ImageUtils.recycle(originBitmap)
                    } else {
                        scaleBitmap = ImageUtils.scale(bitmap, newW, newH, false)
                    }
                    val videoFrameBean = VideoFrameBean(scaleBitmap, currentTimeUs)
                    videoAllFrameList.add(videoFrameBean)
                    val size = videoAllFrameList.size
                    // Each interval-th frame adds one sample at index (size / interval - 1) *
                    // interval, e.g. interval 7 and size 14 give index 7, the first frame of the
                    // latest group of seven.
                    if (size % interval == 0) {
                        val targetIndex = (size / interval - 1) * interval
                        val rangeBean = videoAllFrameList[targetIndex]
                        videoFrameRefreshList.add(rangeBean)
                        //每5帧刷新一次图片
                        if (videoFrameRefreshList.size == VIDEO_FRAME_REFRESH_FREQUENCY) {
                            // A copy is posted so that clearing the buffer afterwards does not
                            // change what observers received.
                            mVideoFrameBitmap.value = videoFrameRefreshList.toList()
                            videoFrameRefreshList.clear()
                        }
                    }
                }
            })
        mKit.start()
    }

    override fun onCleared() {
        super.onCleared()
        // mKit is lateinit and exists only if a frame load was ever started.
        if (::mKit.isInitialized) {
            mKit.cancel()
        }
    }
}
