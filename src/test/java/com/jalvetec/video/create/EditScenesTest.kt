package com.jalvetec.video.create

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.AddImgVideoActivity
import com.jalvetec.video.mine.fragment.CloudVideoPictureFragment
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.start.StartScreens.showingDialog
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * In the editor, scenes are added, copied, moved and deleted through the scene strip and its
 * operation popup, a scene's text is typed in TextInputDialog and a cloud picture picked in AddImgVideoActivity.
 */
@RunWith(RobolectricTestRunner::class)
class EditScenesTest {

    private fun texts() = IllustrateModelMgr.getScenes().map { s -> s.elements.firstOrNull { it.type == "text" }?.url }

    @Test
    fun scenesAreAddedCopiedMovedDeletedWrittenAndGetAPicture() {
        val editor = CreateTab.openNewDraft()
        CreateTab.useTemplate(editor, "502")
        val strip = editor.findViewById<RecyclerView>(R.id.rcvIllustrate)
        CreateTab.typeText(editor, "封面")
        // Strip: [封面 (selected), +]. The add item adds a scene after it and selects it.
        CreateTab.row(strip, 1).performClick()
        idle()
        CreateTab.typeText(editor, "目录")
        assertEquals(listOf("封面", "目录"), texts())

        CreateTab.operate(strip, 0, R.id.tvCopy)
        assertEquals(listOf("封面", "封面", "目录"), texts())
        // Strip: [封面, 封面, 目录 (selected), +]; 目录 moves left.
        CreateTab.operate(strip, 2, R.id.tvLeftMove)
        assertEquals(listOf("封面", "目录", "封面"), texts())
        CreateTab.operate(strip, 2, R.id.tvDelete)
        (showingDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("封面", "目录"), texts())
        assertEquals(listOf("1", "2"), (0..1).map { CreateTab.row(strip, it).findViewById<android.widget.TextView>(R.id.tvIndex).text.toString() })

        // A cloud picture of the account for the selected scene (目录), picked in AddImgVideoActivity.
        RetrofitMgr.commonRetrofit.create(JalveTecApi.CommonApi::class.java).uploadFileWithUser(
            MultipartBody.Part.createFormData("filename", "p.png", RequestBody.create(MediaType.parse("image/png"), server.SeedFiles.png(8, 8, 0x3366CC))),
            hashMapOf("type" to "pic")).build().blockingFirst()
        editor.findViewById<View>(R.id.ivImg).performClick()
        val request = shadowOf(editor).nextStartedActivityForResult
        assertEquals(515, request.requestCode)
        StartScreens.lifecycle(editor).pause().stop()
        CreateTab.surface(editor, false)
        val picker = StartScreens.start(request.intent) as AddImgVideoActivity
        val cloud = picker.supportFragmentManager.fragments.filterIsInstance<CloudVideoPictureFragment>().first { it.mediaType == 2 }
        CreateTab.row(cloud.requireView().findViewById(R.id.rcv), 0).performClick()
        assertTrue(picker.isFinishing)
        shadowOf(editor).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        StartScreens.lifecycle(editor).restart().resume()
        CreateTab.surface(editor, true)
        assertTrue("picture applied", idle(30000) { IllustrateModelMgr.getScene(1)!!.elements.any { it.type == "image" } })
        // The picture's frame takes the picture's shape: the 8x8 picture gives a square, not the empty slot's box.
        val frame = editor.findViewById<View>(R.id.vImgBg)
        assertTrue("square frame", idle(30000) { frame.width > 0 && frame.width == frame.height })
        assertTrue("downloaded", java.io.File(IllustrateModelMgr.getScene(1)!!.elements.single { it.type == "image" }.url).length() > 0)
        assertEquals(listOf("封面", "目录"), texts())
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.tvReplaceImg).visibility)

        // Past the template's four named scenes. Strip: [封面, 目录 (selected), +]; a copy goes after the add item.
        CreateTab.operate(strip, 1, R.id.tvCopy)
        CreateTab.operate(strip, 3, R.id.tvCopy)
        CreateTab.row(strip, 2).performClick()
        idle()
        assertEquals(listOf("封面", "目录", null, "目录", "目录"), texts())
        assertEquals(3, IllustrateModelMgr.getScenes().count { s -> s.elements.any { it.type == "image" } })
    }
}
