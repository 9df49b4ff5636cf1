/*
 * Plays the video track of a file by decoding it into a Surface backed by an external OES texture,
 * then redrawing each shown frame through the filter into a framebuffer, reading it back and
 * flipping it into a bitmap. The expected call order is setDataSource, then optionally
 * setSurfaceSize and addCallback, then start, repeated update calls and finally stop. Decoding
 * runs on the caller's thread. The texture, framebuffer and filter work runs on the GL thread, and
 * a lock with a flag carries the frame-available signal from the SurfaceTexture listener to the
 * decoding thread.
 */
package com.video.decode

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.opengl.GLES20
import android.view.Surface
import com.jalvetec.egltools.gl.common.GLCommon
import com.jalvetec.egltools.gl.common.GLConstants
import com.jalvetec.egltools.gl.egl.GLThread
import com.jalvetec.laihuabase.video.decode.gl.BaseFilter
import com.jalvetec.xlog.JalvetecLogger
import com.linx.mediakit.getMime
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Decodes the video track of a file with MediaCodec into a SurfaceTexture on its own GL thread,
 * draws each frame through [filter] into an off-screen surface of the size set with
 * [setSurfaceSize], reads it back and hands the bitmap to the callbacks. Frames are decoded up to the
 * time given to [update] (µs), so the caller's clock drives playback.
 */
class VideoDecoder(private val filter: BaseFilter = BaseFilter()) {

    /** Video frame size (after rotation), known after [setDataSource]. */
    var width = 0
        private set
    var height = 0
        private set
    /** Duration in µs. */
    var duration = 0L
        private set

    private var path: String? = null
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    private val callbacks = ArrayList<(Bitmap) -> Unit>()

    private var extractor: MediaExtractor? = null
    private var format: MediaFormat? = null
    private var codec: MediaCodec? = null
    private var glThread: GLThread? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null
    /**
     * The OES texture, framebuffer and its colour texture are created and deleted only inside
     * GL-thread blocks.
     */
    private var oesTexture = GLConstants.NO_TEXTURE
    private var fbo = -1
    private var fboTexture = GLConstants.NO_TEXTURE
    private var inputDone = false
    private var outputDone = false
    /**
     * -1 means no frame has come out yet, either since start or since the last backward seek;
     * update compares new times against this value.
     */
    private var lastPtsUs = -1L
    private val texMatrix = FloatArray(16)
    private val bufferInfo = MediaCodec.BufferInfo()
    /**
     * The SurfaceTexture listener sets this flag and awaitFrame clears it, always while holding
     * frameLock.
     */
    @Volatile
    private var frameAvailable = false
    private val frameLock = Object()

    fun setDataSource(path: String) {
        this.path = path
        val ex = MediaExtractor()
        ex.setDataSource(path)
        for (i in 0 until ex.trackCount) {
            val f = ex.getTrackFormat(i)
            // The first video track is the one used; the loop stops there.
            if (f.getMime().startsWith("video/")) {
                ex.selectTrack(i)
                format = f
                val w = f.getInteger(MediaFormat.KEY_WIDTH)
                val h = f.getInteger(MediaFormat.KEY_HEIGHT)
                val rotation = if (f.containsKey(KEY_ROTATION)) f.getInteger(KEY_ROTATION) else 0
                // A 90 or 270 degree rotation swaps the sides, so a 1920x1080 track with rotation
                // 90 reports a width of 1080 and a height of 1920.
                width = if (rotation % 180 != 0) h else w
                height = if (rotation % 180 != 0) w else h
                duration = if (f.containsKey(MediaFormat.KEY_DURATION)) f.getLong(MediaFormat.KEY_DURATION) else 0L
                break
            }
        }
        // Without a video track the extractor is released and extractor stays unset.
        if (format == null) {
            ex.release()
            throw IllegalArgumentException("No video track in $path")
        }
        extractor = ex
    }

    fun setSurfaceSize(width: Int, height: Int) {
        surfaceWidth = width
        surfaceHeight = height
    }

    fun addCallback(callback: (Bitmap) -> Unit) {
        callbacks.add(callback)
    }

    /** Opens the GL context, the output surface and the decoder. */
    fun start() {
        val fmt = format ?: throw IllegalStateException("setDataSource first")
        // Without an explicit size, the output matches the video frame size.
        if (surfaceWidth <= 0 || surfaceHeight <= 0) setSurfaceSize(width, height)
        val thread = GLThread("VideoDecoder").also { glThread = it }
        thread.init()
        thread.execute({
            oesTexture = GLCommon.createTexture(GLConstants.TextureFormat.Texture_Oes)
            surfaceTexture = SurfaceTexture(oesTexture).apply {
                // Runs when the codec renders into the Surface and wakes the thread waiting in
                // awaitFrame.
                setOnFrameAvailableListener {
                    synchronized(frameLock) {
                        frameAvailable = true
                        frameLock.notifyAll()
                    }
                }
            }
            surface = Surface(surfaceTexture)
            fboTexture = GLCommon.createTexture()
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fboTexture)
            // Gives the framebuffer's colour texture storage at the output size, with no initial
            // data.
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, surfaceWidth, surfaceHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
            )
            val ids = IntArray(1)
            GLES20.glGenFramebuffers(1, ids, 0)
            fbo = ids[0]
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
            GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, fboTexture, 0
            )
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            filter.init()
            filter.setOutputSize(surfaceWidth, surfaceHeight)
        }, false)
        codec = MediaCodec.createDecoderByType(fmt.getMime()).apply {
            // The decoder renders into the Surface that the GL block above creates, so that block
            // must already have run.
            configure(fmt, surface, null, 0)
            start()
        }
    }

    /**
     * Decodes frames until one at or after [timeUs] is shown and delivers it. Going back in time
     * seeks to the sync frame before it. Returns false once the stream has ended.
     */
    fun update(timeUs: Long): Boolean {
        val c = codec ?: return false
        val ex = extractor ?: return false
        // Going back in time flushes the codec and resets both end flags. For example, if the last
        // frame was at 2,000,000 and update(500,000) is called, decoding restarts from the sync
        // frame at or before 500,000 and drops frames until it reaches 500,000.
        if (lastPtsUs >= 0 && timeUs < lastPtsUs) {
            ex.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            c.flush()
            inputDone = false
            outputDone = false
            lastPtsUs = -1
        }
        while (!outputDone) {
            if (!inputDone) {
                // The 10 ms timeout keeps the loop turning; a negative index means no input buffer
                // was free on this pass.
                val inIndex = c.dequeueInputBuffer(TIMEOUT_US)
                if (inIndex >= 0) {
                    val buffer = c.getInputBuffer(inIndex)!!
                    val size = ex.readSampleData(buffer, 0)
                    // A negative size means the samples have run out, so an empty buffer carrying
                    // the end-of-stream flag is queued once.
                    if (size < 0) {
                        c.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        c.queueInputBuffer(inIndex, 0, size, ex.sampleTime, 0)
                        ex.advance()
                    }
                }
            }
            val outIndex = c.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
            if (outIndex >= 0) {
                // The buffer carrying the end-of-stream flag is still released below, and then the
                // loop ends.
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                val pts = bufferInfo.presentationTimeUs
                // Frames earlier than timeUs are released without rendering. At 30 fps,
                // update(1,000,000) drops the frame at 966,666 and shows the one at 1,000,000.
                val show = bufferInfo.size > 0 && pts >= timeUs
                c.releaseOutputBuffer(outIndex, show)
                // An empty buffer (the end of stream) carries no frame time.
                if (bufferInfo.size > 0) lastPtsUs = pts
                if (show) {
                    // Waiting for the frame before deliver lets updateTexImage latch the frame
                    // that was just rendered.
                    awaitFrame()
                    deliver()
                    return true
                }
            }
        }
        // This is also reached straight away when the stream has already ended and no backward
        // seek has happened.
        return false
    }

    /** Stops decoding and frees the decoder, the surfaces and the GL thread. */
    fun stop() {
        // If stop throws, the error is logged and the release still goes ahead.
        try {
            codec?.stop()
        } catch (e: IllegalStateException) {
            JalvetecLogger.e("VideoDecoder stop: ${e.message}")
        }
        codec?.release()
        codec = null
        extractor?.release()
        extractor = null
        // GL objects are deleted on the thread that owns their context, before that thread is
        // released.
        glThread?.let { thread ->
            thread.post({
                filter.release()
                surface?.release()
                surfaceTexture?.release()
                GLCommon.deleteTexture(oesTexture)
                GLCommon.deleteTexture(fboTexture)
                if (fbo != -1) GLES20.glDeleteFramebuffers(1, intArrayOf(fbo), 0)
            }, false)
            thread.release()
        }
        glThread = null
        // The callbacks are dropped, so a later start needs addCallback again.
        callbacks.clear()
    }

    private fun awaitFrame() {
        synchronized(frameLock) {
            // The deadline caps the whole wait at about 500 ms, however many early wake-ups
            // happen; after a timeout the old texture content is drawn.
            val end = System.currentTimeMillis() + FRAME_WAIT_MS
            while (!frameAvailable && System.currentTimeMillis() < end) {
                frameLock.wait(FRAME_WAIT_MS)
            }
            // Clearing the flag consumes the signal, so the next frame needs a new notification.
            frameAvailable = false
        }
    }

    private fun deliver() {
        val w = surfaceWidth
        val h = surfaceHeight
        var bitmap: Bitmap? = null
        glThread?.execute({
            // Without a SurfaceTexture, bitmap stays null and no callback runs.
            val st = surfaceTexture ?: return@execute
            st.updateTexImage()
            st.getTransformMatrix(texMatrix)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
            GLES20.glClearColor(0f, 0f, 0f, 0f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            filter.draw(oesTexture, texMatrix)
            // A new buffer of 4 bytes per RGBA pixel is allocated for each frame; 1280x720 gives
            // 3,686,400 bytes.
            val buffer = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
            GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            // Rewinding puts the buffer at position 0, which is where copyPixelsFromBuffer starts
            // reading.
            buffer.rewind()
            // The SurfaceTexture matrix already turns the frame upright for GL, whose rows run
            // bottom up, so the read-back rows are upside down: flip them while copying.
            val rows = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { copyPixelsFromBuffer(buffer) }
            // Scaling by -1 around the vertical centre swaps the top and bottom rows.
            val flip = android.graphics.Matrix().apply { postScale(1f, -1f, w / 2f, h / 2f) }
            bitmap = Bitmap.createBitmap(rows, 0, 0, w, h, flip, false)
            rows.recycle()
        }, false)
        // Iterating over a copy means a callback that adds another callback does not disturb this
        // loop; every callback receives the same bitmap.
        bitmap?.let { b -> callbacks.toList().forEach { it(b) } }
    }

    companion object {
        private const val TIMEOUT_US = 10_000L
        private const val FRAME_WAIT_MS = 500L
        private const val KEY_ROTATION = "rotation-degrees"
    }
}
