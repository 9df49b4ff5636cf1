package com.jalvetec.video.create

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import com.jalvetec.laihuabase.model.FileItem
import com.jalvetec.video.R
import com.jalvetec.video.creation.adapter.PPTFileAdapter
import com.jalvetec.video.illustrate.IllustrateEditActivity
import com.jalvetec.video.illustrate.widget.PPTSelectDialogFragment
import com.jalvetec.video.service.PPTTranslateService
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.start.StartScreens.nextStarted
import com.jalvetec.video.start.StartScreens.showingDialog
import com.jalvetec.video.vip.VipCenterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Job 21: a picked .pptx goes up, its slide images come back and, chosen in PPTImgDialog, open in the editor. */
@RunWith(RobolectricTestRunner::class)
class PptSlidesTest {

    private fun pptx(file: File, slides: Int): File {
        ZipOutputStream(file.outputStream()).use { z ->
            for (i in 1..slides) { z.putNextEntry(ZipEntry("ppt/slides/slide$i.xml")); z.write("<p:sld/>".toByteArray()); z.closeEntry() }
        }
        return file
    }

    /** Taps the translate button of a one-file PPTFileAdapter; returns the path it hands on, or null. */
    private fun tapTranslate(context: android.content.Context, file: File): String? {
        var picked: String? = null
        val adapter = PPTFileAdapter(context) { path, _ -> picked = path }
        adapter.addData(listOf(FileItem(file, false, isSelected = true)))
        val holder = adapter.onCreateViewHolder(FrameLayout(context), 0)
        adapter.onBindViewHolder(holder, 0)
        holder.tvTranslate.performClick()
        return picked
    }

    @Test
    fun aPickedPptxComesBackAsSlideImagesInTheEditorAndABigOneNeedsVip() {
        val main = CreateTab.openMain()
        val app = RuntimeEnvironment.getApplication()
        // Size gate: over 50 MB needs VIP; this account has none.
        val big = File(app.cacheDir, "big.pptx").also { RandomAccessFile(it, "rw").use { f -> f.setLength(60L * 1024 * 1024) } }
        assertNull(tapTranslate(main, big))
        assertEquals(VipCenterActivity::class.java.name, nextStarted()!!.component!!.className)
        big.delete()

        val path = tapTranslate(main, pptx(File(app.cacheDir, "课件.pptx"), 3))!!
        val sheet = PPTSelectDialogFragment()
        sheet.show(main.supportFragmentManager, "ppt")
        idle()
        sheet.startTranslate(path, 0.01f)
        idle()
        val serviceIntent = shadowOf(app).nextStartedService
        assertEquals(PPTTranslateService::class.java.name, serviceIntent.component!!.className)
        Robolectric.buildService(PPTTranslateService::class.java, serviceIntent).create().startCommand(0, 1)

        // The slide images come back through RxBus into MainActivity's PPTImgDialog.
        assertTrue("slides dialog", idle(10000) { showingDialog()?.findViewById<View>(R.id.tvAllSelect) != null })
        val dialog = showingDialog()!!
        dialog.findViewById<View>(R.id.tvAllSelect).performClick()
        idle()
        assertEquals("导入已经选择(3/3)", dialog.findViewById<android.widget.TextView>(R.id.tvConfirm).text.toString())
        dialog.findViewById<View>(R.id.tvConfirm).performClick()
        var next: Intent? = null
        assertTrue("editor", idle(8000) { nextStarted()?.takeIf { it.component?.className == IllustrateEditActivity::class.java.name }?.also { next = it } != null })
        assertEquals(3, next!!.getIntExtra(IllustrateEditActivity.KEY_INTO_TYPE, 0))
    }
}
