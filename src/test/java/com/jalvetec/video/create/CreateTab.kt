package com.jalvetec.video.create

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.widget.AnimDraftExportDialogFragment
import androidx.fragment.app.FragmentActivity
import com.jalvetec.business.http.TestBackend
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.video.MainActivity
import com.jalvetec.video.start.StartScreens
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment

/** What the Create-tab tests share: the server, an optional signed-in account and MainActivity on its Create tab. */
object CreateTab {

    /**
     * Starts the server replacement and signs a new account in without opening MainActivity (whose case list
     * can't lay out yet), and returns a plain activity to host view models.
     */
    fun signedInHost(): FragmentActivity {
        com.jalvetec.laihuabase.illustrate.IllustrateModelMgr.release()
        TestBackend.start()
        TestBackend.newAccount()
        val me = com.jalvetec.laihuabase.http.RetrofitMgr.commonRetrofit
            .create(com.jalvetec.business.http.JalveTecApi.AccountApi::class.java).requestRefreshSession().blockingGet().data!!
        AccountUtils.saveUserId(me.id)
        assertTrue(AccountUtils.hasLogined())
        return org.robolectric.Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    /** Starts the server replacement, signs a new account in when [login], runs [prepare] and opens MainActivity. */
    fun openMain(login: Boolean = true, prepare: () -> Unit = {}): FragmentActivity {
        // The editor's onDestroy releases the presentation model; tests sharing a JVM start from that state.
        com.jalvetec.laihuabase.illustrate.IllustrateModelMgr.release()
        TestBackend.start()
        StartScreens.startSeen()
        if (login) {
            AccountUtils.clearAccountInfo()
            TestBackend.newAccount()
            AccountUtils.saveUserId(0L)
        }
        prepare()
        val main = StartScreens.start(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)) as FragmentActivity
        if (login) assertTrue("session refreshed", StartScreens.idle(5000) { AccountUtils.getUserId() != 0L })
        return main
    }

    /**
     * Taps the first wonderful case of the Create tab's list (the home row of type 3, bound by the tab's adapter)
     * and returns the intent the app started (ComVideoPlayActivity with the case).
     */
    fun tapFirstCase(main: FragmentActivity): Intent {
        val create = main.supportFragmentManager.findFragmentByTag("CreateFragment")!!
        val cases = androidx.lifecycle.ViewModelProvider(create, com.jalvetec.video.vm.Injection.provideViewModelFactory())
            .get(com.jalvetec.video.find.vm.FindViewModel::class.java).mFindListObserver
        assertTrue("cases listed", StartScreens.idle(5000) { cases.value?.isNotEmpty() == true })
        val rcv = main.findViewById<androidx.recyclerview.widget.RecyclerView>(com.jalvetec.video.R.id.rcv)
        val adapter = rcv.adapter!!
        val holder = adapter.createViewHolder(rcv, 3)
        adapter.bindViewHolder(holder, 2)
        val row = holder.itemView
        row.measure(android.view.View.MeasureSpec.makeMeasureSpec(rcv.width.coerceAtLeast(720), android.view.View.MeasureSpec.EXACTLY),
            android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED))
        row.layout(0, 0, row.measuredWidth, row.measuredHeight)
        val grid = row.findViewById<androidx.recyclerview.widget.RecyclerView>(com.jalvetec.video.R.id.rcvCase)
        assertTrue("case grid laid out", grid.childCount > 0)
        com.jalvetec.video.account.AccountScreens.drain()
        grid.getChildAt(0).performClick()
        return StartScreens.nextStarted() ?: throw AssertionError("no screen started from the case")
    }

    /** A one-scene animation draft (as the animation app saves it) showing the server image [image]. */
    private fun animation(optimized: String, image: String) = """{"title":"动画","optimized":"$optimized",
        "resolution":{"width":1280,"height":720},"scenes":[{"index":0,"id":"s1","duration":3,"sprites":[
        {"type":"Image","url":"$image","fileType":1,"zIndex":1,"outward":{"x":100,"y":100,"width":320,"height":180},
         "stayEffect":{"type":"none","duration":3}}]}]}"""

    /**
     * Saves a one-image cloud animation draft of the signed-in account as the animation app does (platform 2 is the
     * app, 1 the web; direction 2 is vertical) and returns its image's URL.
     */
    fun saveAnimDraft(title: String, platform: Int = 2, direction: Int = 0, optimized: String = "Horizontal"): String {
        val image = TestBackend.server.baseUrl + "files/res/finder/801.png"
        com.jalvetec.laihuabase.http.RetrofitMgr.commonRetrofit.create(com.jalvetec.business.http.JalveTecApi.DraftApi::class.java)
            .loadUploadDraft(hashMapOf("title" to title, "data" to animation(optimized, image), "platform" to platform,
                "direction" to direction, "time" to 3, "style" to 0)).blockingGet()
        return image
    }

    /** Create tab: start -> creative dialog -> import: the import sheet and its list, once it holds [count] drafts. */
    fun openAnimDraftSheet(main: FragmentActivity, count: Int): Pair<AnimDraftExportDialogFragment, RecyclerView> {
        val rcv = main.findViewById<RecyclerView>(R.id.rcv)
        val holder = rcv.adapter!!.createViewHolder(rcv, 2)
        rcv.adapter!!.bindViewHolder(holder, 1)
        holder.itemView.findViewById<View>(R.id.clStartCreative).performClick()
        StartScreens.idle()
        StartScreens.showingDialog()!!.findViewById<View>(R.id.vExportAnimDraft).performClick()
        StartScreens.idle()
        val create = main.supportFragmentManager.findFragmentByTag("CreateFragment")!!
        val sheet = create.childFragmentManager.fragments.filterIsInstance<AnimDraftExportDialogFragment>().single()
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.rcv)
        assertTrue("listed", StartScreens.idle(10000) { list.adapter?.itemCount == count })
        return sheet to list
    }
}
