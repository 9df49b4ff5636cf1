/*
 * Checks the drafts screen opened from the Mine tab, whose list fragment shows cloud and local
 * drafts in one adapter. The first test seeds one cloud draft through the API and one local draft
 * through IllustrateDraftBusiness. It then uploads, renames, copies and deletes, each time waiting
 * until the backend list from cloud() and the adapter count agree. The second test switches to the
 * web filter with no drafts and inspects the visible texts and images of the empty state. Both
 * reach the screen's ViewModel through ViewModelProvider on the parent fragment with the app's
 * factory.
 */
package com.jalvetec.video.mine.works

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.http.TestBackend
import com.jalvetec.business.illusrate.IllustrateDraftBusiness
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.illustrate.IllustrateDraftModel
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.ui.IllustrateDraftListFragment
import com.jalvetec.video.illustrate.ui.MineDraftActivity
import com.jalvetec.video.illustrate.vm.IllustrateDraftViewModel
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.vm.Injection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MineDraftActivity (from the Mine tab) lists cloud and local drafts together; upload, rename, copy, delete. */
@RunWith(RobolectricTestRunner::class)
class IllustrateDraftsTest {

    private val api by lazy { RetrofitMgr.commonRetrofit.create(JalveTecApi.IllustrateApi::class.java) }
    /**
     * Fetches the first page, up to 30, of cloud drafts for platforms 13 and 12 by blocking;
     * data!! throws if the body carries none.
     */
    private fun cloud() = api.loadIllustrateDraftList(hashMapOf("platform" to "13,12", "pIndex" to 1, "sOfPage" to 30)).blockingGet().data!!

    @Test
    fun draftsScreenMergesCloudAndLocalAndManagesThem() {
        loginAsUser()
        api.loadUploadIllustrateDraft(hashMapOf("title" to "云端稿", "data" to "{\"assets\":[],\"bodys\":[],\"visuals\":[]}", "time" to 200)).blockingGet()
        val model = IllustrateDraftModel(arrayListOf(), arrayListOf(), arrayListOf(), "", "", "app")
        // Empty lists and strings give a minimal local draft; await waits for its result on the
        // main looper.
        val local = IllustrateDraftBusiness().requestSaveIllustrateDraft(null, model, null).await().data

        val activity = fromMineTab(R.id.ivMineDraft, MineDraftActivity::class.java)
        val parent = activity.supportFragmentManager.fragments.single()
        val list = parent.childFragmentManager.fragments.filterIsInstance<IllustrateDraftListFragment>().single()
        // Two rows are expected: the cloud draft and the local one.
        waitUntil { list.mAdapter.itemCount == 2 }
        val rows = list.mAdapter.getData()
        assertEquals(setOf("云端稿", local.title), rows.map { it.title }.toSet())
        assertEquals(IllustrateDraftBusiness.FROM_APP_LOCAL_SOOM, rows.single { it.id == local.id }.from)

        list.uploadDraft(local.id)
        // Uploading adds a cloud copy while the local row stays, so the backend holds 2 drafts and
        // the adapter 3 rows.
        waitUntil { cloud().size == 2 && list.mAdapter.itemCount == 3 }
        assertTrue(cloud().any { it.title == local.title })

        val cloudId = cloud().single { it.title == "云端稿" }.id
        val pos = list.mAdapter.getData().indexOfFirst { it.id == cloudId }
        // 13 is passed with cloud drafts and 0 with the local one; pos lets the list update that
        // row in place.
        list.modifyTitle(cloudId, 13, "改名", pos)
        waitUntil { list.mAdapter.getData()[pos].title == "改名" }
        assertTrue(cloud().any { it.title == "改名" })

        list.copyDraft(cloudId, 13)
        // The copy adds a third cloud draft and a fourth row.
        waitUntil { cloud().size == 3 && list.mAdapter.itemCount == 4 }

        // ViewModelProvider keyed on the parent fragment returns the instance stored for that
        // owner, so deletions issued here show up in the list being watched.
        val vm = ViewModelProvider(parent, Injection.provideViewModelFactory()).get(IllustrateDraftViewModel::class.java)
        vm.requestDeleteIllustrateDraft(cloudId, 13, list.mAdapter.getData().indexOfFirst { it.id == cloudId })
        waitUntil { list.mAdapter.itemCount == 3 }
        vm.requestDeleteIllustrateDraft(local.id, 0, list.mAdapter.getData().indexOfFirst { it.id == local.id })
        waitUntil { list.mAdapter.itemCount == 2 }
        // What is left is the uploaded copy and the copy of the renamed draft, so the backend
        // still holds 2.
        assertEquals(2, cloud().size)
        assertTrue(list.mAdapter.getData().none { it.id == cloudId || it.id == local.id })
    }

    @Test
    fun webDraftsTabWithNoDraftsShowsWebEmptyState() {
        loginAsUser()
        val activity = fromMineTab(R.id.ivMineDraft, MineDraftActivity::class.java)
        val parent = activity.supportFragmentManager.fragments.single()
        val list = parent.childFragmentManager.fragments.filterIsInstance<IllustrateDraftListFragment>().single()
        val vm = ViewModelProvider(parent, Injection.provideViewModelFactory()).get(IllustrateDraftViewModel::class.java)
        // The first value is the all-drafts list, and its reference is kept so the switch can be
        // detected.
        waitUntil { vm.mIllustrateDraftListObserver.value != null }
        val allTab = vm.mIllustrateDraftListObserver.value

        activity.findViewById<View>(R.id.tvFromWeb).performClick()
        // Compared by identity, so any newly posted list counts, even one equal to the old.
        waitUntil { vm.mIllustrateDraftListObserver.value !== allTab }
        val texts = StartScreens.texts(list.requireView())
        assertTrue(texts.toString(), activity.getString(R.string.no_data) in texts)
        assertTrue(texts.toString(), activity.getString(R.string.click_know_web_draft) in texts)
        assertFalse(texts.toString(), activity.getString(R.string.no_data_go_creative) in texts)
        // Collects shown ImageViews depth-first, and a hidden view hides its whole subtree.
        fun images(v: View): List<ImageView> = if (!v.isShown) emptyList() else if (v is ImageView) listOf(v)
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { images(g.getChildAt(it)) } } ?: emptyList()
        // Exactly one image may be visible, and it must be created from ic_draft_web_no_data.
        assertEquals(listOf(R.drawable.ic_draft_web_no_data), images(list.requireView()).map { shadowOf(it.drawable).createdFromResId })
    }
}
