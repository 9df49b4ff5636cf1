/*
 * Plays a video from a Uri onto the view's SurfaceTexture with one MediaPlayer and tracks the
 * player's stage in playerState. setDataSource resets the player and prepares asynchronously,
 * while the texture listener attaches a Surface once one exists. onPrepared and
 * onSurfaceTextureAvailable both call internalStart, so playback begins on whichever comes last,
 * provided canStart holds. pause, start and setPlayWhenReady set the flags that canStart reads.
 * Player callbacks are forwarded to the listeners callers register.
 */
package com.jalvetec.laihuabase.widget

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView

import com.jalvetec.xlog.JalvetecLogger

class CustomVideoView : TextureView, MediaPlayer.OnErrorListener {

    //播放动态效果相关参数
    private val mediaPlayer: MediaPlayer by lazy { MediaPlayer() }
    /**
     * Holds one of the companion STATE_ values; canStart, canPause, pause and needPauseWhenStart
     * all decide by it.
     */
    private var playerState = STATE_IDEL
    private var playWhenReady = true//是否应该播放
    private var duration = 0
    private var mCustomListener: ICustomVideoListener? = null//用来监听播放是否完成

    private var onPreparedListener: MediaPlayer.OnPreparedListener? = null
    private var listener: MediaPlayer.OnCompletionListener? = null
    private var onErrorListener: MediaPlayer.OnErrorListener? = null
    var mVideoWidth = 0
    var mVideoHeight = 0

    //是否走居中
    private var mCenterCrop = false

    private var mSurface: Surface? = null
    /**
     * Set by a pause made before preparation ends, so a later onPrepared or surface callback does
     * not start playback until start clears it.
     */
    private var pauseRequested = false

    private var onInfoListener: MediaPlayer.OnInfoListener? = null

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        mediaPlayer.reset()
        mediaPlayer.setOnErrorListener(this)
        resetPlayer()
        surfaceTextureListener = object : SurfaceTextureListener {
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            }

            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                // Wraps the new texture in a Surface for the player and tries to start; if the
                // player is already prepared, this is what begins playback.
                val playerSurface = Surface(surface)
                mSurface = playerSurface
                mediaPlayer.setSurface(playerSurface)
                internalStart()
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                val className = javaClass.name
                JalvetecLogger.t(className)
                JalvetecLogger.d("onSurfaceTextureDestroyed")
                // Pausing lets a later surface resume through canStart. Returning true lets
                // TextureView release the SurfaceTexture.
                if (playerState == STATE_STARTED) {
                    mediaPlayer.pause()
                    playerState = STATE_PAUSED
                }
                mSurface?.release()
                mSurface = null
                return true

            }
        }
        mediaPlayer.setOnVideoSizeChangedListener(object : MediaPlayer.OnVideoSizeChangedListener {
            override fun onVideoSizeChanged(mp: MediaPlayer?, width: Int, height: Int) {
                // Sizes are stored either way, but the transform is recomputed only if
                // setCenterCrop ran before the player reports its size.
                mVideoHeight = mediaPlayer.videoHeight;
                mVideoWidth = mediaPlayer.videoWidth;
                if (mCenterCrop) {
                    updateTextureViewSizeCenterCrop()
                }
            }
        })
    }

    fun getDuration(): Int {
        return duration
    }

    fun isPlaying(): Boolean {
        return mediaPlayer.isPlaying
    }

    /**
     * Shared start path for start, onPrepared and surface creation; it does nothing unless
     * canStart holds, so calls made before the surface and preparation are both ready have no
     * effect.
     */
    private fun internalStart() {
        if (canStart()) {
            mediaPlayer.start()
            playerState = STATE_STARTED
            mCustomListener?.onStated()
        }
    }

    fun needPauseWhenStart(): Boolean {
        return playWhenReady && playerState == STATE_STARTED
    }

    fun setCenterCrop() {
        //不拉伸， 裁剪屏幕
        mCenterCrop = true
    }

    /**
     * Requires playWhenReady, no pending pause, an attached surface and a prepared, paused or
     * completed player.
     */
    fun canStart(): Boolean {
        // isAvailable is the TextureView check that a SurfaceTexture is attached.
        return playWhenReady && !pauseRequested && isAvailable && (playerState == STATE_PREPARED
                || playerState == STATE_PAUSED || playerState == STATE_PLAYBACKCOMPLETED)
    }

    fun seekTo(msec: Long) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mediaPlayer.seekTo(msec, MediaPlayer.SEEK_PREVIOUS_SYNC)
        } else {
            mediaPlayer.seekTo(msec.toInt())
        }
    }

    fun start() {
        pauseRequested = false
        internalStart()
    }

    fun setPlayWhenReady(playReady: Boolean) {
        this.playWhenReady = playReady
    }

    fun pause() {
        if (mediaPlayer.isPlaying) {
            mediaPlayer.pause()
        }
        // Before prepare finishes only the request is kept, so playback waits for start.
        if (playerState == STATE_IDEL || playerState == STATE_INITIALIZED) pauseRequested = true else playerState = STATE_PAUSED
    }

    fun setOnPreparedListener(onPreparedListener: MediaPlayer.OnPreparedListener) {
        this.onPreparedListener = onPreparedListener
    }

    fun setOnCompleteListener(listener: MediaPlayer.OnCompletionListener) {
        this.listener = listener
    }

    fun setOnInfoListener(listener: MediaPlayer.OnInfoListener) {
        this.onInfoListener = listener
    }


    private fun resetPlayer() {
        // Called from init and before every new data source; it returns the player to idle, clears
        // per-source state and installs the completion, info and prepared callbacks again.
        mediaPlayer.reset()
        playerState = STATE_IDEL
        pauseRequested = false
        duration = 0
        mediaPlayer.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer) {
                playerState = STATE_PLAYBACKCOMPLETED
                // Clearing playWhenReady keeps a finished video from restarting on a later surface
                // or start call until setPlayWhenReady(true) is called again.
                playWhenReady = false
                listener?.onCompletion(mp)
                mCustomListener?.onCompleted()
            }
        })
        mediaPlayer.setOnInfoListener(object : MediaPlayer.OnInfoListener {
            override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
                return onInfoListener?.onInfo(mp, what, extra) ?: false
            }
        })
        mediaPlayer.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer) {
                playerState = STATE_PREPARED
                duration = mp.duration
                // Starting happens before the caller's onPrepared runs, so that listener sees
                // STATE_STARTED whenever canStart held.
                internalStart()
                onPreparedListener?.onPrepared(mp)
            }
        })
    }

    fun getCurrentTime(): Int {
        return mediaPlayer.currentPosition
    }

    /**
     * 数据传入
     * @param uri
     * @param isLoop false 不循环, true : 循环
     */
    fun setDataSource(uri: Uri, isLoop: Boolean = false) {
        // Any exception from the reset, setDataSource or prepareAsync is logged and not rethrown.
        try {
            resetPlayer()
            mediaPlayer.setDataSource(context, uri)
            mediaPlayer.isLooping = isLoop
            playerState = STATE_INITIALIZED
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            JalvetecLogger.e("Set DataSource error :${e.localizedMessage}")
        }
    }

    fun release() {
        playerState = STATE_IDEL
        mediaPlayer.release()
    }

    fun setOnErrorListener(onErrorListener: MediaPlayer.OnErrorListener) {
        this.onErrorListener = onErrorListener
    }

    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        onErrorListener?.onError(mp, what, extra)
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        return true
    }

    fun canPause(): Boolean {
        return playerState == STATE_STARTED
    }

    fun setCustomListener(mCustomListener: ICustomVideoListener) {
        this.mCustomListener = mCustomListener
    }

    /**
     * Callbacks for this view's own events; onStated fires on every start made through
     * internalStart.
     */
    interface ICustomVideoListener {
        fun onCompleted()
        fun onStated()
    }

    companion object {
        private const val STATE_IDEL = 0
        private var STATE_INITIALIZED = 1
        private var STATE_PREPARED = 2
        private var STATE_STARTED = 3
        private var STATE_PAUSED = 4
        private const val STATE_STOPPED = 5
        private var STATE_PLAYBACKCOMPLETED = 6
    }

    private fun updateTextureViewSizeCenterCrop() {
        // sx and sy are the factors that would fit each video side to the view; taking the larger
        // one makes the video cover the view and crop the other side.
        val sx = width.toFloat() / mVideoWidth.toFloat()
        val sy = height.toFloat() / mVideoHeight.toFloat()
        val matrix = Matrix()

        val maxScale = Math.max(sx, sy)

        val px = width.toFloat() - mVideoWidth
        val py = height.toFloat() - mVideoHeight

        // TextureView stretches the frame to the view, so the pre-scale restores the video's own
        // size, the translate centers it, and the post-scale by maxScale about the view center
        // enlarges it. For a 1080×1920 view and a 1920×1080 video, maxScale ≈ 1.78 and the frame
        // becomes about 3413×1920, so it fills the height and crops the width.
        matrix.preTranslate(px / 2, py / 2)
        matrix.preScale(mVideoWidth.toFloat() / width, mVideoHeight.toFloat() / height)
        matrix.postScale(maxScale, maxScale, width.toFloat() / 2f, height.toFloat() / 2f)

        setTransform(matrix)
        postInvalidate()
    }

}
