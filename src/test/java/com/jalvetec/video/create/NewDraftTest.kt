package com.jalvetec.video.create

import android.Manifest
import android.view.View
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr
import com.jalvetec.laihuabase.illustrate.effect.base.ByteDanceEffectProxy
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.IllustrateEditActivity
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.start.StartScreens.nextStarted
import com.jalvetec.video.start.StartScreens.showingDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Job 17: the Create tab's start button, option 1 of the creative dialog, opens an empty draft in IllustrateEditActivity. */
@RunWith(RobolectricTestRunner::class)
class NewDraftTest {

    @Test
    fun startCreatingOption1OpensTheEditorOnTheDefaultDraft() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = CreateTab.openMain()
        // The effect resources are in place (job 16 fetches them).
        File(ByteDanceEffectProxy.resourceHashFile).apply { parentFile!!.mkdirs(); createNewFile() }
        // The home list's create row (type 2), bound on its own: the case rows' layout isn't complete yet.
        val rcv = main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rcv)
        val adapter = rcv.adapter!!
        val holder = adapter.createViewHolder(rcv, 2)
        adapter.bindViewHolder(holder, 1)
        holder.itemView.findViewById<View>(R.id.clStartCreative).performClick()
        idle()
        val dialog = showingDialog()
        assertNotNull("creative dialog", dialog)
        dialog!!.findViewById<View>(R.id.ivCreative).performClick()
        var next: android.content.Intent? = null
        assertTrue("editor started", idle(5000) { nextStarted()?.also { next = it } != null })
        assertEquals(IllustrateEditActivity::class.java.name, next!!.component!!.className)
        assertEquals(1, next!!.getIntExtra(IllustrateEditActivity.KEY_INTO_TYPE, 0))

        // The editor itself draws through GL (IllustrateLayout's GLThread), which Robolectric can't host;
        // the empty draft it opens on is the default one.
        assertEquals("", IllustrateModelMgr.getDraftId())
        assertEquals("123456789", IllustrateModelMgr.getTemplateId())
    }
}
