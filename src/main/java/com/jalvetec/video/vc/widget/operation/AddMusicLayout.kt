/*
 * Panel for picking background music and its volume during video editing. initAddMusic must run
 * before any slider drag or click, because both the bean and the review callback are lateinit.
 * Picking a track starts another activity for a result, with request code 2049 or 2050, and
 * setMusicInfo is the entry point for applying a picked track. Every volume or track change is
 * written into the shared VideoMusicBean and then pushed to onReviewVideoMusic, and
 * getOperationData returns that same bean.
 */
package com.jalvetec.video.vc.widget.operation

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import com.jalvetec.framework.utils.Utils
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.utils.getPathName
import com.jalvetec.laihuabase.widget.IndicatorSlideView
import com.jalvetec.video.R
import com.jalvetec.video.creation.video.EditVidDetachActivity
import com.jalvetec.video.creation.video.MusicAddActivity
import com.jalvetec.video.creation.video.MusicLibraryActivity
import com.jalvetec.video.vc.widget.VideoOperationFunctionLayout
import com.jalvetec.video.vc.widget.listener.IVideoOperationReview
import com.jalvetec.video.vc.widget.operation.bean.VideoMusicBean
import kotlin.math.roundToInt

class AddMusicLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : ConstraintLayout(context, attrs, defStyle), VideoOperationFunctionLayout.IOperationType,
    View.OnClickListener {

    /**
     * Inflated without a parent and then added at full size, so the panel fills this layout's
     * bounds.
     */
    private val itemView: View = LayoutInflater.from(context)
        .inflate(R.layout.layout_video_add_music, null, false)
        .apply {
            addView(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }

    private val mSlideVolume: IndicatorSlideView = itemView.findViewById(R.id.slideVolume)

    private val mTvMusicName: TextView = itemView.findViewById(R.id.tvMusicName)

    private val mIvDeleteMusic: ImageView = itemView.findViewById(R.id.ivDeleteMusic)

    private val mTvLocalMusic: TextView = itemView.findViewById(R.id.tvLocalMusic)

    private val mTvOnlineMusic: TextView = itemView.findViewById(R.id.tvOnlineMusic)

    private val mExtractVideo: TextView = itemView.findViewById(R.id.tvExtractVideo)

    private val mShareAudio: TextView = itemView.findViewById(R.id.tvShareAudio)

    /**
     * Mutated in place by the slider and setMusicInfo, so whoever passed it to initAddMusic sees
     * every change.
     */
    private lateinit var mVideoMusicBean:VideoMusicBean

    private var mLeft = 0

    /**
     * Reading this before initAddMusic throws UninitializedPropertyAccessException.
     */
    private lateinit var mIVideoOperationReview:IVideoOperationReview

    init {
        // Eight dp converted to pixels, for example 16 at density 2.0.
        mLeft = (Utils.application.resources.displayMetrics.density * 8).roundToInt()

        mSlideVolume.setOnSlideProgressChangeListener(object :
            IndicatorSlideView.OnSlideProgressChangeListener {
            // Volume is committed only when the drag ends, so each gesture produces one review
            // call.
            override fun onStopTrackingTouch(progress: Int) {
                mVideoMusicBean.volume = progress
                mIVideoOperationReview.onReviewVideoMusic(mVideoMusicBean)
            }

            override fun onProgressChanged(progress: Int) {}

            override fun onStartTrackingTouch(progress: Int) {}
        })

        mTvLocalMusic.setOnClickListener(this)
        mTvOnlineMusic.setOnClickListener(this)
        mExtractVideo.setOnClickListener(this)
        mShareAudio.setOnClickListener(this)
        mIvDeleteMusic.setOnClickListener(this)
    }

    /**
     * The bean and callback must be assigned before setMusicName reads them. The volume is applied
     * to the slider here and again later in setMusicName's posted runnable.
     */
    fun initAddMusic(videoMusicBean: VideoMusicBean, iVideoOperationReview: IVideoOperationReview) {
        mIVideoOperationReview = iVideoOperationReview
        mVideoMusicBean = videoMusicBean
        setMusicName()
        setVisibility(VISIBLE)
        mSlideVolume.setProgress(mVideoMusicBean.volume)
    }

    /**
     * When no name is given, the name is derived from the path with getPathName. The review
     * callback fires before the label refreshes.
     */
    fun setMusicInfo(musicName:String?,musicPath:String){
        var name =  musicName
        if (musicName.isNullOrEmpty()){
            name =  musicPath.getPathName()
        }
        mVideoMusicBean.apply {
            this.musicName = name
            this.musicUrl = musicPath
        }
        mIVideoOperationReview.onReviewVideoMusic(mVideoMusicBean)
        setMusicName()
    }

    /**
     * A non-empty name gets 12dp of left padding, a rounded dark background and a visible delete
     * icon. Otherwise the placeholder text is shown, the padding and background are cleared, and
     * the icon is hidden.
     */
    private fun setMusicName() {
        if (!mVideoMusicBean.musicName.isNullOrEmpty()) {
            mTvMusicName.text = mVideoMusicBean.musicName
            mTvMusicName.setPadding(
                (12 * Utils.application.resources.displayMetrics.density).roundToInt(),
                0,
                0,
                0
            )
            mTvMusicName.round(2f, Color.parseColor("#4f4f51"))
            mIvDeleteMusic.visibility = VISIBLE
        } else {
            mTvMusicName.text = getS(R.string.not_add_music)
            mTvMusicName.setPadding(0, 0, 0, 0)
            mTvMusicName.background = null
            mIvDeleteMusic.visibility = GONE
        }
        // Deferred with post, so the progress is set on a later UI pass rather than during this
        // call.
        mSlideVolume.post {
            mSlideVolume.setProgress(mVideoMusicBean.volume)
        }
    }

    override fun getOperationData(): VideoMusicBean {
        return mVideoMusicBean
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.tvOnlineMusic ->{
                // Requires the view's context to be an AppCompatActivity; any other context makes
                // this cast throw ClassCastException.
                val activity = context as AppCompatActivity
                val intent = Intent(activity,MusicLibraryActivity::class.java)
                intent.putExtras(bundleOf("source" to VIDEO_EDIT))
                // Online, shared-audio and local picks all share request code 2050, and their
                // bundle extras tell the launched screen which kind of pick it is.
                activity.startActivityForResult(intent,2050)
            }
            R.id.tvExtractVideo ->{
                val activity = context as AppCompatActivity
                val intent = Intent(activity,EditVidDetachActivity::class.java)
                // Extracting audio from a video uses its own request code, 2049.
                activity.startActivityForResult(intent,2049)
            }
            R.id.tvShareAudio ->{
                val activity = context as AppCompatActivity
                val intent = Intent(activity,MusicAddActivity::class.java)
                intent.putExtras(bundleOf("music_type" to 3))
                activity.startActivityForResult(intent,2050)
            }
            R.id.ivDeleteMusic ->{
                // Deletion reuses setMusicInfo with a null name and an empty path, so the review
                // callback fires as it does for any other change.
                setMusicInfo(null,"")
            }
            R.id.tvLocalMusic ->{
                val activity = context as AppCompatActivity
                val intent = Intent(activity,MusicAddActivity::class.java)
                intent.putExtras(bundleOf("music_type" to 1))
                activity.startActivityForResult(intent,2050)
            }
        }
    }

    companion object {

        private const val TAG = "AddMusicLayout"

        /**
         * Sent as the source extra to the music library screen.
         */
        const val VIDEO_EDIT = "视频剪辑"
    }
}
