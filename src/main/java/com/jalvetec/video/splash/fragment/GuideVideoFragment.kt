/*
 * Plays one guide video, given as a URI string in the "ResId" argument, inside a CustomVideoView.
 * It loads the video on creation but pauses at the start, and the host then drives playback with
 * start and stop. The host learns of playback start and completion through IGuideVideoListener,
 * which is relayed from the view's own callbacks. The host can also fade the surrounding card with
 * setAlpha.
 */
package com.jalvetec.video.splash.fragment

import android.media.MediaPlayer
import android.net.Uri
import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModelProvider
import com.jalvetec.laihuabase.base.BaseVMFragment
import com.jalvetec.laihuabase.base.EmptyViewModel
import com.jalvetec.laihuabase.widget.CustomVideoView
import com.jalvetec.video.R
import com.jalvetec.video.vm.Injection
import com.jalvetec.xlog.JalvetecLogger
import kotlinx.android.synthetic.main.fragment_guide_video.*

class GuideVideoFragment : BaseVMFragment<EmptyViewModel>() {
    private var mVideoUri: Uri? = null

    var mListener: IGuideVideoListener? = null
    private var res: String? = null


    override fun getLayoutResId(): Int = R.layout.fragment_guide_video

    override fun initData() {
    }

    override fun initView() {
        // Unlike the image fragment, "ResId" here is a string parsed as a URI, and the call throws
        // if no arguments were set.
        val res = arguments!!.getString("ResId")
        this.res = res
        val uri = Uri.parse(res)
        mVideoUri = uri
        video_view_player.setDataSource(uri)
        video_view_player.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer?) {
                // Turns looping off so that onCompleted fires and the host can react to the end of
                // the video.
                mp?.setLooping(false)
            }
        })
        video_view_player.setCustomListener(object : CustomVideoView.ICustomVideoListener{
            override fun onCompleted() {
                mListener?.onComplete()
            }

            override fun onStated() {
                mListener?.onStart()
            }
        })
        // Leaves the player rewound and paused so nothing plays until the host calls start.
        stop()
    }

    fun setAlpha(alpha: Float){
        // Changes the alpha of the card around the video, not the player itself, and does nothing
        // once the view is gone.
        view?.findViewById<CardView>(R.id.video_vide_card)?.alpha = alpha
    }

    override fun onDestroyView() {
        JalvetecLogger.t(javaClass.name)
        JalvetecLogger.d("onDestroyView")
        super.onDestroyView()
        // Releases the player when the view is torn down, so start or stop have no effect until
        // the view is created again.
        if (view?.findViewById<CustomVideoView>(R.id.video_view_player) != null){
            view?.findViewById<CustomVideoView>(R.id.video_view_player)?.release()
        }
    }

    // Rewinds before starting, so each call plays the video from the beginning.
    fun start(){
        view?.findViewById<CustomVideoView>(R.id.video_view_player)?.setPlayWhenReady(true)
        view?.findViewById<CustomVideoView>(R.id.video_view_player)?.seekTo(0)
        view?.findViewById<CustomVideoView>(R.id.video_view_player)?.start()
    }

    fun stop(){
        view?.findViewById<CustomVideoView>(R.id.video_view_player)?.seekTo(0)
        view?.findViewById<CustomVideoView>(R.id.video_view_player)?.pause()
    }

    fun setListener(listener: IGuideVideoListener){
        this.mListener = listener
    }


    // Lets the host check whether it has already attached a listener before setting one.
    fun isSetListener(): Boolean{
        return mListener != null
    }


    interface IGuideVideoListener{
        fun onComplete()
        fun onStart()
    }

    override fun initVM(): EmptyViewModel = ViewModelProvider(this, Injection.provideViewModelFactory()).get(EmptyViewModel::class.java)

    override fun initObserve() {
    }
}
