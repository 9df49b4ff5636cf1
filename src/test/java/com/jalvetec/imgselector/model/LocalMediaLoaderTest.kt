/*
 * Checks that LocalMediaLoader asks MediaStore for videos and groups what it gets into folders.
 * The provider registered under MediaStore.AUTHORITY returns the rows from its companion for any
 * query. It also records the selection, arguments and sort order, so the test can inspect both
 * what was asked and what the loader kept. The loader is expected to drop videos outside the
 * duration range, put a folder of all kept videos first, and then add one folder per bucket.
 */
package com.jalvetec.imgselector.model

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LocalMediaLoaderTest {

    /** A MediaStore stand-in answering every query with the same rows and recording the query. */
    class FakeMediaProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            // Recorded in the companion, so the test can read them without holding a reference to
            // the provider instance.
            lastSelection = selection
            lastArgs = args?.toList()
            lastSort = sort
            return MatrixCursor(projection).apply {
                // Each row is projected onto the columns the loader asked for; a column the row
                // lacks comes out null, and a null projection would throw here.
                for (row in rows) addRow(projection!!.map { row[it] }.toTypedArray())
            }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * Shared by every provider instance and test; it must be set before loadAllMedia runs.
             */
            var rows: List<Map<String, Any?>> = emptyList()
            var lastSelection: String? = null
            var lastArgs: List<String>? = null
            var lastSort: String? = null
        }
    }

    /**
     * Builds a MediaStore row for an mp4; the bucket name is the parent folder name, for example
     * "Camera" for /sdcard/DCIM/Camera/a.mp4.
     */
    private fun video(id: Long, path: String, durationMs: Long) = mapOf<String, Any?>(
        MediaStore.MediaColumns._ID to id,
        MediaStore.MediaColumns.DATA to path,
        MediaStore.MediaColumns.MIME_TYPE to "video/mp4",
        MediaStore.MediaColumns.DURATION to durationMs,
        MediaStore.MediaColumns.WIDTH to 1920,
        MediaStore.MediaColumns.HEIGHT to 1080,
        MediaStore.MediaColumns.SIZE to 1000L,
        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME to path.substringBeforeLast('/').substringAfterLast('/')
    )

    @Test
    fun videosAreGroupedByFolderAfterTheAllFolder() {
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        FakeMediaProvider.rows = listOf(
            video(1, "/sdcard/DCIM/Camera/a.mp4", 5_000),
            video(2, "/sdcard/Movies/b.mp4", 2_000),
            video(3, "/sdcard/DCIM/Camera/c.mp4", 120_000),
            video(4, "/sdcard/DCIM/Camera/d.mp4", 500)
        )
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // videos of 1 to 60 seconds
        val loader = LocalMediaLoader(resolver, 2, false, 60, 1)
        loader.loadAllMedia()
        val folders = loader.imageFolders

        // The media type must be filtered through a bound argument, checked on the next line.
        assertTrue(FakeMediaProvider.lastSelection!!.contains("${MediaStore.Files.FileColumns.MEDIA_TYPE}=?"))
        assertEquals(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(), FakeMediaProvider.lastArgs!![0])
        assertTrue(FakeMediaProvider.lastSort!!.endsWith("DESC"))
        // c, at 120 s, and d, at 0.5 s, fall outside 1 to 60 s, which leaves a and b in the order
        // the provider returned them.
        assertEquals(listOf("/sdcard/DCIM/Camera/a.mp4", "/sdcard/Movies/b.mp4"), folders[0].images.map { it.path })
        // The all-videos folder plus Camera and Movies make three.
        assertEquals(3, folders.size)
        assertEquals("Camera", folders[1].name)
        assertEquals(5_000L, folders[0].images[0].duration)
        // availablePath falls back to the DATA path when nothing else is set on the row.
        assertEquals("/sdcard/DCIM/Camera/a.mp4", folders[0].images[0].availablePath)
    }
}
