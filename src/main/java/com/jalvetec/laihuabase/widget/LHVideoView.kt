/*
 * A SurfaceView that owns one MediaPlayer, plays a single media source onto its own surface and
 * tracks the player's lifecycle in playerState. Playback begins only when three things hold
 * together: the caller asked for it through start(), the surface exists, and the player is
 * prepared, paused or completed. internalStart checks all three and is called from start(), from
 * surfaceCreated and from onPrepared, so whichever of those events comes last actually starts the
 * video. setDataSource resets the player and prepares it asynchronously. The callbacks installed
 * in resetPlayer forward MediaPlayer events to the listeners set through the public setters.
 */
package com.jalvetec.laihuabase.widget

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.jalvetec.xlog.JalvetecLogger
import java.io.IOException

class LHVideoView : SurfaceView {
    /**
     * Called from the MediaPlayer error callback installed in each constructor; that callback
     * always returns true, so MediaPlayer treats the error as handled and does not also fire its
     * completion callback.
     */
    private var onErrorListener: ((MediaPlayer, Int, Int) -> Unit)? = null
    /**
     * The Boolean this returns is handed back to MediaPlayer as the info callback's result; with
     * no listener set, the result is false.
     */
    private var onInfoListener: ((MediaPlayer, Int, Int) -> Boolean)? = null
    fun setOnErrorListener(onErrorListener: ((MediaPlayer, Int, Int) -> Unit)? = null) {
        this.onErrorListener = onErrorListener
    }
    fun setOnInfoListener(onInfoListener: ((MediaPlayer, Int, Int) -> Boolean)? = null) {
        this.onInfoListener = onInfoListener
    }
    /**
     * Does nothing after release() because mediaPlayer is null then; playerState is left
     * unchanged.
     */
    fun seekTo(msec: Int) {
        mediaPlayer?.seekTo(msec)
    }
    fun start() {
        // The request is remembered so that a later surfaceCreated or onPrepared can still start
        // playback if it cannot begin yet.
        playWhenReady = true
        internalStart()
    }
    fun pause() {
        // Clearing the flag stops a later surface re-creation or preparation from starting
        // playback on its own.
        playWhenReady = false
        if (mediaPlayer != null){
            if(mediaPlayer!!.isPlaying){
                mediaPlayer!!.pause()
            }
        }
        // Only STARTED moves to PAUSED, so pausing while the player is still preparing keeps its
        // current state.
        if (playerState == STATE_STARTED) {
            playerState = STATE_PAUSED
        }
    }
    fun resume() {

    }
    fun setVideoUri(){

    }

    /**
     * The STATE_ values 0 to 6 are instance fields used as constants for playerState.
     */
    private var STATE_IDEL = 0
    private var playWhenReady = false
    private val STATE_INITIALIZED = 1
    private var onPreparedListener: ((mediaPlayer: MediaPlayer) -> Unit)? = null
    private val STATE_PREPARED = 2
    private val STATE_STARTED = 3
    private val STATE_PAUSED = 4
    private val STATE_STOPPED = 5
    private val STATE_PLAYBACKCOMPLETED = 6
    fun setOnPreparedListener(onPreparedListener: ((mediaPlayer: MediaPlayer) -> Unit)? = null) {
        this.onPreparedListener = onPreparedListener
    }
    /**
     * Changed only by this class's methods and MediaPlayer callbacks, never read back from
     * MediaPlayer.
     */
    private var playerState = STATE_IDEL
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Length in milliseconds, taken from the player in onPrepared; it stays 0 until preparation
     * finishes and resetPlayer sets it back to 0.
     */
    var duration = 0
    private var listener: ((mediaPlayer: MediaPlayer) -> Unit)? = null
    /**
     * True only between surfaceCreated and surfaceDestroyed.
     */
    private var isAvailable = false
    fun setOnCompleteListener(listener: (mediaPlayer: MediaPlayer) -> Unit) {
        this.listener = listener
    }
    constructor(context: Context) : super(context) {
        mediaPlayer = MediaPlayer()
        mediaPlayer?.setOnErrorListener(object : MediaPlayer.OnErrorListener {
            override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                if(mp != null){
                    onErrorListener?.invoke(mp,what,extra)
                }
                return true
            }
        })
        // Puts the new player in STATE_IDEL and installs the completion, prepared, buffering and
        // info callbacks.
        resetPlayer()
        this.holder.addCallback(object: SurfaceHolder.Callback{
            override fun surfaceDestroyed(holder: SurfaceHolder?) {
                isAvailable = false
                // Playback is paused when the surface goes away, and playWhenReady is left as it
                // is, so surfaceCreated resumes it when the view comes back.
                if(playerState == STATE_STARTED){
                    mediaPlayer?.pause()
                    playerState = STATE_PAUSED
                }
            }

            override fun surfaceChanged(
                holder: SurfaceHolder?,
                format: Int,
                width: Int,
                height: Int
            ) {
            }

            override fun surfaceCreated(holder: SurfaceHolder?) {
                isAvailable = true
                // The new surface is attached before internalStart, so the video is drawn onto the
                // current surface.
                mediaPlayer?.setDisplay(holder)
                internalStart()
            }
        })
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        mediaPlayer = MediaPlayer()
        mediaPlayer?.setOnErrorListener(object : MediaPlayer.OnErrorListener {
            override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                if(mp != null){
                    onErrorListener?.invoke(mp,what,extra)
                }
                return true
            }
        })
        resetPlayer()
        this.holder.addCallback(object: SurfaceHolder.Callback{
            override fun surfaceDestroyed(holder: SurfaceHolder?) {
                isAvailable = false
                if(playerState == STATE_STARTED){
                    mediaPlayer?.pause()
                    playerState = STATE_PAUSED
                }
            }

            override fun surfaceChanged(
                holder: SurfaceHolder?,
                format: Int,
                width: Int,
                height: Int
            ) {
            }

            override fun surfaceCreated(holder: SurfaceHolder?) {
                isAvailable = true
                mediaPlayer?.setDisplay(holder)
                internalStart()
            }
        })
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        mediaPlayer = MediaPlayer()
        mediaPlayer?.setOnErrorListener(object : MediaPlayer.OnErrorListener {
            override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                if(mp != null){
                    onErrorListener?.invoke(mp,what,extra)
                }
                return true
            }
        })
        resetPlayer()
        this.holder.addCallback(object: SurfaceHolder.Callback{
            override fun surfaceDestroyed(holder: SurfaceHolder?) {
                isAvailable = false
                if(playerState == STATE_STARTED){
                    mediaPlayer?.pause()
                    playerState = STATE_PAUSED
                }
            }

            override fun surfaceChanged(
                holder: SurfaceHolder?,
                format: Int,
                width: Int,
                height: Int
            ) {
            }

            override fun surfaceCreated(holder: SurfaceHolder?) {
                isAvailable = true
                mediaPlayer?.setDisplay(holder)
                internalStart()
            }
        })
    }



    /**
     * Sets playerState to STATE_IDEL and duration to 0, calls reset() on the player and installs
     * fresh callbacks. setDataSource calls it before every new source.
     */
    private fun resetPlayer() {
        playerState = STATE_IDEL
        duration = 0
        mediaPlayer?.let { player ->
            player.reset()
            player.setOnCompletionListener(object: MediaPlayer.OnCompletionListener{
                override fun onCompletion(mp: MediaPlayer?) {
                    playerState = STATE_PLAYBACKCOMPLETED
                    // Clearing the flag stops the video from replaying by itself when the surface
                    // is re-created; calling start() again restarts it, because internalStart
                    // accepts the completed state.
                    playWhenReady = false
                    if(mp != null){
                      listener?.invoke(mp)
                    }
                }
            })
            player.setOnPreparedListener(object: MediaPlayer.OnPreparedListener{
                override fun onPrepared(mp: MediaPlayer?) {
                    playerState = STATE_PREPARED
                    mp?.let {
                        duration = it.duration
                        // internalStart runs before the caller's prepared listener, so if start()
                        // was already called, playback has begun by the time that listener sees
                        // the player.
                        internalStart()
                        onPreparedListener?.invoke(it)
                    }

                }
            })
            player.setOnBufferingUpdateListener(object: MediaPlayer.OnBufferingUpdateListener{
                override fun onBufferingUpdate(mp: MediaPlayer?, percent: Int) {
                     onBufferUpdateListener?.invoke(mp!!, percent)
                }

            })
            player.setOnInfoListener(object: MediaPlayer.OnInfoListener{
                override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                    onInfoListener?.let {
                        return it.invoke(mp!!, what, extra)
                    }
                    return false
                }
            })
        }
    }

    private var onBufferUpdateListener: ((MediaPlayer,Int) -> Unit)? = null

    fun setOnBufferingUpdateListener(onBufferUpdateListener: ((MediaPlayer,Int) -> Unit)? = null){
        this.onBufferUpdateListener = onBufferUpdateListener
    }

    /**
     * Example: start() is called while the state is INITIALIZED. The flag becomes true but nothing
     * starts. onPrepared then sets PREPARED and calls this again, and playback starts if the
     * surface exists; if it does not, surfaceCreated starts it later.
     */
    private fun internalStart() {
        if (playWhenReady && isAvailable()) {
            // Only start from the prepared, paused or completed state.
            if (playerState == STATE_PREPARED || playerState == STATE_PAUSED || playerState == STATE_PLAYBACKCOMPLETED) {
                mediaPlayer?.start()
                playerState = STATE_STARTED
            }
        }
    }

    private fun isAvailable(): Boolean {
        return isAvailable
    }

    /**
     * Order matters: reset, then set the source, then mark INITIALIZED, then prepareAsync;
     * onPrepared continues from there. On IOException the error is only logged and the state stays
     * STATE_IDEL.
     */
    fun setDataSource(uri: Uri) {
        try {
            resetPlayer()
            mediaPlayer?.setDataSource(context, uri)
            playerState = STATE_INITIALIZED
            mediaPlayer?.prepareAsync()
        } catch (e: IOException) {
            JalvetecLogger.e("Set DataSource error ${e.localizedMessage}")
        }
    }

    fun release() {
        if (mediaPlayer != null){
            // stop() is called only in the states where MediaPlayer allows it; reset() and
            // release() follow in every case.
            if (playerState == STATE_PREPARED || playerState == STATE_STARTED || playerState == STATE_PAUSED || playerState == STATE_PLAYBACKCOMPLETED) {
                mediaPlayer?.stop()
            }
            mediaPlayer?.reset()
            mediaPlayer?.release()
        }
        // Once the player is null, the null-safe calls in the other methods do nothing.
        mediaPlayer = null
    }

    fun canPause(): Boolean {
        return playerState == STATE_STARTED
    }

    fun isPlaying() : Boolean {
        // Returns false after release() or while there is no surface, without asking the player.
        return if (mediaPlayer != null && isAvailable) mediaPlayer!!.isPlaying else false
    }

}
