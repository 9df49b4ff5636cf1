/*
 * Builds zip archives in a temporary folder and unpacks them with ZipUtils.unzipFile. It checks
 * which files come back and their contents, and that directory entries become directories. It also
 * checks that an entry whose name reaches outside the target raises IOException and writes nothing
 * there.
 */
package com.jalvetec.laihuabase.illustrate.utils

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ZipUtilsTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The nanoTime name keeps archives from colliding; a null content makes an empty entry, used
     * for directory names ending in a slash.
     */
    private fun makeZip(entries: List<Pair<String, String?>>): File {
        val zip = tmp.newFile("t${System.nanoTime()}.zip")
        ZipOutputStream(FileOutputStream(zip)).use { out ->
            entries.forEach { (name, content) ->
                out.putNextEntry(ZipEntry(name))
                content?.let { out.write(it.toByteArray()) }
                out.closeEntry()
            }
        }
        return zip
    }

    @Test
    fun unzipsFilesAndFolders() {
        val zip = makeZip(listOf("template.json" to "{\"a\":1}", "img/" to null, "img/bg.txt" to "bg"))
        val target = File(tmp.root, "out/template")

        // The target does not exist yet, so unzipFile has to create out/template and the img
        // folder below it.
        val files = ZipUtils.unzipFile(zip.path, target.path)

        // The returned list holds files only; the img/ directory entry is not in it.
        assertEquals(setOf("template.json", "bg.txt"), files.map { it.name }.toSet())
        assertEquals("{\"a\":1}", File(target, "template.json").readText())
        assertEquals("bg", File(target, "img/bg.txt").readText())
        assertTrue(File(target, "img").isDirectory)
    }

    @Test
    fun refusesEntriesLeavingTheTarget() {
        val zip = makeZip(listOf("../evil.txt" to "x"))
        val target = File(tmp.root, "safe")
        try {
            ZipUtils.unzipFile(zip.path, target.path)
            throw AssertionError("expected IOException")
        } catch (e: IOException) {
            // "../evil.txt" would resolve to tmp.root/evil.txt, beside the target, so its absence
            // shows nothing was written before the exception.
            assertFalse(File(tmp.root, "evil.txt").exists())
        }
    }
}
