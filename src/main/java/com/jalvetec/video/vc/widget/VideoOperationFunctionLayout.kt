/*
 * Hosts the eight video editing panels in one inflated layout and shows one at a time under a
 * shared title bar with close and confirm buttons. showOperationLayout hides every panel, records
 * the operation type, and hands the matching panel its bean along with this view as its callback.
 * Panels report live previews back through the review methods, which forward the bean with
 * reviewFinish true. Confirm and close read the bean back from the active panel, send it with
 * isSave true or false, and hide the view. The mode listener gets the incoming bean on show and a
 * fresh VideoReviewBean on leaving.
 */
package com.jalvetec.video.vc.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.business.creative.recorder.RecordObserver
import com.jalvetec.framework.utils.getS
import com.jalvetec.video.R
import com.jalvetec.video.vc.widget.listener.IChildLayoutOperationListener
import com.jalvetec.video.vc.widget.listener.IOperationData
import com.jalvetec.video.vc.widget.listener.IVideoOperationMode
import com.jalvetec.video.vc.widget.listener.IVideoOperationReview
import com.jalvetec.video.vc.widget.listener.IVideoTrackOperation
import com.jalvetec.video.vc.widget.operation.AddMusicLayout
import com.jalvetec.video.vc.widget.operation.AddRecordLayout
import com.jalvetec.video.vc.widget.operation.ChangeCoverLayout
import com.jalvetec.video.vc.widget.operation.ChangeSpeedOperationLayout
import com.jalvetec.video.vc.widget.operation.FrameBgOperationLayout
import com.jalvetec.video.vc.widget.operation.PlayBackLayout
import com.jalvetec.video.vc.widget.operation.VideoCutOperationLayout
import com.jalvetec.video.vc.widget.operation.VideoVolumeLayout
import com.jalvetec.video.vc.widget.operation.bean.ChangeCoverBean
import com.jalvetec.video.vc.widget.operation.bean.FrameBgBean
import com.jalvetec.video.vc.widget.operation.bean.PlayBackBean
import com.jalvetec.video.vc.widget.operation.bean.VideoCutBean
import com.jalvetec.video.vc.widget.operation.bean.VideoMusicBean
import com.jalvetec.video.vc.widget.operation.bean.VideoRecordBean
import com.jalvetec.video.vc.widget.operation.bean.VideoReviewBean
import com.jalvetec.video.vc.widget.operation.bean.VideoSpeedBean
import com.jalvetec.video.vc.widget.operation.bean.VideoVolumeBean

/**
 * Implements the review and track interfaces so that each child panel and the track can call back
 * into this container.
 */
class VideoOperationFunctionLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), IVideoOperationReview,
    IVideoTrackOperation, View.OnClickListener {

    /**
     * Inflated with no parent, so the root's own layout params are dropped; the init block adds it
     * with MATCH_PARENT in both directions instead.
     */
    private val itemView: View = LayoutInflater.from(context)
        .inflate(R.layout.layout_video_operation_function, null, false)

    private val mTvTitle: TextView = itemView.findViewById(R.id.tvTitle)
    private val mIvClose: ImageView = itemView.findViewById(R.id.ivClose)
    private val mIvConfirm: ImageView = itemView.findViewById(R.id.ivConfirm)
    /**
     * Receives the bean with two flags: isSave is true only for confirm, and reviewFinish is true
     * only for the preview callbacks from panels.
     */
    private var mOnVideoOperationListener: ((operationData: IOperationData?, isSave: Boolean, reviewFinish: Boolean) -> Unit)? =
        null
    private var mIChildLayoutOperationListener: IChildLayoutOperationListener? = null
    private var mVideoOperationMode: IVideoOperationMode? = null
    /**
     * Decides which panel getOperationDara reads. Before the first showOperationLayout it is CUT,
     * so confirm or close at that point reads the cut panel.
     */
    private var mCurrentOperationType: OperationTypeEnum = OperationTypeEnum.CUT

    /**
     * 分割
     */
    private val mVideoCutOperationLayout: VideoCutOperationLayout =
        itemView.findViewById(R.id.videoCutLayout)

    /**
     * 变速
     */
    private val mChangeSpeedOperationLayout: ChangeSpeedOperationLayout =
        itemView.findViewById(R.id.changeSpeedLayout)

    /**
     * 边框背景
     */
    private val mFrameBgOperationLayout: FrameBgOperationLayout =
        itemView.findViewById(R.id.frameBgLayout)

    /**
     * 音量调节功
     */
    private val mVideoVolumeLayout: VideoVolumeLayout =
        itemView.findViewById(R.id.videoVolumeLayout)

    /**
     * 切换封面
     */
    private val mChangeCoverLayout: ChangeCoverLayout =
        itemView.findViewById(R.id.changeCoverLayout)

    private val mPlayBackLayout: PlayBackLayout =
        itemView.findViewById(R.id.playBackLayout)

    /**
     * 添加配音
     */
    private val mAddRecordLayout: AddRecordLayout =
        itemView.findViewById(R.id.addRecordLayout)

    /**
     * 添加配乐
     */
    private val mAddMusicLayout: AddMusicLayout =
        itemView.findViewById(R.id.addMusicLayout)

    /**
     * Lets a holder supply an IOperationData on request.
     */
    interface IOperationType {
        fun getOperationData(): IOperationData
    }

    init {
        // All lookups above run against itemView before this line, which then attaches it to the
        // container.
        addView(itemView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // The container's own id matches no branch in onClick, so taps on its background do
        // nothing here.
        setOnClickListener(this)
        mIvClose.setOnClickListener(this)
        mIvConfirm.setOnClickListener(this)
        // While recording, both buttons are disabled so the panel cannot be confirmed or closed
        // mid-take. The state is also forwarded to the child-layout listener.
        mAddRecordLayout.setOnRecordListener { isRecording ->
            mIvConfirm.isEnabled = !isRecording
            mIvClose.isEnabled = !isRecording
            mIChildLayoutOperationListener?.onRecordOperation(isRecording)
        }
    }

    /**
     * 视频操作事件
     */
    fun addOnVideoOperationListener(videoOperationListener: ((operationData: IOperationData?, isSave: Boolean, reviewFinish: Boolean) -> Unit)?) {
        mOnVideoOperationListener = videoOperationListener
    }

    /**
     * 添加子布局操作监听事件
     */
    fun addOnChildLayoutOperationListener(iChildLayoutOperationListener: IChildLayoutOperationListener) {
        mIChildLayoutOperationListener = iChildLayoutOperationListener
    }

    /**
     * 视频操作模式
     */
    fun initListener(listener: IVideoOperationMode) {
        mVideoOperationMode = listener
    }

    /**
     * 隐藏所有子布局
     */
    private fun hideAllChildFunctionLayout() {
        mVideoCutOperationLayout.visibility = View.GONE
        mChangeSpeedOperationLayout.visibility = View.GONE
        mFrameBgOperationLayout.visibility = View.GONE
        mChangeCoverLayout.visibility = View.GONE
        mPlayBackLayout.visibility = View.GONE
        mAddRecordLayout.visibility = View.GONE
        mAddMusicLayout.visibility = View.GONE
        mVideoVolumeLayout.visibility = View.GONE
    }

    /**
     * 显示ui
     */
    fun showOperationLayout(operationData: IOperationData) {
        // Runs before the panels are hidden or initialised, so the mode listener sees the new bean
        // first.
        mVideoOperationMode?.onVideoOperationMode(operationData)
        hideAllChildFunctionLayout()
        visibility = View.VISIBLE
        // Each branch below casts operationData to the bean class for its type. A mismatch between
        // the type and the bean throws ClassCastException. Any type not listed leaves every panel
        // hidden and the title empty.
        mCurrentOperationType = operationData.getOperationType()
        val title = when (mCurrentOperationType) {
            OperationTypeEnum.CUT -> {
                mVideoCutOperationLayout.initVideoCut(operationData as VideoCutBean, this)
                getS(R.string.video_cut)
            }
            OperationTypeEnum.CHANGE_SPEED -> {
                mChangeSpeedOperationLayout.initVideoSpeed(operationData as VideoSpeedBean, this)
                getS(R.string.video_change_speed)
            }
            OperationTypeEnum.VIDEO_FRAME_BG -> {
                mFrameBgOperationLayout.initFrameBg(operationData as FrameBgBean, this)
                getS(R.string.frame_bg)
            }
            OperationTypeEnum.VIDEO_VOLUME -> {
                mVideoVolumeLayout.initVideoVolume(operationData as VideoVolumeBean, this)
                getS(R.string.video_origin_volume)
            }
            OperationTypeEnum.CHANGE_COVER -> {
                mChangeCoverLayout.initChangeCover(operationData as ChangeCoverBean, this)
                getS(R.string.video_change_cover)
            }
            OperationTypeEnum.PLAY_BACK -> {
                mPlayBackLayout.initPlayBack(operationData as PlayBackBean, this)
                getS(R.string.video_play_back)
            }
            OperationTypeEnum.ADD_RECORD -> {
                mAddRecordLayout.initAddRecord(operationData as VideoRecordBean, this)
                getS(R.string.add_record)
            }
            OperationTypeEnum.ADD_MUSIC -> {
                mAddMusicLayout.initAddMusic(operationData as VideoMusicBean, this)
                getS(R.string.add_music)
            }
            else -> ""
        }
        mTvTitle.text = title
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivClose -> {
                closeView()
            }
            R.id.ivConfirm -> {
                // The cut bean is fetched again from the panel so the length check below uses the
                // panel's current values.
                if (mCurrentOperationType == OperationTypeEnum.CUT && getOperationDara() != null) {
                    val videoCutData = getOperationDara() as VideoCutBean
                    // area 2: the middle part is cut out, so both ends together must stay long enough
                    if (videoCutData.area == VideoCutBean.BOTH_SIDES) {
                        val startPCT = videoCutData.startPCT - 0
                        val endPCT = 1 - videoCutData.endPCT
                        // On the 0 to 1 scale implied by the subtraction from 1, the two kept ends
                        // together must reach 0.02. For example, startPCT 0.01 and endPCT 0.995
                        // keep 0.01 + 0.005 = 0.015, so a toast is shown and the panel stays open.
                        if (startPCT + endPCT < 0.02) {
                            ToastUtils.show(R.string.cut_must_min_time_error)
                            return
                        }
                    }
                }
                // Switches the mode back to review before the result is delivered and the view
                // hides. closeView uses the same order.
                mVideoOperationMode?.onVideoOperationMode(VideoReviewBean())
                // Whatever the active panel returns is passed along, even null.
                mOnVideoOperationListener?.invoke(getOperationDara(), true, false)
                visibility = View.GONE
            }
        }
    }

    /**
     * Discards the edit: the listener still receives the panel's current bean, but with isSave
     * false.
     */
    private fun closeView() {
        mVideoOperationMode?.onVideoOperationMode(VideoReviewBean())
        mOnVideoOperationListener?.invoke(getOperationDara(), false, false)
        visibility = View.GONE
    }

    /**
     * Maps the current type to the panel that owns it. Any type not listed yields null, which
     * skips the cut check on confirm and reaches the listener as null.
     */
    private fun getOperationDara(): IOperationData? {
        return when (mCurrentOperationType) {
            OperationTypeEnum.CUT -> mVideoCutOperationLayout.getOperationData()
            OperationTypeEnum.CHANGE_SPEED -> mChangeSpeedOperationLayout.getOperationData()
            OperationTypeEnum.VIDEO_FRAME_BG -> mFrameBgOperationLayout.getOperationData()
            OperationTypeEnum.VIDEO_VOLUME -> mVideoVolumeLayout.getOperationData()
            OperationTypeEnum.CHANGE_COVER -> mChangeCoverLayout.getOperationData()
            OperationTypeEnum.PLAY_BACK -> mPlayBackLayout.getOperationData()
            OperationTypeEnum.ADD_RECORD -> mAddRecordLayout.getOperationData()
            OperationTypeEnum.ADD_MUSIC -> mAddMusicLayout.getOperationData()
            else -> null
        }
    }

    /**
     * Lets outside code drive the same button locking as the record panel's own listener. States
     * not listed leave the buttons as they are.
     */
    fun updateRecordState(state: Int) {
        when (state) {
            RecordObserver.STATE_RECORDING -> {
                mIvClose.isEnabled = false
                mIvConfirm.isEnabled = false
            }
            RecordObserver.STATE_PAUSE, RecordObserver.STATE_STOP, RecordObserver.STATE_FINISH -> {
                mIvClose.isEnabled = true
                mIvConfirm.isEnabled = true
            }
        }
        // The record panel gets every state, including ones not handled above.
        mAddRecordLayout.updateRecordState(state)
    }

    /**
     * Passes the chosen track straight to the music panel. Only the name may be null.
     */
    fun setMusicInfo(musicName: String?, musicUrl: String) {
        mAddMusicLayout.setMusicInfo(musicName, musicUrl)
    }

    /**
     * Each review callback sends a preview: isSave is false and reviewFinish is true, and the view
     * stays visible.
     */
    override fun onReviewFrameBg(frameBgBean: FrameBgBean) {
        mOnVideoOperationListener?.invoke(frameBgBean, false, true)
    }

    override fun onReviewVideoSpeed(videoSpeedBean: VideoSpeedBean) {
        mOnVideoOperationListener?.invoke(videoSpeedBean, false, true)
    }

    override fun onReviewVideoCut(videoCutBean: VideoCutBean) {
        mOnVideoOperationListener?.invoke(videoCutBean, false, true)
    }

    override fun onReviewVideoRecord(videoRecordBean: VideoRecordBean) {
        mOnVideoOperationListener?.invoke(videoRecordBean, false, true)
    }

    override fun onReviewVideoMusic(videoMusicBean: VideoMusicBean) {
        mOnVideoOperationListener?.invoke(videoMusicBean, false, true)
    }

    override fun onReviewVideoVolume(videoVolumeBean: VideoVolumeBean) {
        mOnVideoOperationListener?.invoke(videoVolumeBean, false, true)
    }

    /**
     * Carries a cut range chosen on the track into the cut panel, which keeps the panel in step
     * with the track.
     */
    override fun onVideoCutOperation(startPCT: Float, endPCT: Float, area: Int) {
        mVideoCutOperationLayout.setVideoCut(startPCT, endPCT, area)
    }
}
