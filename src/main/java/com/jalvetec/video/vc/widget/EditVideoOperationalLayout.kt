/*
 * Drives the video-editing bottom panel: a horizontally scrolling timeline with a video frame
 * track, a play button with a time label, and a row of operation buttons (cut, speed, background,
 * volume, music, record). Horizontal scroll position and playback time are tied by one scale:
 * mUnitTimeSpace pixels per second, one twelfth of the screen width. Scrolling turns into a play
 * time for the progress listener, and playback time turns back into a scroll position. Frames from
 * saveOriginVideoFrame are sampled into mData by cut range and speed for the track adapter.
 * onVideoOperationMode switches layout and state per operation, and notifyOperationFunction
 * updates the value badges on the operation buttons.
 */
package com.jalvetec.video.vc.widget

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.Utils
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.creative.EditVideoInfoMgr
import com.jalvetec.laihuabase.utils.getTimeFormatMilli
import com.jalvetec.video.R
import com.jalvetec.video.vc.widget.listener.IOperationData
import com.jalvetec.video.vc.widget.listener.IVideoOperationMode
import com.jalvetec.video.vc.widget.listener.IVideoTrackOperation
import com.jalvetec.video.vc.widget.operation.bean.FrameBgBean
import com.jalvetec.video.vc.widget.operation.bean.VideoCutBean
import com.jalvetec.video.vc.widget.operation.bean.VideoMusicBean
import com.jalvetec.video.vc.widget.operation.bean.VideoRecordBean
import com.jalvetec.video.vc.widget.operation.bean.VideoSpeedBean
import com.jalvetec.video.vc.widget.operation.bean.VideoVolumeBean
import com.jalvetec.xlog.JalvetecLogger
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.round as rint
import kotlin.math.roundToInt

/**
 * Views are looked up only by initView, which runs from the init block at the end of the class
 * body, so the class must be created from a layout with attributes.
 */
class EditVideoOperationalLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), IVideoOperationMode, View.OnClickListener {
    companion object {
        const val TAG = "EditVideoOperationalLayout"
        /**
         * Screen width is divided by this count to get the pixels per second of timeline, and the
         * frame height is this slice times 1.4.
         */
        const val DIVIDE_NUMBER = 12
        /**
         * Marker stored in an operation button's value to show the selected icon instead of a text
         * value.
         */
        const val ONLY_VIEW_SELECTED = "only_view_selected"
    }

    /**
     * Called with the new playing state when the user toggles play, or when a drag pauses
     * playback.
     */
    private var mOnVideoPlayListener: ((Boolean) -> Unit)? = null
    /**
     * Receives the play time derived from the scroll position, only while not playing, together
     * with the current operation mode.
     */
    private var mOnVideoPlayProgressListener: ((playTime: Long, mode: OperationTypeEnum) -> Unit)? = null

    fun addOnVideoPlayListener(
        videoPlayListener: ((Boolean) -> Unit)?,
        videoPlayProgressListener: ((playTime: Long, mode: OperationTypeEnum) -> Unit)?
    ) {
        this.mOnVideoPlayListener = videoPlayListener
        this.mOnVideoPlayProgressListener = videoPlayProgressListener
    }

    private var mOnVideoOperationListener: ((operationTypeEnum: OperationTypeEnum) -> Unit)? = null

    fun addOnVideoOperationListener(videoOperationListener: ((operationTypeEnum: OperationTypeEnum) -> Unit)?) {
        mOnVideoOperationListener = videoOperationListener
    }

    private lateinit var mIvVideoPlay: ImageView
    private lateinit var mTvVideoTime: TextView
    private lateinit var mScrollView: HorizontalScrollView
    private lateinit var mTimelineView: TimelineView
    private lateinit var mRcvVideoTrack: RecyclerView
    private lateinit var mRcvAudioTrack: RecyclerView
    private lateinit var mTrackSelectedView: TrackSelectedView
    private lateinit var mRcvVideoOperation: RecyclerView
    private lateinit var mPgbRecord: RecordProgressView
    private lateinit var mVNotScroll: View

    private lateinit var mVMiddle: View

    /**
     * Read by the scroll listener and by refreshVideoFrameTrack; every into*Mode method sets it.
     */
    var mCurrentOperationType: OperationTypeEnum = OperationTypeEnum.REVIEW

    private var mRcvVideoFrameWidth = 0
    private var mRcvVideoFrameHeight = 0
    private var mVideoTime: Long = 0L
    private var mPlayTime: Long = 0L
    private var mIVideoTrackOperation: IVideoTrackOperation? = null
    /**
     * Pixels per second of video on the timeline; for example a 1080-pixel-wide screen gives 90.
     */
    private var mUnitTimeSpace = 0
    /**
     * Total time under the current speed, set by the caller; intoCutMode uses it as the track
     * duration.
     */
    private var mCurrentSpeedVideoTotalTime = 0L

    private lateinit var mOperationAdapter: AcrobatAdapter<VideoOperationBean>

    private fun initView(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) {
        // With a null attrs every lateinit view stays unset, so any later call that touches a view
        // throws UninitializedPropertyAccessException.
        if (attrs == null) return
        val wm = Utils.application.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val dm = DisplayMetrics()
        wm.defaultDisplay.getMetrics(dm)
        // Integer division: 1080 / 12 = 90 pixels per second; any remainder is dropped.
        mUnitTimeSpace = dm.widthPixels / DIVIDE_NUMBER
        LayoutInflater.from(context).inflate(R.layout.layout_edit_video_operational, this, true)
        mIvVideoPlay = findViewById(R.id.ivVideoPlay)
        mTvVideoTime = findViewById(R.id.tvVideoTime)
        mScrollView = findViewById(R.id.scrollView)
        mTimelineView = findViewById(R.id.timeline)
        mRcvVideoTrack = findViewById(R.id.rcvVideoTrack)
        // Turning off change animations keeps a rebound frame (see setVideoFrame) from
        // cross-fading.
        mRcvVideoTrack.itemAnimator.let {
            (it as SimpleItemAnimator).supportsChangeAnimations = false
        }
        mRcvAudioTrack = findViewById(R.id.rcvAudioTrack)
        mTrackSelectedView = findViewById(R.id.trackSelectedView)
        mRcvVideoOperation = findViewById(R.id.rcvVideoOperation)
        mPgbRecord = findViewById(R.id.pgbRecord)
        mVMiddle = findViewById(R.id.vMiddle)

        mVNotScroll = findViewById(R.id.vNoScroll)

        mIvVideoPlay.setOnClickListener(this)

        /**
         * 在视频操作的默认模式下。
         * @see onClick 响应播放/暂停事件
         * @see updateVideoPlayingProgress  视频播放过程中，响应视频播放进度UI事件
         */

        intoReviewMode()

        wm.defaultDisplay.getMetrics(dm)
        // Frame height is 1.4 time units; with a 1080-pixel screen, 1080 / 12 * 1.4 = 126 pixels.
        mRcvVideoFrameHeight = (dm.widthPixels.toFloat() / DIVIDE_NUMBER * 1.4f).toInt()
        mVideoFrameAdapter = VideoFrameAdapter(context, mData, mRcvVideoFrameHeight, {
            // 布局大小改变
            if (mCurrentOperationType != OperationTypeEnum.CUT || mRcvVideoFrameWidth == 0 || !mTrackSelectedView.isGone)return@VideoFrameAdapter
            mTrackSelectedView.isVisible
        } , { itemWidth, itemCount ->

        })

        mRcvVideoTrack.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        mRcvVideoTrack.adapter = mVideoFrameAdapter

        // setOnScrollChangeListener on View exists from API 23, so on older devices the play time
        // and time label do not follow scrolling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mScrollView.setOnScrollChangeListener(object : View.OnScrollChangeListener {
                override fun onScrollChange(v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                    mCurrentScrollPosition = scrollX
                    mTrackSelectedView.setParentScrollX(mCurrentScrollPosition)
                    // Converts scroll pixels to milliseconds: with 90 px/s, scrollX 450 gives 450
                    // / 90 * 1000 = 5000 ms.
                    mPlayTime = mCurrentScrollPosition.toFloat().div(mUnitTimeSpace).times(1000).toLong()
                    // Pixel rounding can leave the end a few milliseconds short; a play time
                    // within 6 ms of the total snaps to the total.
                    mPlayTime = if (abs(mVideoTime - mPlayTime) <= 6) mVideoTime else mPlayTime

                    mTvVideoTime.text = getS(R.string.video_play_time_format)
                        .format(mPlayTime.toInt().getTimeFormatMilli(), mVideoTime.toInt().getTimeFormatMilli())

                    // While playing, scrolling comes from updateVideoPlayingProgress, so the play
                    // time is reported back only when paused.
                    if (!isPlaying) {
                        mOnVideoPlayProgressListener?.invoke(mPlayTime, mCurrentOperationType)
                    }
                }
            })
        }

        // A drag during playback pauses it and tells the listener; returning false lets the
        // HorizontalScrollView still handle the touch and scroll.
        mScrollView.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_MOVE && isPlaying) {
                isPlaying = !isPlaying
                mOnVideoPlayListener?.invoke(isPlaying)
            }
            return@setOnTouchListener false
        }

        mTrackSelectedView.setOnChangeListener(object : TrackSelectedView.OnChangeListener {
            override fun onValueChange(startPCT: Float, endPCT: Float, area: Int) {
                JalvetecLogger.d(TAG, "startPCT = $startPCT -- endPCT = $endPCT -- area = $area")
                mIVideoTrackOperation?.onVideoCutOperation(startPCT, endPCT, area)
            }
        })

        // The crop box asks for the timeline to scroll by a delta, which is added to the last
        // known scroll position.
        mTrackSelectedView.addOnChainScrollListener(object : TrackSelectedView.OnChainScrollListener {
            override fun onChainScroll(scrollX: Int) {
                mScrollView.smoothScrollTo(mCurrentScrollPosition + scrollX, 0)
            }
        })

        mVNotScroll.setOnClickListener {

        }

        initOperation()
    }

    private fun initOperation() {
        val list = ArrayList<VideoOperationBean>()
        list.add(VideoOperationBean(getS(R.string.video_cut), R.drawable.ic_video_cut, OperationTypeEnum.CUT))
        list.add(VideoOperationBean(getS(R.string.change_speed), R.drawable.ic_video_change_speed, OperationTypeEnum.CHANGE_SPEED))
        list.add(VideoOperationBean(getS(R.string.video_change_bg), R.drawable.ic_video_change_bg, OperationTypeEnum.VIDEO_FRAME_BG))
        list.add(VideoOperationBean(getS(R.string.video_volume), R.drawable.ic_video_change_volume, OperationTypeEnum.VIDEO_VOLUME))
        list.add(VideoOperationBean(getS(R.string.add_music), R.drawable.ic_video_add_music, OperationTypeEnum.ADD_MUSIC))
        list.add(VideoOperationBean(getS(R.string.add_record), R.drawable.ic_video_add_record, OperationTypeEnum.ADD_RECORD))
        mOperationAdapter = getOperationFunctionAdapter()
        mRcvVideoOperation.itemAnimator.let { (it as SimpleItemAnimator).supportsChangeAnimations = false }
        mRcvVideoOperation.adapter = mOperationAdapter
        mRcvVideoOperation.layoutManager = LinearLayoutManager(mRcvVideoOperation.context, RecyclerView.HORIZONTAL, false)
        mOperationAdapter.setData(list)
    }

    /**
     * The given operation receives the cut percentages and area each time the crop box changes.
     */
    fun initListener(iVideoTrackOperation: IVideoTrackOperation) {
        mIVideoTrackOperation = iVideoTrackOperation
    }

    /**
     * 视频总时间
     */
    fun setVideoTime(videoTime: Long) {
        mVideoTime = videoTime
        mTvVideoTime.text = getS(R.string.video_play_time_format).format(mPlayTime.toInt().getTimeFormatMilli(), mVideoTime.toInt().getTimeFormatMilli())
        mTimelineView.setData(mVideoTime)
        mRcvVideoTrack.layoutParams = (mRcvVideoTrack.layoutParams as ConstraintLayout.LayoutParams).also {
            // Whole seconds and the millisecond fraction are scaled separately: 12500 ms at 90
            // px/s gives 90 * 12 + 90 * 0.5 = 1125 pixels. The width is kept in
            // mRcvVideoFrameWidth for the crop box bounds.
            val width = (mUnitTimeSpace.times(mVideoTime / 1000) + mUnitTimeSpace.times((mVideoTime % 1000).toFloat() / 1000)).toInt()
            it.width = width
            mRcvVideoFrameWidth = width
        }
    }

    /**
     * Full, unsampled frame list from saveOriginVideoFrame; showAllVideoFrame and addLastFrame
     * pick frames from it by index.
     */
    private var mOriginFrameList: MutableList<VideoFrameBean> = ArrayList()

    private lateinit var mVideoFrameAdapter: VideoFrameAdapter
    private var mCurrentScrollPosition: Int = 0


    /**
     * Rebuilds mData from the original frames for a cut range given as fractions 0..1 of the frame
     * list and a playback speed. Does nothing when no original frames are saved. Ends by padding
     * with addLastFrame and a full adapter refresh.
     */
    fun showAllVideoFrame(cutStart: Float, cutEnd: Float, area: Int, speed: Float) {
        if (mOriginFrameList.size <= 0) return
        mData.clear()

        val lastIndex = mOriginFrameList.size - 1
        val originItemSize = mOriginFrameList.size
        // Sampling stride over the original frames: speed 1 takes every 7th frame, 2 every 14th,
        // 0.5 every 3rd. The stride must be positive for step, so a speed below 1/7 makes the
        // range step throw.
        val divide = (7 * speed).toInt()
        var endIndex = 0

        // Exact float comparison: only a range of exactly 0 to 1 is treated as uncut, and the
        // whole list is sampled.
        if (cutStart == 0f && cutEnd == 1f) {
            endIndex = lastIndex
            for (i in 0..lastIndex step divide) {
                mData.add(mOriginFrameList[i])
            }
        } else {
            // Start rounds down and end rounds to nearest with ties to even; for lastIndex 100,
            // start 0.2 and end 0.5 give indices 20 and 50.
            val startIndex = floor(lastIndex * cutStart).toInt()
            endIndex = rint(lastIndex * cutEnd).toInt()

            // The middle area keeps only the selected range; with the example indices it yields
            // frames 20, 27, 34, 41, 48.
            if (area == VideoCutBean.MIDDLE) {
                for (i in startIndex..endIndex step divide) {
                    mData.add(mOriginFrameList[i])
                }

            } else {
                // Any other area keeps the parts outside the range. With the example indices it
                // takes 0, 7, 14, then adds frame 20 so the cut boundary appears.
                if (startIndex > 0) {
                    for (i in 0..startIndex step divide) {
                        mData.add(mOriginFrameList[i])
                    }
                    if (mData.last().timestamp != mOriginFrameList[startIndex].timestamp) {
                        mData.add(mOriginFrameList[startIndex])
                    }
                }
                // It then takes 50, 57, ... 99 and appends the last frame 100 unless the stride
                // already landed on it; mData is never empty here because each loop adds its first
                // index.
                if (endIndex < lastIndex) {
                    for (i in endIndex until originItemSize step divide) {
                        mData.add(mOriginFrameList[i])
                    }
                    if (mData.last().timestamp != mOriginFrameList[lastIndex].timestamp) {
                        mData.add(mOriginFrameList[lastIndex])
                    }
                } else {
                    // When nothing remains after the range, padding in addLastFrame steps back
                    // from the cut start instead.
                    endIndex = startIndex
                }
            }
        }
        addLastFrame(endIndex)
        mVideoFrameAdapter.notifyDataSetChanged()
    }

    /**
     * Replaces the track frames as given, without sampling.
     */
    fun setAllVideoFrame(data: List<VideoFrameBean>) {
        mData.clear()
        mData.addAll(data)
        mVideoFrameAdapter.notifyDataSetChanged()
    }

    fun setVideoFrame(data: List<VideoFrameBean>) {
        // Index of the old last item, taken before appending; -1 when the list was empty, which
        // triggers a full refresh.
        val lastIndex = mData.size - 1
        mData.addAll(data)
        if (lastIndex < 0) {
            mVideoFrameAdapter.notifyDataSetChanged()
        } else {
            // Rebinds the previous last item and reports the new items as inserted. For example, 5
            // items plus 3 new rebinds item 4 and inserts items 5..7.
            mVideoFrameAdapter.notifyItemChanged(lastIndex)
            mVideoFrameAdapter.notifyItemRangeInserted(lastIndex + 1, mData.size - lastIndex - 1)
        }

    }

    /**
     * Frames shown by the track adapter; it is the same list given to VideoFrameAdapter, so it is
     * changed in place and followed by a notify call.
     */
    var mData: MutableList<VideoFrameBean> = ArrayList()

    fun saveCurrentSpeedVideoTotalTime(time: Long) {
        mCurrentSpeedVideoTotalTime = time
    }

    fun getCurrentSpeedVideoTotalTime(): Long {
        return mCurrentSpeedVideoTotalTime
    }

    /**
     * Replaces the original frames and updates the track for the saved cut and speed. An empty
     * list only clears the originals.
     */
    fun saveOriginVideoFrame(data: List<VideoFrameBean>) {
        mOriginFrameList.clear()
        mOriginFrameList.addAll(data)

        val lastIndex = mOriginFrameList.size - 1
        if (lastIndex < 0) return
        // True means the track was already rebuilt at a speed other than 1; otherwise the track is
        // padded here from the last frame.
        if (refreshVideoFrameTrack()) {
            return
        }
        // The padding adds frames only while mData is below the target count, so the adapter is
        // refreshed only when frames were requested.
        if (addLastFrame(lastIndex)) {
            mVideoFrameAdapter.notifyDataSetChanged()
        }
    }

    /**
     * First frame currently on the track, or null when the track is empty.
     */
    fun getCurrentFirstFrame() = if (mData.isNotEmpty()) mData.first() else null

    fun getOriginVideoFrame() = mOriginFrameList

    /**
     * Pads mData up to ceil(total seconds / 1.4) frames, taking original frames at endIndex,
     * endIndex - 7, endIndex - 14 and so on. Indices outside the list are skipped, so fewer frames
     * than requested can be added.
     */
    private fun addLastFrame(endIndex: Int): Boolean {
        val originItemSize = mOriginFrameList.size
        // For 14000 ms the target is ceil(10) = 10 frames; with 6 already in mData, 4 frames are
        // requested. Zero or less requests none.
        val count = ceil(mVideoTime.toFloat() / 1000 / 1.4).toInt() - mData.size
        for (count in 0 until count) {
            // The loop variable shadows the outer count, so this is the step number, while the
            // return below tests the outer requested count.
            val index = endIndex - count * 7
            if (index >= 0 && originItemSize > index) {
                mData.add(mOriginFrameList[index])
            }
        }
        // True whenever padding was requested, even if all its indices fell outside the list.
        return count > 0
    }

    /**
     * 视频剪切和倍速对应四种组合:
     * 1. 只有剪切
     * 2. 只有倍速
     * 3. 又有剪切又有倍速
     * 4. 都没有 - 恢复视频轨道初始化
     *
     * return true 表示已按倍速刷新视频轨道，调用方无需再补帧；false 则由调用方补帧
     */
    private fun refreshVideoFrameTrack(): Boolean {
        // In speed mode the track follows the speed being tried (temporary) rather than the
        // committed one.
        if (mCurrentOperationType == OperationTypeEnum.CHANGE_SPEED) {
            showAllVideoFrame(EditVideoInfoMgr.getCuteInfo().start, EditVideoInfoMgr.getCuteInfo().end, EditVideoInfoMgr.getCuteInfo().area, EditVideoInfoMgr.getTempSpeed())
            return true
        }

        // A committed speed other than 1 always needs resampling, whether or not a cut is set.
        if (EditVideoInfoMgr.getCurrSpeed() != 1f) { //进入恢复模式

            showAllVideoFrame(EditVideoInfoMgr.getCuteInfo().start, EditVideoInfoMgr.getCuteInfo().end, EditVideoInfoMgr.getCuteInfo().area, EditVideoInfoMgr.getCurrSpeed())
            return true
        }

        // No cut and speed 1: mData is left unchanged and the caller pads it.
        if (EditVideoInfoMgr.getCuteInfo().start == 0f && EditVideoInfoMgr.getCuteInfo().end == 1f) { //进入恢复初始化模式
            return false
        }

        // Cut at speed 1: the track is rebuilt here, but false still lets the caller pad again,
        // which adds only if mData is below the target.
        showAllVideoFrame(EditVideoInfoMgr.getCuteInfo().start, EditVideoInfoMgr.getCuteInfo().end, EditVideoInfoMgr.getCuteInfo().area, EditVideoInfoMgr.getCurrSpeed())
        return false
    }

    fun clearVideoFrame() {
        mData.clear()
        mVideoFrameAdapter.notifyDataSetChanged()
    }

    /**
     * Places the crop box over the track using the track's on-screen position and the stored track
     * width and height, then applies a saved cut if one is given. It must run after layout so the
     * screen position is current.
     */
    private fun getVideoTrackPosition(videoCutBean: VideoCutBean? = null) {
        val point = IntArray(2)
        mRcvVideoTrack.getLocationOnScreen(point)
        JalvetecLogger.d(TAG, "mRcvVideoTrack.width = $mRcvVideoFrameWidth")
        JalvetecLogger.d(TAG, "mRcvVideoTrack.height = $mRcvVideoFrameHeight")
        JalvetecLogger.d(TAG, "point = ${point[0]} -- ${point[1]}")
        mTrackSelectedView.isVisible = true
        //设置绘制位置
        mTrackSelectedView.setInitPoint(
            point[0], point[1],
            point[0] + mRcvVideoFrameWidth, point[1] + mRcvVideoFrameHeight
        )
        // The crop box draws from screen coordinates, so it is given the current scroll offset to
        // shift with the timeline.
        mTrackSelectedView.setParentScrollX(mCurrentScrollPosition)
        videoCutBean?.run {
            mTrackSelectedView.setCurrentCutPosition(startPCT, endPCT, area)
        }
    }

    /**
     * 默认模式
     */
    private fun intoReviewMode() {
        // Default layout: the track's left margin of half the screen width lets time 0 start at
        // the horizontal center when scroll is 0. Top margin is 75dp, and the middle view has 25dp
        // margins above and below.
        mCurrentOperationType = OperationTypeEnum.REVIEW
        mRcvVideoTrack.layoutParams = (mRcvVideoTrack.layoutParams as ConstraintLayout.LayoutParams).also {
            val wm = Utils.application.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dm = DisplayMetrics()
            wm.defaultDisplay.getMetrics(dm)
            it.setMargins(dm.widthPixels / 2, (75 * Utils.application.resources.displayMetrics.density).toInt(), 0, 0)
        }
        mVMiddle.layoutParams = (mVMiddle.layoutParams as ConstraintLayout.LayoutParams).also {
            it.setMargins(0, (25 * Utils.application.resources.displayMetrics.density).roundToInt(), 0,
                (25 * Utils.application.resources.displayMetrics.density).roundToInt()
            )
        }


        // Returns the timeline to the start, which the scroll listener reports as play time 0.
        mScrollView.smoothScrollTo(0, 0)

        // Hides the record progress and crop box and the touch blocker shown in record mode, and
        // shows the play button again.
        mPgbRecord.visibility = GONE
        mTrackSelectedView.visibility = GONE
        mIvVideoPlay.visibility = VISIBLE
        mVNotScroll.visibility = GONE

    }

    /**
     * 各具体操作模式都从此进入：调整视频轨道和中线的边距，并滚动回起点
     */
    private fun intoOperationMode() {
        // Operation modes move the track up to a 15dp top margin and give the middle view a 152dp
        // bottom margin; the left margin is half the screen width as in review mode.
        mRcvVideoTrack.layoutParams = (mRcvVideoTrack.layoutParams as ConstraintLayout.LayoutParams).also {
            val wm = Utils.application.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dm = DisplayMetrics()
            wm.defaultDisplay.getMetrics(dm)
            it.setMargins(dm.widthPixels / 2, (15 * Utils.application.resources.displayMetrics.density).toInt(), 0, 0)
        }


        mVMiddle.layoutParams = (mVMiddle.layoutParams as ConstraintLayout.LayoutParams).also {
            it.setMargins(0, (25 * Utils.application.resources.displayMetrics.density).roundToInt(), 0,
                (152 * Utils.application.resources.displayMetrics.density).roundToInt()
            )
        }

        mScrollView.smoothScrollTo(0, 0)
    }

    /**
     * The mode type is set after intoOperationMode, before the track is rebuilt, so code that
     * checks for CUT sees it.
     */
    private fun intoCutMode(videoCutBean: VideoCutBean? = null) {
        intoOperationMode()
        mCurrentOperationType = OperationTypeEnum.CUT  //判断是否开始显示裁剪头，和重绘用到

        // The track width is recomputed from the total time under the current speed, which the
        // caller must have saved first.
        setVideoTime(mCurrentSpeedVideoTotalTime)
        // Shows the whole track at the committed speed; with a full 0..1 range the area argument
        // is not read.
        showAllVideoFrame(0f, 1f, 1, EditVideoInfoMgr.getCurrSpeed())

        mRcvVideoTrack.measuredHeight
        mRcvVideoTrack.measuredWidth
        // Posting defers the crop box placement until after the track is laid out with its new
        // width and margins.
        mRcvVideoTrack.post { getVideoTrackPosition(videoCutBean) }
        //确保释放后初始化操作正常
        mTrackSelectedView.isVisible = true
    }

    private fun intoChangeSpeedMode() {
        intoOperationMode()
        mCurrentOperationType = OperationTypeEnum.CHANGE_SPEED
    }

    private fun intoFrameBgMode() {
        intoOperationMode()
        mCurrentOperationType = OperationTypeEnum.VIDEO_FRAME_BG
    }

    private fun intoVideoVolume() {
        intoOperationMode()
        mCurrentOperationType = OperationTypeEnum.VIDEO_VOLUME
    }

    private fun intoChangeCoverMode() {
        intoOperationMode()
        mCurrentOperationType = OperationTypeEnum.CHANGE_COVER
    }

    private fun intoPlayBackMode() {
        intoOperationMode()
        mCurrentOperationType = OperationTypeEnum.PLAY_BACK
    }

    /**
     * Record mode swaps the play button for the record progress bar, sized to the full video time
     * and reset to 0, and shows the view that blocks scrolling.
     */
    private fun intoRecordMode() {
        intoOperationMode()

        mCurrentOperationType = OperationTypeEnum.ADD_RECORD
        mPgbRecord.visibility = VISIBLE
        mPgbRecord.setTime(mVideoTime)
        mPgbRecord.updateProgress(0)
        mIvVideoPlay.visibility = GONE
        mVNotScroll.visibility = VISIBLE
    }

    private fun intoAddMusicMode() {
        intoOperationMode()
        mCurrentOperationType = OperationTypeEnum.ADD_MUSIC
    }

    private var isPlaying = false
    /**
     * Sets the state from outside without calling the play listener, unlike a tap on the play
     * button.
     */
    fun updateVideoPlayStatus(isPlaying: Boolean) {
        this.isPlaying = isPlaying
        mIvVideoPlay.isSelected = this.isPlaying
    }

    /**
     * 播放时调用，录音模式下同时更新录音进度
     */
    fun updateVideoPlayingProgress(time: Long) {
        JalvetecLogger.d(TAG, "time = $time")
        // Inverse of the scroll listener's scale: 2500 ms at 90 px/s gives scrollX 225.
        val scrollX = (time / 1000f * mUnitTimeSpace).toInt()
        JalvetecLogger.d(TAG, "scrollX = $scrollX")
        mScrollView.smoothScrollTo(scrollX, 0)
        // In record mode the record bar progress is given in the same pixel units as the scroll.
        if (mCurrentOperationType == OperationTypeEnum.ADD_RECORD) {
            mPgbRecord.updateProgress(scrollX)
        }
    }

    /**
     * Tapping play toggles the state and selects the button to show it, then tells the play
     * listener.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivVideoPlay -> {
                isPlaying = !isPlaying
                val ivPlay = findViewById<ImageView>(R.id.ivVideoPlay)
                ivPlay.isSelected = isPlaying
                mOnVideoPlayListener?.invoke(isPlaying)
            }
        }
    }

    /**
     * True while the crop box is shown.
     */
    val isSelectedTrack: Boolean
        get() = mTrackSelectedView.isVisible

    //隐藏裁剪框
    private fun cancelSelectedTrack() {
        mTrackSelectedView.isVisible = false

    }

    /**
     * 设置裁剪框的选中区域
     */
    fun setTrackSelectedArea(area: Int) {
        mTrackSelectedView.setArea(area)
    }


    /**
     * Builds the operation button adapter: each item shows a name and icon, plus a badge chosen
     * from its value. A tap reports the item's operation type to the operation listener.
     */
    private fun getOperationFunctionAdapter(): AcrobatAdapter<VideoOperationBean> {
        return AcrobatAdapter {
            itemDSL {
                resId(R.layout.item_video_edit_operation_function)
                showItem { bean, _, item ->

                    item.findViewById<TextView>(R.id.tv).text = bean.name
                    item.findViewById<ImageView>(R.id.iv).setImageResource(bean.resId)
                    val tvValue = item.findViewById<TextView>(R.id.tvValue)
                    val ivValue = item.findViewById<ImageView>(R.id.ivValue)
                    // An empty or null value hides both badges, the marker shows the icon badge,
                    // and any other value is shown as text.
                    when {
                        bean.value.isNullOrEmpty() -> {
                            tvValue.isVisible = false
                            ivValue.isVisible = false
                        }
                        bean.value == ONLY_VIEW_SELECTED -> {
                            tvValue.isVisible = false
                            ivValue.isVisible = true
                        }
                        else -> {
                            tvValue.isVisible = true
                            ivValue.isVisible = false
                            tvValue.text = bean.value
                        }
                    }
                    item.setOnClickListener {
                        mOnVideoOperationListener?.invoke(bean.enum)
                    }
                }
            }
        }
    }

    /**
     * Recomputes the badge value for every button whose type matches the data's type and rebinds
     * only those items.
     */
    fun notifyOperationFunction(operationData: IOperationData) {
        for ((index, data) in mOperationAdapter.getOriginData().withIndex()) {
            if (data.enum == operationData.getOperationType()) {
                mOperationAdapter.getOriginData()[index].value = getOperationValue(operationData)
                mOperationAdapter.notifyItemChanged(index)
            }
        }
    }

    /**
     * Names of operations whose value is not empty, in button order. When none is set, the split
     * of the empty string returns a list with one empty string.
     */
    fun getCurrentUsedOperation(): List<String> {
        var functionString = ""
        for (bean in mOperationAdapter.getOriginData()) {
            if (!bean.value.isNullOrEmpty()) {
                functionString += if (functionString.isEmpty()) bean.name else ",${bean.name}"
            }
        }
        return functionString.split(",")
    }

    /**
     * Turns operation data into badge text. The data must be the bean class matching its reported
     * type, or the cast throws ClassCastException; unlisted types give an empty value.
     */
    private fun getOperationValue(operationData: IOperationData): String {
        return when (operationData.getOperationType()) {
            OperationTypeEnum.CUT -> {
                val videoCutBean = operationData as VideoCutBean
                // A cut other than exactly 0 to 1 shows the icon badge; a full range clears it.
                if (videoCutBean.startPCT != 0f || videoCutBean.endPCT != 1f) ONLY_VIEW_SELECTED else ""

            }
            OperationTypeEnum.CHANGE_SPEED -> {
                // Speed 1.5 shows as "1.5x", a frame pair of 16 and 9 as "16:9", and volume 80 as
                // "80%".
                val videoSpeedBean = operationData as VideoSpeedBean
                "${videoSpeedBean.speed}x"
            }
            OperationTypeEnum.VIDEO_FRAME_BG -> {
                val frameBgBean = operationData as FrameBgBean
                "${frameBgBean.pair.first.toInt()}:${frameBgBean.pair.second.toInt()}"
            }
            OperationTypeEnum.VIDEO_VOLUME -> {
                val videoVolumeBean = operationData as VideoVolumeBean
                "${videoVolumeBean.volume}%"
            }
            OperationTypeEnum.ADD_RECORD -> {
                val recordBean = operationData as VideoRecordBean
                if (recordBean.recordUrl.isNotEmpty()) ONLY_VIEW_SELECTED else ""
            }
            OperationTypeEnum.ADD_MUSIC -> {
                val music = operationData as VideoMusicBean
                if (music.musicUrl.isNotEmpty()) ONLY_VIEW_SELECTED else ""
            }
            else -> {
                ""
            }
        }
    }

    /**
     * Switches layout and mode for the requested operation; a CUT request must carry a
     * VideoCutBean, whose saved range is re-applied to the crop box. Types not listed leave the
     * layout unchanged.
     */
    override fun onVideoOperationMode(operationData: IOperationData) {
        when (operationData.getOperationType()) {
            OperationTypeEnum.REVIEW -> intoReviewMode()
            OperationTypeEnum.CUT -> {
                intoCutMode(operationData as VideoCutBean)
            }
            OperationTypeEnum.CHANGE_SPEED -> {
                intoChangeSpeedMode()
            }
            OperationTypeEnum.VIDEO_FRAME_BG -> {
                intoFrameBgMode()
            }
            OperationTypeEnum.VIDEO_VOLUME -> {
                intoVideoVolume()
            }
            OperationTypeEnum.CHANGE_COVER -> {
                intoChangeCoverMode()
            }
            OperationTypeEnum.PLAY_BACK -> {
                intoPlayBackMode()
            }
            OperationTypeEnum.ADD_RECORD -> {
                intoRecordMode()
            }
            OperationTypeEnum.ADD_MUSIC -> {
                intoAddMusicMode()
            }
            else -> {

            }
        }
    }

    // 放在所有属性初始化之后执行
    init {
        // Property initializers run in declaration order, and initView hands mData, declared
        // further down, to the frame adapter. So this block must come after every property
        // declaration.
        initView(context, attrs, defStyleAttr)
    }
}
