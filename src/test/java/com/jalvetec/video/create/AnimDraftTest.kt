package com.jalvetec.video.create

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.http.TestBackend
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.illustrate.IllustrateMgr
import com.jalvetec.laihuabase.illustrate.effect.base.ByteDanceEffectProxy
import com.jalvetec.laihuabase.model.ImageSprite
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.IllustratePreviewActivity
import com.jalvetec.video.illustrate.widget.AnimDraftExportDialogFragment
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.start.StartScreens.nextStarted
import com.jalvetec.video.start.StartScreens.showingDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Job 22: a cloud animation draft is listed from the Create tab, downloaded and presented. */
@RunWith(RobolectricTestRunner::class)
class AnimDraftTest {

    /** A one-scene animation draft (as the animation app saves it) showing the server image [image]. */
    private fun animation(optimized: String, image: String) = """{"title":"动画","optimized":"$optimized",
        "resolution":{"width":1280,"height":720},"scenes":[{"index":0,"id":"s1","duration":3,"sprites":[
        {"type":"Image","url":"$image","fileType":1,"zIndex":1,"outward":{"x":100,"y":100,"width":320,"height":180},
         "stayEffect":{"type":"none","duration":3}}]}]}"""

    @Test
    fun anAppAnimationDraftIsListedDownloadedAndOpensThePresentation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = CreateTab.openMain()
        File(ByteDanceEffectProxy.resourceHashFile).apply { parentFile!!.mkdirs(); createNewFile() }
        // The animation app's cloud drafts of this account: platform 2 (app) or 1 (web); direction 2 is vertical.
        val image = TestBackend.server.baseUrl + "files/res/finder/801.png"
        val drafts = RetrofitMgr.commonRetrofit.create(JalveTecApi.DraftApi::class.java)
        fun save(title: String, platform: Int, direction: Int, optimized: String) = drafts.loadUploadDraft(hashMapOf(
            "title" to title, "data" to animation(optimized, image), "platform" to platform, "direction" to direction,
            "time" to 3, "style" to 0)).blockingGet()
        save("网页动画", 1, 0, "Horizontal")
        save("竖版动画", 2, 2, "Vertical")
        save("横版动画", 2, 0, "Horizontal")

        // Create tab: start -> creative dialog -> import an animation draft.
        val rcv = main.findViewById<RecyclerView>(R.id.rcv)
        val holder = rcv.adapter!!.createViewHolder(rcv, 2)
        rcv.adapter!!.bindViewHolder(holder, 1)
        holder.itemView.findViewById<View>(R.id.clStartCreative).performClick()
        idle()
        showingDialog()!!.findViewById<View>(R.id.vExportAnimDraft).performClick()
        idle()
        val create = main.supportFragmentManager.findFragmentByTag("CreateFragment") as Fragment
        val sheet = create.childFragmentManager.fragments.filterIsInstance<AnimDraftExportDialogFragment>().single()
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.rcv)
        assertTrue("listed", idle(5000) { list.adapter?.itemCount == 1 })
        val row = list.adapter!!.createViewHolder(list, 0)
        list.adapter!!.bindViewHolder(row, 0)
        assertEquals("横版动画", row.itemView.findViewById<TextView>(R.id.tvTitle).text.toString())

        // A tap downloads the draft and its image and opens the presentation on it.
        row.itemView.performClick()
        var next: Intent? = null
        assertTrue("presentation started", idle(10000) { nextStarted()?.also { next = it } != null })
        assertEquals(IllustratePreviewActivity::class.java.name, next!!.component!!.className)
        assertEquals(IllustratePreviewActivity.ANIMATION_DRAFT_TYPE, next!!.getIntExtra("KEY_INTO_TYPE", 0))
        val model = IllustrateMgr.getTemplateModel()!!
        val sprite = model.scenes.single().sprites.single() as ImageSprite
        assertEquals(image, sprite.url)
        assertTrue("image downloaded", File(CacheMgr.getFileLocalFilePath(image)).isFile)
        assertTrue(sheet.isRemoving || !sheet.isAdded)

        // The presentation starts (no GL output under Robolectric) with the animation draft's player shown.
        val preview = StartScreens.start(next!!)
        assertTrue(!preview.isFinishing)
        assertEquals(View.VISIBLE, preview.findViewById<View>(R.id.pvAnimDraft).visibility)
    }
}
