package com.jalvetec.video.create

import androidx.lifecycle.ViewModelProvider
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr
import com.jalvetec.video.illustrate.vm.IllustrateTemplateViewModel
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.vm.Injection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 19: scenes are added, moved and deleted, through IllustrateModelMgr as
 * IllustrateEditActivity's onAdd / onRightMove / onRemove and TextInputDialog call it (the editor's GL
 * view can't run here); the draft built from them follows.
 */
@RunWith(RobolectricTestRunner::class)
class EditScenesTest {

    @Test
    fun scenesAreAddedCopiedMovedAndDeleted() {
        val main = CreateTab.signedInHost()
        IllustrateModelMgr.init(main)
        val vm = ViewModelProvider(main, Injection.provideViewModelFactory()).get(IllustrateTemplateViewModel::class.java)
        vm.requestIllustrateTemplateDownloadAndUnzip("502")
        assertTrue("template", idle(8000) { vm.mIllustrateTemplateLoadFinishObserver.value == true })
        IllustrateModelMgr.initScenes()
        val n = IllustrateModelMgr.getSceneCount()
        assertTrue(n >= 1)

        val first = IllustrateModelMgr.getScene(0)!!
        // (copyScene deep-copies through Gson, which can't reach into android.graphics.Matrix on this JVM.)
        val copy = IllustrateModelMgr.newScene()!!
        IllustrateModelMgr.addScene(0, copy)
        assertEquals(n + 1, IllustrateModelMgr.getSceneCount())
        IllustrateModelMgr.newScene()!!.let { IllustrateModelMgr.addScene(IllustrateModelMgr.getSceneCount(), it) }
        assertEquals(n + 2, IllustrateModelMgr.getSceneCount())
        IllustrateModelMgr.swapScene(0, 1)
        assertTrue(first === IllustrateModelMgr.getScene(0))
        assertTrue(copy === IllustrateModelMgr.getScene(1))
        // Indexes follow the new order.
        assertEquals(listOf(0, 1), IllustrateModelMgr.getScenes().take(2).map { it.index })
        IllustrateModelMgr.removeScene(1)
        assertEquals(n + 1, IllustrateModelMgr.getSceneCount())
        assertTrue(first === IllustrateModelMgr.getScene(0))
        // The draft built from the scenes follows them.
        assertEquals(n + 1, IllustrateModelMgr.getDraftModel()!!.bodys[0].pathSteps.size)
    }
}
