package com.jalvetec.video.create

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr
import com.jalvetec.video.CreateFragment
import com.jalvetec.video.R
import com.jalvetec.video.creation.adapter.PPTFileAdapter
import com.jalvetec.video.illustrate.IllustrateEditActivity
import com.jalvetec.video.illustrate.widget.PPTSelectDialogFragment
import com.jalvetec.video.mine.works.DeviceMediaStore
import com.jalvetec.video.service.PPTTranslateService
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.start.StartScreens.nextStarted
import com.jalvetec.video.start.StartScreens.showingDialog
import com.jalvetec.video.vip.VipCenterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** A .pptx picked in the app or opened from another app goes up, its slide images come back and, chosen in PPTImgDialog, open in the editor. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class PptSlidesTest {

    private fun pptx(file: File, slides: Int): File {
        ZipOutputStream(file.outputStream()).use { z ->
            for (i in 1..slides) { z.putNextEntry(ZipEntry("ppt/slides/slide$i.xml")); z.write("<p:sld/>".toByteArray()); z.closeEntry() }
        }
        return file
    }

    /** A file on the phone, as its media store lists it (in Download). */
    private fun phoneFile(name: String): File {
        val row = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Files.getContentUri("external"), row)
        return DeviceMediaStore.file(row).also { it.parentFile!!.mkdirs() }
    }

    @Test
    fun aPickedPptxComesBackAsSlideImagesInTheEditorAndABigOneNeedsVip() {
        val main = CreateTab.openMain()
        DeviceMediaStore.install()
        // Over 50 MB needs VIP; this account has none.
        RandomAccessFile(phoneFile("big.pptx"), "rw").use { it.setLength(60L * 1024 * 1024) }
        pptx(phoneFile("课件.pptx"), 3)

        // Create tab -> 开始创作 -> 导入PPT: the sheet lists the phone's decks.
        CreateTab.tapStartCreating(main)
        CreateTab.grantRequestedPermissions(main)
        CreateTab.creativeDialog().findViewById<View>(R.id.vExportPPT).performClick()
        idle()
        val sheet = main.supportFragmentManager.fragments.filterIsInstance<CreateFragment>().single()
            .childFragmentManager.fragments.filterIsInstance<PPTSelectDialogFragment>().single()
        val files = sheet.requireView().findViewById<RecyclerView>(R.id.rcvFileItem)
        assertTrue("decks listed", idle(30000) { files.adapter?.itemCount == 2 })
        // A row's tap shows its translate button.
        fun translate(name: String) {
            val position = (files.adapter as PPTFileAdapter).getData().indexOfFirst { it.file.name == name }
            CreateTab.row(files, position).performClick()
            idle()
            CreateTab.row(files, position).findViewById<View>(R.id.tvTranslate).performClick()
            idle()
        }
        translate("big.pptx")
        assertEquals(VipCenterActivity::class.java.name, nextStarted()!!.component!!.className)
        translate("课件.pptx")
        // Not on Wi-Fi: the app asks before it uploads.
        (showingDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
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
        val next = StartScreens.started(IllustrateEditActivity::class.java)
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
