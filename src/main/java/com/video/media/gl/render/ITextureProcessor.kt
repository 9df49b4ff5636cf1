package com.video.media.gl.render

/**
 * Something that takes the decoder's output texture and works on it (filters, effects) on the GL
 * thread. BaseVideoDecoder only holds one; no member of it is called yet.
 */
interface ITextureProcessor
