package com.jalvetec.video.mine.works

import android.view.View
import com.jalvetec.laihuabase.creative.EditVideoInfoMgr
import com.jalvetec.video.R
import com.jalvetec.video.vc.widget.VideoOperationFunctionLayout
import com.jalvetec.video.vc.widget.operation.bean.VideoCutBean
import com.jalvetec.video.vc.widget.operation.bean.VideoSpeedBean
import com.jalvetec.video.vc.widget.operation.bean.VideoVolumeBean
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The editor (My works -> a local work's edit button): its tool panel applies cut, speed and volume to the edit state on confirm. */
@RunWith(RobolectricTestRunner::class)
class EditVideoTest {

    @Test
    fun confirmedToolsChangeTheEditedVideo() {
        loginAsUser()
        val activity = editorFromMyWorks()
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
