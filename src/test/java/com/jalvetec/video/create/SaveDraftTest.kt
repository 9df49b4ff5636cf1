package com.jalvetec.video.create

import android.graphics.Color
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.jalvetec.business.data.dao.DaoManager
import com.jalvetec.business.illusrate.IllustrateDraftBusiness
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr
import com.jalvetec.laihuabase.model.illustrate.IllustrateDraftModel
import com.jalvetec.video.illustrate.vm.IllustrateDraftViewModel
import com.jalvetec.video.illustrate.vm.IllustrateTemplateViewModel
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.vm.Injection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Job 20: the draft is saved locally (draft.json, cover PNG, greenDAO row) the way IllustrateEditActivity's
 * save does it through IllustrateDraftViewModel, listed among the drafts, and opened again.
 */
@RunWith(RobolectricTestRunner::class)
class SaveDraftTest {

    @Test
    fun savedDraftHasItsJsonCoverAndRowAndReopens() {
        val main = CreateTab.signedInHost()
        IllustrateModelMgr.init(main)
        val templates = ViewModelProvider(main, Injection.provideViewModelFactory()).get(IllustrateTemplateViewModel::class.java)
        templates.requestIllustrateTemplateDownloadAndUnzip("501")
        assertTrue("template", idle(8000) { templates.mIllustrateTemplateLoadFinishObserver.value == true })
        IllustrateModelMgr.initScenes()
        val model = IllustrateModelMgr.getDraftModel()!!.apply { bodys.first().templateId = IllustrateModelMgr.getTemplateId() }
        val cover = View(main).apply {
            setBackgroundColor(Color.BLUE)
            measure(View.MeasureSpec.makeMeasureSpec(180, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
            layout(0, 0, 180, 100)
        }

        val vm = ViewModelProvider(main, Injection.provideViewModelFactory()).get(IllustrateDraftViewModel::class.java)
        vm.requestSaveIllustrateDraft(IllustrateModelMgr.getDraftId(), model, false, cover)
        assertTrue("saved", idle(5000) { vm.mSaveAndCloseObserver.value == false })
        val id = IllustrateModelMgr.getDraftId()
        assertTrue(id.isNotEmpty())

        DaoManager.getInstance().clearSession()
        val row = DaoManager.getInstance().session.illustrateDraftEntityDao.load(id)
        assertNotNull("greenDAO row", row)
        val saved = Gson().fromJson(File(row.draftJsonPath).readText(), IllustrateDraftModel::class.java)
        assertEquals("501", saved.bodys[0].templateId)
        assertEquals(model.bodys[0].pathSteps.size, saved.bodys[0].pathSteps.size)
        assertTrue("cover png", File(row.thumbnailUrl ?: "").length() > 0)

        // Saving again keeps the same row.
        vm.mSaveAndCloseObserver.value = null
        vm.requestSaveIllustrateDraft(id, model, true, cover)
        assertTrue("saved again", idle(5000) { vm.mSaveAndCloseObserver.value == true })
        DaoManager.getInstance().clearSession()
        assertEquals(1, DaoManager.getInstance().session.illustrateDraftEntityDao.loadAll().count { it.id == id })

        // Reopened the way the Create tab opens a listed draft.
        vm.requestIllustrateDraftDetail(id, IllustrateDraftBusiness.FROM_APP_LOCAL_SOOM)
        assertTrue("reopened", idle(5000) { vm.mIllustrateDraftModelObserver.value?.first == id })
        val reopened = vm.mIllustrateDraftModelObserver.value!!.second
        assertEquals(model.bodys[0].pathSteps.size, reopened.bodys[0].pathSteps.size)
        assertEquals("501", reopened.bodys[0].templateId)
    }
}
