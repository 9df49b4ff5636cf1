package com.jalvetec.video.create

import android.widget.FrameLayout
import androidx.lifecycle.ViewModelProvider
import com.jalvetec.business.data.TemplateData
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr
import com.jalvetec.video.illustrate.adapter.IllustrateTemplateAdapter
import com.jalvetec.video.illustrate.vm.IllustrateTemplateViewModel
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.vm.Injection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 18: the templates are listed, one is downloaded, unzipped and applied to the draft's scenes
 * (IllustrateTemplateViewModel, as IllustrateTemplateSelectFragment drives it); a paid one is refused without VIP.
 */
@RunWith(RobolectricTestRunner::class)
class TemplateTest {

    @Test
    fun aTemplateIsListedDownloadedAndAppliedAndAPaidOneNeedsVip() {
        val main = CreateTab.signedInHost()
        IllustrateModelMgr.init(main)
        val vm = ViewModelProvider(main, Injection.provideViewModelFactory()).get(IllustrateTemplateViewModel::class.java)
        vm.requestIllustrateTemplateList(0, 1)
        assertTrue("listed", idle(5000) { vm.mIllustrateTemplateListObserver.value != null })
        val templates: List<TemplateData> = vm.mIllustrateTemplateListObserver.value!!
        assertEquals(listOf("501", "502", "503"), templates.map { it.id })

        vm.requestIllustrateTemplateDownloadAndUnzip("502")
        assertTrue("applied", idle(8000) { vm.mIllustrateTemplateLoadFinishObserver.value == true })
        assertEquals("502", IllustrateModelMgr.getTemplateId())
        IllustrateModelMgr.initScenes()
        assertEquals(IllustrateModelMgr.getDraftModel()!!.bodys[0].pathSteps.size, IllustrateModelMgr.getSceneCount())
        assertTrue(IllustrateModelMgr.getBackground().isNotEmpty())

        // The picker's adapter, as the list fragment builds it for an account without VIP.
        var chosen: String? = null
        var toVip = 0
        val adapter = IllustrateTemplateAdapter(main, false, { toVip++ }, { bean, _ -> chosen = bean.id })
        adapter.addData(templates)
        val parent = FrameLayout(main)
        fun tap(position: Int) {
            val holder = adapter.onCreateViewHolder(parent, 0)
            adapter.onBindViewHolder(holder, position)
            holder.itemView.performClick()
        }
        tap(2)
        assertEquals(1, toVip)
        assertNull(chosen)
        tap(0)
        assertEquals("501", chosen)
        assertEquals(1, toVip)
    }
}
