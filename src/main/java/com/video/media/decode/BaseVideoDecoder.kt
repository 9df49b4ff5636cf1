/*
 * Base for video decoders that keeps the extractor, format and output surface given to init, for
 * subclasses to build on. Either init must run before release, because release closes the lateinit
 * surface. The SurfaceTexture overload wraps the texture in a new Surface.
 */
package com.video.media.decode

import android.graphics.SurfaceTexture
import android.media.MediaExtractor
import android.media.MediaFormat
import android.view.Surface

import com.video.media.gl.render.ITextureProcessor

abstract class BaseVideoDecoder : IDecoder {
    protected lateinit var extractor: MediaExtractor
    protected lateinit var format: MediaFormat
    protected lateinit var surface: Surface
    private lateinit var processor: ITextureProcessor
    /**
     * Stays -1 until seekTo stores a requested time.
     */
    protected var seekToTimeUs = -1L

    open fun init(extractor: MediaExtractor, format: MediaFormat, surface: Surface) {
        this.extractor = extractor
        this.format = format
        this.surface = surface
    }

    open fun init(extractor: MediaExtractor, format: MediaFormat, surface: SurfaceTexture) {
        this.extractor = extractor
        this.format = format
        this.surface = Surface(surface)
    }

    override fun seekTo(timeUs: Long) {
        seekToTimeUs = timeUs
    }

    /**
     * Throws if neither init ran, since surface is still uninitialized.
     */
    override fun release() {
        surface.release()
    }
}
