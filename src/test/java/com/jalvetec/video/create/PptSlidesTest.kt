package com.jalvetec.video.create

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr
import com.jalvetec.laihuabase.model.FileItem
import com.jalvetec.video.R
import com.jalvetec.video.creation.adapter.PPTFileAdapter
import com.jalvetec.video.illustrate.IllustrateEditActivity
import com.jalvetec.video.illustrate.widget.PPTSelectDialogFragment
import com.jalvetec.video.service.PPTTranslateService
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.start.StartScreens.nextStarted
import com.jalvetec.video.start.StartScreens.showingDialog
import com.jalvetec.video.vip.VipCenterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Job 21: a .pptx picked in the app or opened from another app goes up, its slide images come back and, chosen in PPTImgDialog, open in the editor. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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
        slidesIntoEditor()
    }

    /** Another app's share of a file, as a file manager's provider serves it: its name and its bytes. */
    class OtherAppFiles : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = PPTX
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** Runs first (StorageConstants makes its folders once per JVM): a fresh install has no folder of its own yet. */
    @Test
    fun aFreshInstallOpensAPptxFromAnotherAppAsSlidesForTheEditor() {
        val app = RuntimeEnvironment.getApplication()
        assertFalse(File(Environment.getExternalStorageDirectory(), "Android/data/${app.packageName}").exists())
        CreateTab.signedInHost() // signed in before; the app is not running
        pptx(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "lesson.pptx"), 3)
        Robolectric.setupContentProvider(OtherAppFiles::class.java, "com.example.files")
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://com.example.files/lesson.pptx"), PPTX)
        val target = app.packageManager.resolveActivity(view, 0)!!.activityInfo
        StartScreens.start(view.setClassName(target.packageName, target.name))
        // Not on Wi-Fi: the app asks before it uploads (under the update dialog, if that came first).
        val question = app.getString(R.string.suggest_start_translate_in_wifi)
        var ask: AlertDialog? = null
        assertTrue("upload question", idle(30000) { ShadowDialog.getShownDialogs().firstOrNull { it.isShowing && it is AlertDialog && shadowOf(it).message?.toString() == question }.also { ask = it as AlertDialog? } != null })
        ask!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        slidesIntoEditor()
    }

    /** Runs the PPTTranslateService the app started; its slides come back in PPTImgDialog, whose picked slides open the editor. */
    private fun slidesIntoEditor() {
        val serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(PPTTranslateService::class.java.name, serviceIntent.component!!.className)
        Robolectric.buildService(PPTTranslateService::class.java, serviceIntent).create().startCommand(0, 1)

        // The slide images come back through RxBus into MainActivity's PPTImgDialog.
        assertTrue("slides dialog", idle(30000) { showingDialog()?.findViewById<View>(R.id.tvAllSelect) != null })
        val dialog = showingDialog()!!
        val confirm = dialog.findViewById<TextView>(R.id.tvConfirm)
        assertFalse("导入 with no slide picked", confirm.isEnabled)
        dialog.findViewById<View>(R.id.tvAllSelect).performClick()
        idle()
        assertTrue(confirm.isEnabled)
        assertEquals("导入已经选择(3/3)", confirm.text.toString())
        confirm.performClick()
        val next = CreateTab.started(IllustrateEditActivity::class.java)
        assertEquals(3, next.getIntExtra(IllustrateEditActivity.KEY_INTO_TYPE, 0))
        // In the editor, with a template chosen, each slide is a scene showing its image.
        val editor = StartScreens.start(next)
        CreateTab.surface(editor, true)
        CreateTab.useTemplate(editor, "501")
        assertEquals(3, IllustrateModelMgr.getSceneCount())
        assertTrue(IllustrateModelMgr.getScenes().all { scene -> scene.elements.any { it.type == "image" } })
    }

    private companion object {
        const val PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation"
    }
}
