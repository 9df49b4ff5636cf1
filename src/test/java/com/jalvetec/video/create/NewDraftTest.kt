package com.jalvetec.video.create

import android.Manifest
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.IllustrateEditActivity
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.start.StartScreens.showingDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * On a first run (no camera or microphone permission yet) the Create tab's start button asks the system
 * for them; granted, the creative dialog's option 1 opens the editor on the default draft with the template panel.
 */
@RunWith(RobolectricTestRunner::class)
class NewDraftTest {

    @Test
    fun startCreatingAsksForPermissionsThenOption1OpensTheEditorOnANewDraft() {
        val main = CreateTab.openMain()
        CreateTab.tapStartCreating(main)
        assertFalse("no dialog before the answer", showingDialog() is com.jalvetec.video.illustrate.widget.IllustrateCreativeDialog)
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), CreateTab.grantRequestedPermissions(main))
        CreateTab.creativeDialog().findViewById<View>(R.id.ivCreative).performClick()
        val intent = StartScreens.started(IllustrateEditActivity::class.java)
        assertEquals(IllustrateEditActivity.INTO_TYPE_EMPTY, intent.getIntExtra(IllustrateEditActivity.KEY_INTO_TYPE, 0))

        val editor = StartScreens.start(intent)
        CreateTab.surface(editor, true)
        assertEquals("", IllustrateModelMgr.getDraftId())
        assertEquals("123456789", IllustrateModelMgr.getTemplateId())
        // The template panel is up, listing the server's templates; saving waits until one is chosen.
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.frameLayout).visibility)
        assertEquals(View.GONE, editor.findViewById<View>(R.id.tvSaveDraft).visibility)
        val templates = editor.findViewById<RecyclerView>(R.id.rcv)
        assertTrue("templates listed", idle(30000) { templates.adapter?.itemCount == 3 })
    }
}
