package com.jalvetec.video.mine.works

import android.media.MediaFormat
import android.view.View
import com.jalvetec.laihuabase.creative.EditVideoInfoMgr
import com.jalvetec.laihuabase.render.util.VideoInfoModel
import com.jalvetec.video.R
import com.jalvetec.video.vc.VideoEditActivity
import com.jalvetec.video.vc.widget.VideoOperationFunctionLayout
import com.jalvetec.video.vc.widget.operation.bean.VideoCutBean
import com.jalvetec.video.vc.widget.operation.bean.VideoSpeedBean
import com.jalvetec.video.vc.widget.operation.bean.VideoVolumeBean
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Job 31: VideoEditActivity's tool panel applies cut, speed and volume to the edit state on confirm. */
@RunWith(RobolectricTestRunner::class)
class EditVideoTest {

    @Test
    fun confirmedToolsChangeTheEditedVideo() {
        val clip = File(RuntimeEnvironment.getApplication().filesDir, "edit.mp4").apply { writeBytes(ByteArray(64)) }
        val format = MediaFormat.createVideoFormat("video/avc", 640, 360).apply { setLong(MediaFormat.KEY_DURATION, 4_000_000L) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.path), format, ByteArray(16))
        EditVideoInfoMgr.addVideoList(arrayListOf(VideoInfoModel(clip.path, false, 1f)))

        val activity = Robolectric.buildActivity(VideoEditActivity::class.java).setup().get()
        val panel = activity.findViewById<VideoOperationFunctionLayout>(R.id.videoOperationFunctionLayout)
        fun confirm(data: com.jalvetec.video.vc.widget.listener.IOperationData) {
            panel.showOperationLayout(data)
            panel.findViewById<View>(R.id.ivConfirm).performClick()
            waitUntil { true }
        }

        confirm(VideoSpeedBean(2f))
        assertEquals(2f, EditVideoInfoMgr.getCurrSpeed(), 0f)
        confirm(VideoVolumeBean(50))
        assertEquals(0.5f, EditVideoInfoMgr.getVideoVolume(), 0f)
        confirm(VideoCutBean(0.2f, 0.6f, VideoCutBean.MIDDLE))
        assertEquals(0.2f, EditVideoInfoMgr.getCuteInfo().start, 0f)
        assertEquals(0.6f, EditVideoInfoMgr.getCuteInfo().end, 0f)
    }
}
