package com.jalvetec.video.create

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.http.TestBackend
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.illustrate.IllustrateMgr
import com.jalvetec.laihuabase.model.ImageSprite
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.IllustratePreviewActivity
import com.jalvetec.video.illustrate.widget.AnimDraftExportDialogFragment
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.start.StartScreens.showingDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** A cloud animation draft is listed from the Create tab, downloaded and presented. */
@RunWith(RobolectricTestRunner::class)
class AnimDraftTest {

    @Test
    fun anAppAnimationDraftIsListedDownloadedAndOpensThePresentation() {
        val main = CreateTab.openMain()
        // The animation app's cloud drafts of this account: only the app's (platform 2) horizontal ones are listed.
        val image = CreateTab.saveAnimDraft("网页动画", platform = 1)
        CreateTab.saveAnimDraft("竖版动画", direction = 2, optimized = "Vertical")
        CreateTab.saveAnimDraft("横版动画")
        val (sheet, row) = CreateTab.openAnimDraftSheet(main, 1)
        assertEquals("横版动画", row.findViewById<TextView>(R.id.tvTitle).text.toString())

        // A tap downloads the draft and its image and opens the presentation on it.
        row.performClick()
        val next = StartScreens.started(IllustratePreviewActivity::class.java)
        assertEquals(IllustratePreviewActivity.ANIMATION_DRAFT_TYPE, next.getIntExtra("KEY_INTO_TYPE", 0))
        val model = IllustrateMgr.getTemplateModel()!!
        val sprite = model.scenes.single().sprites.single() as ImageSprite
        assertEquals(image, sprite.url)
        assertTrue("image downloaded", File(CacheMgr.getFileLocalFilePath(image)).isFile)
        assertTrue(sheet.isRemoving || !sheet.isAdded)

        // The presentation starts (no GL output under Robolectric) with the animation draft's player shown.
        val preview = StartScreens.start(next)
        assertTrue(!preview.isFinishing)
        assertEquals(View.VISIBLE, preview.findViewById<View>(R.id.pvAnimDraft).visibility)
    }
}
