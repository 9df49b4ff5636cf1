/*
 * Defines one playback contract for a template model, covering lifecycle calls, sound updates,
 * listener registration and read-only duration, current time and state. It also provides a factory
 * that picks an implementation from an integer type.
 */
package com.jalvetec.video.videoplayer

import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.video.view.PreviewTextureView
import io.reactivex.Completable

interface IVideoPlayer {
    companion object {
        const val TYPE_PREVIEW_WIDGET = 0
        const val TYPE_TEXTURE_SURFACE = 1
        /**
         * Any type other than the two constants throws an Error instead of returning a player.
         * enableSound and previewLayout are used only by the preview-widget branch.
         */
        fun create(type: Int, enableSound: Boolean, previewLayout: PreviewTextureView, model: TemplateModel): IVideoPlayer {
            return when(type) {
                TYPE_PREVIEW_WIDGET -> PreviewWidgetPlayer(enableSound, previewLayout, model)
                TYPE_TEXTURE_SURFACE -> TextureViewPlayer(model)
                else -> throw Error("未知类型")
            }
        }
    }

    val templateModel: TemplateModel
    fun prepare()
    fun start()
    fun pause()
    fun seek(time: Int): Completable
    fun stop()
    fun reset()
    fun release()
    fun setLooper(looper: Boolean)
    fun updateVolume()
    fun uploadSound()
    fun setOnRestartListener(restartListener: (() -> Unit)?)
    fun onTimeUpdate(action: (Int) -> Unit)
    fun setOnStateChangeListener(stateChange: (VideoState) -> Unit)
    val duration: Int
    val currentTime: Int
    val currState: VideoState

    /**
     * These listener properties are what the setter methods above assign, so implementations can
     * invoke them directly.
     */
    var restartListener: (() -> Unit)?
    var timeUpdate: ((Int) -> Unit)?
    var stateChangeListener: ((VideoState) -> Unit)?
}
