/*
 * Two Robolectric tests drive the Create tab's effect-resource fetch and read its outcome from
 * IllustrateDraftViewModel's mByteDanceInitObserver. Each first wipes the resource base folder so
 * nothing is found on disk and a download has to happen. The first test expects the Pair (false,
 * true), the served zip path and the unzipped bundles. The second points the
 * "develop_resource_url" preference at a path the server lacks and expects (false, false). It then
 * restores the URL and expects (true, true) after the home's start button fetches again.
 */
package com.jalvetec.video.create

import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.jalvetec.business.http.TestBackend
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.laihuabase.illustrate.effect.base.ByteDanceEffectProxy
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.vm.IllustrateDraftViewModel
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.vm.Injection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The Create tab fetches the effect SDK's resource zip from the server and unzips it. */
@RunWith(RobolectricTestRunner::class)
class EffectResourceTest {

    /**
     * The folder the zip's contents must land in; the zip itself is unzipped here and then
     * removed, as the assertions below check.
     */
    private val resourceDir = File(ByteDanceEffectProxy.baseResourcePath, ByteDanceEffectProxy.resourcePath)

    @Test
    fun theCreateTabDownloadsAndUnzipsTheEffectResources() {
        // Without this, resources left by an earlier test would make checkResExists true and the
        // tab could skip the download.
        File(ByteDanceEffectProxy.baseResourcePath).deleteRecursively()
        val main = CreateTab.openMain()
        // A ViewModelProvider on the same owner and class returns the instance already stored on
        // main, so the test reads the same observer the tab fills.
        val drafts = ViewModelProvider(main, Injection.provideViewModelFactory()).get(IllustrateDraftViewModel::class.java)
        assertTrue("init reported", idle(30000) { drafts.mByteDanceInitObserver.value != null })
        assertEquals(Pair(false, true), drafts.mByteDanceInitObserver.value)

        assertTrue(TestBackend.server.served.contains("/files/appfile/jalvetec_bytedance_resources.zip"))
        assertTrue(ByteDanceEffectProxy.checkResExists())
        assertEquals("resource ModelResource.bundle/readme.txt", File(resourceDir, "ModelResource.bundle/readme.txt").readText())
        assertTrue(File(resourceDir, "ComposeMakeup.bundle/readme.txt").isFile)
        assertFalse("zip removed", File(resourceDir, "jalvetec_bytedance_resources.zip").exists())
        assertTrue(ByteDanceEffectProxy.beautyFeatureList.isNotEmpty())
        assertTrue(ByteDanceEffectProxy.filterList.isNotEmpty())
    }

    @Test
    fun aFailedDownloadLeavesNoMarkerAndTheStartButtonFetchesAgain() {
        File(ByteDanceEffectProxy.baseResourcePath).deleteRecursively()
        val main = CreateTab.openMain {
            // Set inside openMain's block, so the failing URL is in place when the tab starts its
            // fetch.
            SPUtils.putString("develop_resource_url", TestBackend.server.baseUrl + "files/missing")
        }
        val drafts = ViewModelProvider(main, Injection.provideViewModelFactory()).get(IllustrateDraftViewModel::class.java)
        assertTrue("init reported", idle(30000) { drafts.mByteDanceInitObserver.value != null })
        assertEquals(Pair(false, false), drafts.mByteDanceInitObserver.value)
        assertFalse(ByteDanceEffectProxy.checkResExists())

        // The server has it again; the home's start button, finding no resources, says so and fetches them.
        SPUtils.putString("develop_resource_url", TestBackend.server.baseUrl + "files/appfile")
        val rcv = main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rcv)
        // View type 2 bound at position 1 gives the row holding clStartCreative.
        val holder = rcv.adapter!!.createViewHolder(rcv, 2)
        rcv.adapter!!.bindViewHolder(holder, 1)
        // Clears earlier toasts, so the check below sees only what this click shows.
        ShadowToast.reset()
        holder.itemView.findViewById<View>(R.id.clStartCreative).performClick()
        val app = RuntimeEnvironment.getApplication()
        // (The success toast follows too fast on the app's toast limiter to show here; the observer carries it.)
        assertTrue("fetched", idle(30000) { drafts.mByteDanceInitObserver.value == Pair(true, true) })
        assertTrue(ShadowToast.showedToast(app.getString(R.string.creating_illustrate_need_resource)))
        assertEquals(Pair(true, true), drafts.mByteDanceInitObserver.value)
        assertTrue(ByteDanceEffectProxy.checkResExists())
    }
}
