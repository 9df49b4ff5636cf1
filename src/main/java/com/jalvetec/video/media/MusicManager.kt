/*
 * Drives one shared MediaPlayer for either an online material or a local track, never both at
 * once. Assigning one of them clears the other and starts async preparation, and the prepared
 * callback starts playback only if the state is still Prepare. Every state assignment is pushed to
 * subscribers of onStateChange. toggleMusic and pause move between Playing and Pause, while end
 * and release reset the player and clear both selections.
 */
package com.jalvetec.video.media

import android.media.MediaPlayer
import com.jalvetec.business.creative.MusicData
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.model.fullUrl
import com.jalvetec.xlog.JalvetecLogger
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

object MusicManager {
    internal val mediaPlayer by lazy { MediaPlayer() }

    /**
     * The initial value is stored directly without the setter, so nothing is published for it;
     * later assignments are published even when the value is unchanged.
     */
    var mState: State = State.NotInit
        internal set(value) {
            field = value
            publisher.onNext(value)
        }

    var playingMusic: MediaMaterial? = null
        set(value) {
            // Assigning the same material again or null only stores the value, so the player is
            // not restarted or reset.
            if (value != null && field != value) {
                playingLocalMusic = null
                field = value
                // A downloaded file is preferred over streaming from the URL.
                val source = if (value.isCached()) {
                    value.cacheFile().absolutePath
                } else {
                    value.fullUrl()
                }
                prepareMusic(source)
            } else {
                field = value
            }
        }

    var playingLocalMusic: MusicData? = null
        set(value) {
            if (value != null && field != value) {
                playingMusic = null
                field = value
                prepareMusic(value.path)
            } else {
                field = value
            }
        }

    private val compositeDisposable = CompositeDisposable()

    private fun prepareMusic(source: String): Boolean {
        mediaPlayer.reset()
        // If end() ran during preparation, the state is NotInit and playback does not start.
        mediaPlayer.setOnPreparedListener {
            if (mState == State.Prepare) {
                mediaPlayer.start()
                mState = State.Playing
            }
        }

        mediaPlayer.setOnCompletionListener {
            mState = State.Complete
        }
        JalvetecLogger.d("music source $source")
        return try {
            mediaPlayer.setDataSource(source)
            mState = State.Prepare
            mediaPlayer.prepareAsync()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            mState = State.Complete
            false
        }
    }

    /**
     * Subscribers see only states published after they subscribe; the current state is not
     * replayed.
     */
    private val publisher: PublishSubject<State> = PublishSubject.create()

    /**
     * A different material is prepared from scratch, and Pause or Complete of the same one resumes
     * via start. Prepare of the same one is left to the prepared callback.
     */
    fun toggleMusic(music: MediaMaterial) {
        playingLocalMusic = null
        if (music.isPlaying()) {
            mediaPlayer.pause()
            mState = State.Pause
        } else {
            if (playingMusic == music) {
                if (mState == State.Pause || mState == State.Complete) {
                    mediaPlayer.start()
                    mState = State.Playing
                }
            } else {
                playingMusic = music
            }
        }
    }

    fun pause(music: MediaMaterial) {
        if (music.isPlaying()) {
            mediaPlayer.pause()
            mState = State.Pause
        } else if (music.isPrepare()) {
            // Not prepared yet, so a later start() would be invalid: the pending start is dropped.
            end()
        }
    }

    fun pause(music: MusicData) {
        if (music.isPlaying()) {
            mediaPlayer.pause()
            mState = State.Pause
        } else if (music.isPrepare()) {
            // Not prepared yet, so a later start() would be invalid: the pending start is dropped.
            end()
        }
    }

    /**
     * Pauses whatever is playing, online or local, and leaves other states untouched.
     */
    fun pause() {
        if (mState == State.Playing) {
            mediaPlayer.pause()
            mState = State.Pause
        }
    }

    /**
     * Same toggle as for a material, applied to local tracks.
     */
    fun toggleMusic(music: MusicData) {
        playingMusic = null
        if (music.isPlaying()) {
            mediaPlayer.pause()
            mState = State.Pause
        } else {
            if (playingLocalMusic == music) {
                if (mState == State.Pause || mState == State.Complete) {
                    mediaPlayer.start()
                    mState = State.Playing
                }
            } else {
                playingLocalMusic = music
            }
        }
    }

    fun onStateChange(): Observable<State> {
        return publisher.doOnSubscribe {

        }

    }

    fun release() {
        playingMusic = null
        playingLocalMusic = null
        mediaPlayer.reset()
        mState = State.NotInit
        compositeDisposable.clear()
    }

    /**
     * Resets the player before clearing the selections; unlike release it leaves
     * compositeDisposable alone.
     */
    fun end() {
        mediaPlayer.reset()
        playingMusic = null
        playingLocalMusic = null
        mState = State.NotInit
    }

    enum class State {
        NotInit,//初始化
        Prepare,//准备播放
        Pause,//暂停
        Playing,//播放中
        Complete//完成
    }


}
