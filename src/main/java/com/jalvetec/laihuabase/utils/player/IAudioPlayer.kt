/*
 * Contract for timeline audio players: asynchronous prepare and seek, playback driven by timeline
 * time, release and volume, plus a factory that picks the implementation.
 */
package com.jalvetec.laihuabase.utils.player

import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.model.Sound
import io.reactivex.Completable

interface IAudioPlayer {
    var startTime :Int
    var endTime :Int
    fun prepare(): Completable
    /* 设置 Time */
    fun seekTo(time: Int): Completable
    /* 播放 */
    fun start()
    /* 更新时间 */
    fun updateTime(time: Int)
    /* 暂停 */
    fun pause()
    /* 释放资源 */
    fun release()
    /* 更新音量 */
    fun updateVolume()

    companion object {
        fun create(path:String, sound: Sound):IAudioPlayer {
            // Common sounds get AudioPlayer; every other type gets ExoAudioPlayer.
            return if (sound.type == ValueOf.SoundType.common) AudioPlayer(path, sound) else ExoAudioPlayer(path, sound)
        }
    }
}
