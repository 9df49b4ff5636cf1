/*
 * Plays one cached audio track and confines playback to a window between startTime and endTime.
 * setDataSource must run first to load the file path, duration and window. prepare then readies
 * the MediaPlayer asynchronously, and start hands timing to a ValueAnimator whose length equals
 * the window. The animator's callbacks start, rewind or stop the player, while its update listener
 * reports progress and rewinds at endTime. mState follows the player's lifecycle and decides which
 * calls take effect, so start before preparation finishes does nothing.
 */
package com.jalvetec.video.media

import android.animation.Animator
import android.animation.ValueAnimator
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.model.Sound
import com.jalvetec.laihuabase.utils.player.AudioPlayer
import com.jalvetec.laihuabase.utils.player.IAudioPlayer
import com.jalvetec.xlog.JalvetecLogger
import io.reactivex.Completable

class MusicPlayer: IAudioPlayer {

    internal val mediaPlayer = MediaPlayer()
    lateinit var filePath: String
    private lateinit var sound: Sound
    var isLoop = true
    var duration = 0
    var progressCallback : ((percent: Int) -> Unit)? = null
    private var  currentPosition:Int = 0
    override var startTime: Int = 0
    override var endTime: Int = 0
    /**
     * Gates prepare, start, stop, pause and resume; a call made in a state outside its check is
     * ignored.
     */
    var mState: AudioPlayer.State = AudioPlayer.State.Idle

    /**
     * Times from the Sound are multiplied by 1000 into the millisecond units that
     * mediaPlayer.currentPosition reports, e.g. playStartTime 2.5 becomes 2500.
     */
    fun setDataSource(sound: Sound){
        this.sound = sound
        filePath = CacheMgr.getAudioFilePath(sound.url)
        startTime = 0
        duration = getAudioDurationMs(filePath)
        JalvetecLogger.d("musicplayer duration = $duration ")
        startTime = (sound.playStartTime * 1000).toInt()
        endTime = (sound.playEndTime * 1000).toInt()
        mediaPlayer.setDataSource(filePath)
    }

    override fun prepare(): Completable {
        return if(mState == AudioPlayer.State.Idle ||mState == AudioPlayer.State.End  ){
            // Nothing touches the player until subscription; the reset and fresh setDataSource let
            // a player in End be prepared again.
            Completable.create { emitter ->
                mediaPlayer.reset()
                mediaPlayer.setDataSource(filePath)
                mediaPlayer.prepareAsync()
                mediaPlayer.isLooping = isLoop
                mState = AudioPlayer.State.Preparing
                mediaPlayer.setOnPreparedListener {
                    JalvetecLogger.d("musicplayer prepare ")
                    mState = AudioPlayer.State.Prepared
                    emitter.onComplete()
                }
            }
        }else{
            Completable.complete()
        }
    }

    override fun seekTo(time: Int): Completable {
        currentPosition = time
       return internalSeek(time)
    }

    /**
     * Completes only when the seek-complete listener fires; each seek replaces the previous
     * listener.
     */
    private fun internalSeek( time: Int): Completable {
        return Completable.create{ emitter ->
            mediaPlayer.setOnSeekCompleteListener {
                JalvetecLogger.d("musicplayer seek complete current pos " + mediaPlayer.currentPosition)
                emitter.onComplete()
            }
            JalvetecLogger.d("musicplayer seek")
            mediaPlayer.seekTo(time)
            // only stop when the duration is known and the target is past it
            if(duration > 0 && time >= duration) {
                stop()
            }
        }
    }

    override fun start(){
        if (mState == AudioPlayer.State.Prepared || mState == AudioPlayer.State.Paused || mState == AudioPlayer.State.PlaybackCompleted){
            startAnim()
        }
    }
    internal fun internalStart(){
        mediaPlayer.start()
        mState = AudioPlayer.State.Started
    }

    internal fun startAnim(){
        // The animator's length equals the window, e.g. startTime 2000 and endTime 5000 give 3000
        // ms, so each repeat marks one pass through the window.
        val time = endTime - startTime
        // Drops any earlier animator; its listeners are removed first so cancelling it does not
        // fire onAnimationEnd and stop the player.
        cancel()
        animator = ValueAnimator.ofInt(0, time)
        animator?.apply {
            duration = time.toLong()
            if(isLoop){
                repeatMode = ValueAnimator.INFINITE
                repeatCount = ValueAnimator.INFINITE
            }
            addUpdateListener {
                val currentPosition = mediaPlayer.currentPosition
                // The callback receives the position divided by 100, e.g. 2350 ms gives 23.
                val percent = (currentPosition / 100)
                // Reaching endTime pauses, rewinds to startTime and builds a new animator once the
                // seek completes.
                if(currentPosition >= endTime) {
                    this@MusicPlayer.pause()
                    seekTo(startTime).subscribe {
                        startAnim()
                    }
                }
                progressCallback?.invoke(percent)
            }
            addListener(object: Animator.AnimatorListener{
                // Each loop rewinds to startTime and restarts the player only after the seek
                // completes.
                override fun onAnimationRepeat(animation: Animator) {
                    internalPause()
                    seekTo(startTime).subscribe {
                        internalStart()
                    }

                }

                // Reached when a pass ends without repeating, which stops the player.
                override fun onAnimationEnd(animation: Animator?) {
                    internalStop()
                }

                override fun onAnimationCancel(animation: Animator?) {

                }

                override fun onAnimationStart(animation: Animator) {
                    internalStart()
                }

            })
            start()
        }
    }

    fun addProgressCallback(callback:((percent: Int) -> Unit)?){
        progressCallback = callback
    }

    private fun cancel(){
        animator?.apply {
            removeAllListeners()
            cancel()
        }
    }

    private var animator: ValueAnimator? = null

    fun stop(){
        if(mState == AudioPlayer.State.Paused ||mState == AudioPlayer.State.Started ||mState == AudioPlayer.State.PlaybackCompleted){
            internalStop()
        }
    }

    /**
     * Unguarded, because the animator's end listener calls it directly.
     */
    internal fun internalStop(){
        mediaPlayer.stop()
        JalvetecLogger.d("musicplayer stop ")
        mState = AudioPlayer.State.Stopped
    }

    /**
     * Cancelling the animator first keeps its repeat and end callbacks from restarting or stopping
     * the paused player.
     */
    override fun pause(){
        if(mState == AudioPlayer.State.Started){
            cancel()
            internalPause()
        }
    }

    /**
     * Goes through start, so a fresh full-length animator is built while the player continues from
     * where it paused; the update listener's endTime check still ends the pass.
     */
    fun resume(){
        if(mState == AudioPlayer.State.Paused){
           start()
        }
    }
    internal fun internalPause(){
        mediaPlayer.pause()
        mState = AudioPlayer.State.Paused
    }

    fun reset(){
        mediaPlayer.reset()
        cancel()
        mState = AudioPlayer.State.Idle

    }

    /**
     * mState is left unchanged.
     */
    override fun release(){
        mediaPlayer.release()
        cancel()
    }

    companion object {
        /**
         * Parses the duration metadata as milliseconds; the retriever is released even when
         * reading throws.
         */
        fun getAudioDurationMs(path: String): Int {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(path)
                val dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                return dur.toInt()
            } finally {
                mmr.release()
            }
        }
    }

    override fun updateVolume() {
        // The Sound's volume is divided by 100 to give the player's gain, e.g. 50 gives 0.5;
        // setDataSource must have run because sound is lateinit.
        val value = sound.volume * 1f / 100
        mediaPlayer.setVolume(value, value)
    }

    fun setVolume(volume: Int){
        val value = volume * 1f / 100
        mediaPlayer.setVolume(value, value)
    }

    override fun updateTime(time: Int) {

    }
}
