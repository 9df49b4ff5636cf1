/*
 * Picks a frame encoder for one output video. MediaCodecEncode is used when checkEncoder accepts
 * the requested width and height. Otherwise the failure is logged and FFmpegEncode is used.
 * EncodeModel carries the output path, size, id, bit rate (2,000,000 by default), fps and optional
 * sounds.
 */
package com.jalvetec.laihuabase.render

import android.content.Context
import com.jalvetec.framework.utils.media.encoder.checkEncoder
import com.jalvetec.laihuabase.render.encode.BaseEncode
import com.jalvetec.laihuabase.render.encode.FFmpegEncode
import com.jalvetec.laihuabase.render.encode.MediaCodecEncode
import com.jalvetec.xlog.JalvetecLogger

class EncodeFactory {
    data class EncodeModel(
            val renderPath: String,
            var width: Int,
            var height: Int,
            val videoId: String,
            val bitRate: Int = 2000000,
            val enableRecord: Boolean = false,
            val soundList: ArrayList<String>? = null,
            val fps: Int
    )

    companion object {
        fun create(ctx: Context, encodeModel: EncodeModel, mListener: IRenderListener?): BaseEncode {
            // Any result other than 0 counts as unsupported.
            return if (checkEncoder(encodeModel.width, encodeModel.height) == 0) {
                MediaCodecEncode(encodeModel, mListener)
            } else {
                JalvetecLogger.e("MediaCodecEncode error!Use FFmpegEncode.")
                FFmpegEncode(ctx, encodeModel, mListener)
            }
        }
    }
}
