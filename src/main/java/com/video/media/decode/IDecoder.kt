/*
 * Lifecycle and playback-clock contract that FastVideoDecoder implements through BaseVideoDecoder.
 */
package com.video.media.decode

interface IDecoder {
    fun prepare()
    fun start()
    fun pause()
    fun stop()
    fun release()
    fun isPlaying(): Boolean
    fun seekTo(timeUs: Long)
    fun update(timeUs: Long): Boolean
}
