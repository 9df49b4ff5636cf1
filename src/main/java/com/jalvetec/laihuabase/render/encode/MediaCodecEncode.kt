/*
 * Encodes rendered bitmaps into a video file through MediaMuxerWrapper, optionally with microphone
 * audio and sound files. Setting totalFrame runs prepare, which builds the muxer, the GL encoder,
 * any audio sources and the texture program; startEncoder must come after that and before any
 * frames. Each encodeFrame uploads the bitmap into a single reused texture, draws it through
 * glEncoder at the given timestamp and reports progress. encodeDone then finishes the output, and
 * release frees the muxer.
 */
package com.jalvetec.laihuabase.render.encode

import android.graphics.Bitmap
import com.jalvetec.egltools.gl.common.GLCommon
import com.jalvetec.egltools.gl.common.GLUtil
import com.jalvetec.egltools.gl.common.draw
import com.jalvetec.egltools.gl.program.Texture2dProgram
import com.jalvetec.framework.utils.media.MediaMuxerWrapper
import com.jalvetec.framework.utils.media.encoder.GLEncoder
import com.jalvetec.framework.utils.media.encoder.MicRecordEncoder
import com.jalvetec.framework.utils.media.encoder.SoundEncoder
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.render.EncodeFactory
import com.jalvetec.laihuabase.render.IRenderListener
import com.jalvetec.laihuabase.utils.isFileExists

class MediaCodecEncode(private val encodeModel: EncodeFactory.EncodeModel, val listener: IRenderListener?) : BaseEncode {
    private var mAudioRecorder: MicRecordEncoder? = null
    override var totalFrame: Int = 0
        set(value) {
            field = value
            prepare()
        }
    private lateinit var glEncoder: GLEncoder
    private var texture2dProgram: Texture2dProgram? = null

    private val mediaMuxerWrapper = MediaMuxerWrapper(encodeModel.renderPath)

    override fun prepare() {
        mediaMuxerWrapper.init()
        glEncoder = GLEncoder(mediaMuxerWrapper, encodeModel.width, encodeModel.height, encodeModel.bitRate)
        // Microphone audio is recorded only when enableRecord is set, paced to the video fps.
        if (encodeModel.enableRecord) {
            mAudioRecorder = MicRecordEncoder(mediaMuxerWrapper).apply {
                setFPS(encodeModel.fps)
            }
        }
        encodeModel.soundList?.let { list ->
            if (list.isNotEmpty()) {
                for (path in list) {
                    var sound = path
                    // Paths with no local file fall back to the cached copy from CacheMgr; the
                    // SoundEncoder instance is not kept here.
                    if (!path.isFileExists()) {
                        sound = CacheMgr.getFileLocalFilePath(path)
                    }
                    SoundEncoder(sound, path, mediaMuxerWrapper)
                }
            }
        }
        // Runs only after every source above has been created with this muxer.
        mediaMuxerWrapper.prepareEncoder()
        texture2dProgram = Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D)
    }

    override fun startEncoder() {
        mediaMuxerWrapper.startEncoder()
    }

    override fun calcPts(fps: Int): Long {
        return mediaMuxerWrapper.calculateFrameTime(fps)
    }

    private var textureId = -1

    private fun updateProgress() {
        // A totalFrame of -1 means the total is unknown and reports 0; otherwise, e.g., 150 of 600
        // frames reports 25.
        val progress = if (totalFrame != -1) {
            Math.round(mediaMuxerWrapper.frameCount * 100f / totalFrame)
        } else 0
        listener?.onRenderingUpdate(encodeModel.videoId, progress, ValueOf.RenderProgressType.RENDER)
        mediaMuxerWrapper.onFrameEncode()
    }

    /**
     * Draws textureId full screen with the flipped texture coordinates and the identity matrix; it
     * does nothing until prepare has created the program.
     */
    private val onDraw: (() -> Unit) = {
        texture2dProgram?.let {
            draw(it, GLCommon.fullVertexBuffer, GLCommon.flipVerticalTextureBuffer, textureId, GLUtil.IDENTITY_MATRIX)
        }
    }

    override fun encodeFrame(bitmap: Bitmap, timeNs: Long) {
        // The first frame creates the texture; later frames upload into the same id.
        if (textureId == -1) {
            textureId = GLCommon.loadTexture(bitmap)
        } else {
            GLCommon.loadTexture(bitmap, textureId)
        }
        glEncoder.onDrawFrame(timeNs, onDraw)
        updateProgress()
    }

    override fun encodeDone() {
        // Requires prepare to have run, since texture2dProgram is non-null only after it.
        texture2dProgram!!.release()
        mediaMuxerWrapper.stopEncoder()
    }

    /**
     * Releases the muxer's encoders; encodeDone does not do this.
     */
    fun release() {
        mediaMuxerWrapper.releaseEncoder()
    }

    /**
     * The pause and resume state is kept in the muxer.
     */
    fun isPauseEncode(): Boolean = mediaMuxerWrapper.isPauseEncoder()

    fun pauseEncode() {
        mediaMuxerWrapper.pauseEncoder()
    }

    fun resumeEncode() {
        mediaMuxerWrapper.resumeEncoder()
    }

}
