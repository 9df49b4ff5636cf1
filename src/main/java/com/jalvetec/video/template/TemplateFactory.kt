/*
 * Builds a fresh scene model from one video file and places that video in it as a full-frame
 * sprite. createTemplateModel turns the video's direction into an orientation label and resets the
 * shared SceneEntitySetMgr model with it. It then sets the scene duration and hands off to
 * addVideoSprite, whose boolean result it returns. The sprite is sized from the resolution of the
 * model just created, so the model must exist before the sprite is added.
 */
package com.jalvetec.video.template

import android.graphics.Matrix
import android.graphics.RectF

import com.jalvetec.business.data.VideoData
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.utils.providerSprite
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.video.R
import com.jalvetec.xlog.JalvetecLogger
import com.linx.mediakit.VideoDemuxer

import java.util.UUID

class TemplateFactory {
    companion object {
        fun createTemplateModel(filePath: String, videoData: VideoData): Boolean {
            val during = videoData.during
            val direction = videoData.direction

            // Any direction other than the two known orientation values falls back to "Vertical".
            val value = when (direction) {
                ValueOf.TemplateOptimized.Orientation.Vertical.value -> "Vertical"
                ValueOf.TemplateOptimized.Orientation.Horizontal.value -> "Horizontal"
                else -> "Vertical"
            }

            val videoSize = VideoDemuxer.getVideoSize(filePath)
            SceneEntitySetMgr.createNewModel(0, false, value)
            SceneEntitySetMgr.mScene.duration = during.toFloat()
            SceneEntitySetMgr.setUseNewVideoDecoder(false)
            return addVideoSprite(filePath)
        }

        private fun addVideoSprite(url: String, resId: String = UUID.randomUUID().toString()): Boolean {
            // A file with no usable track is rejected before any sprite is built: the failure is
            // logged with the user id and false is returned.
            val checkTrackAvailable = VideoDemuxer.checkTrackAvailable(url)
            if (!checkTrackAvailable) {
                JalvetecLogger.e("no found track,url is $url ,UserId:${AccountUtils.getUserId()}")
                return false
            }
            var sprite: Sprite? = null
            try {
                // An exception here is caught and shown as a toast, which leaves sprite null so
                // the method returns false.
                sprite = providerSprite(url, ValueOf.ElementFileType.VIDEO.type, resId, ValueOf.ElementFileType.VIDEO.materialType, true)
            } catch (e: Exception) {
                e.printStackTrace()
                ToastUtils.show(R.string.material_add_failure)
            }

            // The sprite fills the whole template at the origin with an identity matrix, e.g. a
            // 720x1280 resolution gives outward 720x1280 at (0,0) and a viewbox of the same size.
            sprite?.apply {
                val width = SceneEntitySetMgr.mTemplateModel.resolution.width
                val height = SceneEntitySetMgr.mTemplateModel.resolution.height
                outward.width = width
                outward.height = height
                outward.x = 0F
                outward.y = 0F
                localData.viewbox = RectF(0F, 0F, width, height)
                localData.matrix = Matrix()
                SceneEntitySetMgr.addSprite(this)
            }
            return sprite != null
        }
    }
}
