package com.jalvetec.video.create

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.jalvetec.business.data.dao.DaoManager
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr
import com.jalvetec.laihuabase.model.illustrate.IllustrateDraftModel
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.IllustrateEditActivity
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.start.StartScreens.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The editor's save keeps the draft locally (draft.json, cover PNG, greenDAO row); back on the Create
 * tab it is among the latest drafts, and a tap opens it again in the editor.
 */
@RunWith(RobolectricTestRunner::class)
class SaveDraftTest {

    @Test
    fun savedDraftHasItsJsonCoverAndRowAndReopensFromTheCreateTab() {
        val main = CreateTab.openMain()
        val editor = CreateTab.openNewDraft(main)
        CreateTab.useTemplate(editor, "501")
        CreateTab.typeText(editor, "汇报")
        // Five scenes, past the template's three, by add and by copy. Strip: [汇报 (selected), +].
        val strip = editor.findViewById<RecyclerView>(R.id.rcvIllustrate)
        CreateTab.row(strip, 1).performClick()
        idle()
        CreateTab.typeText(editor, "计划")
        // [汇报, 计划 (selected), +, 计划], then [汇报, 汇报, 计划 (selected), +, 计划].
        CreateTab.operate(strip, 1, R.id.tvCopy)
        CreateTab.operate(strip, 0, R.id.tvCopy)
        CreateTab.row(strip, 3).performClick()
        idle()
        CreateTab.typeText(editor, "总结")
        val texts = listOf("汇报", "汇报", "计划", "总结", "计划")
        editor.findViewById<View>(R.id.tvSaveDraft).performClick()
        assertTrue("saved", idle(30000) { IllustrateModelMgr.getDraftId().isNotEmpty() })
        val id = IllustrateModelMgr.getDraftId()
        DaoManager.getInstance().clearSession()
        val row = DaoManager.getInstance().session.illustrateDraftEntityDao.load(id)
        assertNotNull("greenDAO row", row)
        val saved = Gson().fromJson(File(row.draftJsonPath).readText(), IllustrateDraftModel::class.java)
        assertEquals("501", saved.bodys[0].templateId)
        assertEquals(5, saved.bodys[0].pathSteps.size)
        assertEquals(texts.sorted(), saved.visuals.filter { it.type == "text" }.mapNotNull { it.text }.sorted())
        assertTrue("cover png", File(row.thumbnailUrl ?: "").length() > 0)

        // Saved, back closes the editor; the Create tab lists the draft and opens it again.
        editor.findViewById<View>(R.id.ivBack).performClick()
        assertTrue(editor.isFinishing)
        StartScreens.lifecycle(editor).pause().stop().destroy()
        StartScreens.lifecycle(main).restart().resume()
        val drafts = CreateTab.row(main.findViewById(R.id.rcv), 1).findViewById<RecyclerView>(R.id.rcvDraft)
        assertTrue("listed", idle(30000) { drafts.adapter?.itemCount == 1 })
        CreateTab.row(drafts, 0).performClick()
        val intent = StartScreens.started(IllustrateEditActivity::class.java)
        assertEquals(IllustrateEditActivity.INTO_TYPE_DRAFT, intent.getIntExtra(IllustrateEditActivity.KEY_INTO_TYPE, 0))
        val reopened = StartScreens.start(intent)
        CreateTab.surface(reopened, true)
        assertTrue("scenes back", idle(30000) { IllustrateModelMgr.getSceneCount() == 5 })
        assertEquals(id, IllustrateModelMgr.getDraftId())
        assertEquals("501", IllustrateModelMgr.getTemplateId())
        assertEquals(texts, IllustrateModelMgr.getScenes().map { s -> s.elements.single { it.type == "text" }.url })
        assertEquals(View.GONE, reopened.findViewById<View>(R.id.frameLayout).visibility)
    }
}
