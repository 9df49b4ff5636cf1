package com.jalvetec.video.create

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.adapter.IllustrateTemplateAdapter
import com.jalvetec.video.start.StartScreens.nextStarted
import com.jalvetec.video.vip.VipCenterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The editor's template panel lists the server's templates; a paid one sends an account without VIP to
 * the VIP centre, a free one is downloaded, unzipped and applied to the draft's scenes.
 */
@RunWith(RobolectricTestRunner::class)
class TemplateTest {

    @Test
    fun aFreeTemplateIsAppliedAndAPaidOneNeedsVip() {
        val editor = CreateTab.openNewDraft()
        val list = editor.findViewById<RecyclerView>(R.id.rcv)
        CreateTab.tapTemplate(editor, "503")
        assertEquals(listOf("501", "502", "503"), (list.adapter as IllustrateTemplateAdapter).getData().map { it.id })
        assertEquals(VipCenterActivity::class.java.name, nextStarted()!!.component!!.className)
        assertEquals("123456789", IllustrateModelMgr.getTemplateId())

        CreateTab.useTemplate(editor, "502")
        assertNull(nextStarted())
        assertTrue(IllustrateModelMgr.getBackground().isNotEmpty())
        // The new draft's one scene in the template, in the strip with the add item; the panel closes.
        assertEquals(1, IllustrateModelMgr.getSceneCount())
        assertEquals(2, editor.findViewById<RecyclerView>(R.id.rcvIllustrate).adapter!!.itemCount)
        assertEquals(View.GONE, editor.findViewById<View>(R.id.frameLayout).visibility)
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.tvSaveDraft).visibility)
        assertEquals("1", CreateTab.row(editor.findViewById(R.id.rcvIllustrate), 0).findViewById<android.widget.TextView>(R.id.tvIndex).text.toString())
    }
}
