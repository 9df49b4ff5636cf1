/*
 * Playback controls: data source, start, pause, stop, release, state queries, duration and
 * seeking.
 */
package com.video.media.player

interface IPlayer {
    fun setDataSource(path: String)
    fun start()
    fun pause()
    fun stop()
    fun release()
    fun isPause(): Boolean
    fun isPlaying(): Boolean
    fun getDuration(): Long
    fun seekTo(timeUs: Long)
}
