package com.jalvetec.video.create

import android.view.View
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.widget.banner.RollPagerView
import com.jalvetec.video.CreateFragment
import com.jalvetec.video.R
import com.jalvetec.video.find.vm.FindViewModel
import com.jalvetec.video.illustrate.vm.IllustrateDraftViewModel
import com.jalvetec.video.play.FullScreenPlayActivity
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.vm.CommonViewModel
import com.jalvetec.video.vm.Injection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Create tab's intro video (shown while there are no drafts) plays from the server; the tab lists the
 * banners, the wonderful cases and the latest drafts from the server.
 */
@RunWith(RobolectricTestRunner::class)
class CreateHomeTest {

    @Test
    fun createTabPlaysTheIntroAndShowsBannersCasesAndTheLatestThreeDrafts() {
        val server = com.jalvetec.business.http.TestBackend.start()
        val illustrate = RetrofitMgr.commonRetrofit.create(JalveTecApi.IllustrateApi::class.java)
        val main = CreateTab.openMain()
        assertTrue("intro shown", idle(30000) { main.findViewById<View>(R.id.ivFunctionIntroduce)?.isShown == true })
        main.findViewById<View>(R.id.ivFunctionIntroduce).performClick()
        val intro = StartScreens.started(FullScreenPlayActivity::class.java)
        val url = intro.getStringExtra("video_url")!!
        assertEquals(server.baseUrl + "files/localapp/soomdemo.mp4", url)
        assertEquals(server.baseUrl + "files/localapp/soomdemo.png", intro.getStringExtra("video_thumb"))
        WatchCase.know(url, 2_000, 256, 144)
        WatchCase.playing(StartScreens.start(intro), 2_000)
        repeat(4) { illustrate.loadUploadIllustrateDraft(hashMapOf("title" to "稿$it", "data" to "{\"bodys\":[]}", "time" to 10)).blockingGet() }

        val create = main.supportFragmentManager.findFragmentByTag("CreateFragment") as CreateFragment
        val banners = ViewModelProvider(create, Injection.provideViewModelFactory()).get(CommonViewModel::class.java).mBannerListObserver
        val cases = ViewModelProvider(create, Injection.provideViewModelFactory()).get(FindViewModel::class.java).mFindListObserver
        val drafts = ViewModelProvider(main, Injection.provideViewModelFactory()).get(IllustrateDraftViewModel::class.java)
        assertTrue("banners", idle(30000) { banners.value?.isNotEmpty() == true })
        assertEquals(2, banners.value!!.size)
        // Turned a page forward, then back: with two banners the pages either side show the same one, and the
        // page in view still shows its banner.
        val pager = create.requireView().findViewById<RollPagerView>(R.id.banner).viewPager
        assertTrue("banner pages", idle(30000) { pager.childCount > 0 && pager.width > 0 })
        for (step in listOf(1, -1)) {
            pager.setCurrentItem(pager.currentItem + step, true)
            assertTrue("page ${pager.currentItem} shown", idle(30000) {
                (0 until pager.childCount).map { pager.getChildAt(it) }.any { it.left == pager.scrollX && it.isShown && (it as ImageView).drawable != null } })
        }
        assertTrue("cases", idle(30000) { cases.value?.isNotEmpty() == true })
        assertEquals("801", cases.value!![0].id)

        // Back on the tab (onResume) the draft list is asked again; the home keeps the first three.
        val old = drafts.mIllustrateDraftListObserver.value
        create.onResume()
        assertTrue("drafts", idle(30000) { drafts.mIllustrateDraftListObserver.value.let { it != null && it !== old } })
        assertEquals(3, drafts.mIllustrateDraftListObserver.value!!.size)
    }
}
