/*
 * Queries MediaStore's external files table once per loadAllMedia call, filters rows by media
 * type, GIF setting, non-zero size and video length, and turns each row into a LocalMedia. The
 * kept items, newest first, are grouped by parent directory; the result is both returned and
 * stored in imageFolders, which stays empty until the first load. The cursor helpers read columns
 * by name and fall back to null or 0, so sparse rows still build an item.
 */
package com.jalvetec.imgselector.model

import android.content.ContentResolver
import android.database.Cursor
import android.provider.MediaStore
import com.jalvetec.imgselector.config.PictureMimeType
import com.jalvetec.imgselector.entity.LocalMedia
import com.jalvetec.imgselector.entity.LocalMediaFolder
import java.io.File

/**
 * Reads the device's pictures and / or videos from MediaStore, newest first, and groups them by
 * folder. [type] is a PictureMimeType kind; [isGif] keeps GIFs among pictures; videos shorter than
 * [videoMinS] or longer than [videoMaxS] seconds are left out (0 = no limit).
 */
class LocalMediaLoader(
    private val contentResolver: ContentResolver,
    private val type: Int,
    private val isGif: Boolean,
    private val videoMaxS: Long,
    private val videoMinS: Long
) {
    /**
     * Lets callers pass Int limits; they are widened to Long unchanged.
     */
    constructor(contentResolver: ContentResolver, type: Int, isGif: Boolean, videoMaxS: Int, videoMinS: Int) :
        this(contentResolver, type, isGif, videoMaxS.toLong(), videoMinS.toLong())

    /** Folders after [loadAllMedia]: the first holds every item, then one per folder, biggest first. */
    var imageFolders: List<LocalMediaFolder> = emptyList()
        private set

    /**
     * Runs the query on the calling thread and replaces imageFolders on every call; a null cursor
     * yields an empty list.
     */
    fun loadAllMedia(): List<LocalMediaFolder> {
        val selection = StringBuilder()
        val args = ArrayList<String>()
        when (type) {
            PictureMimeType.TYPE_IMAGE -> {
                selection.append("${MediaStore.Files.FileColumns.MEDIA_TYPE}=?")
                args.add(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString())
            }
            PictureMimeType.TYPE_VIDEO -> {
                selection.append("${MediaStore.Files.FileColumns.MEDIA_TYPE}=?")
                args.add(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString())
            }
            else -> {
                // Parentheses keep the OR together, since the clauses appended below are ANDed
                // onto the whole type test.
                selection.append("(${MediaStore.Files.FileColumns.MEDIA_TYPE}=? OR ${MediaStore.Files.FileColumns.MEDIA_TYPE}=?)")
                args.add(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString())
                args.add(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString())
            }
        }
        // GIFs are filtered only when pictures can appear; a video-only query has no GIF rows to
        // drop.
        if (!isGif && type != PictureMimeType.TYPE_VIDEO) {
            selection.append(" AND ${MediaStore.MediaColumns.MIME_TYPE}!=?")
            args.add("image/gif")
        }
        // Rows whose size is 0 or NULL fail this test and are never read.
        selection.append(" AND ${MediaStore.MediaColumns.SIZE}>0")
        val cursor = contentResolver.query(
            QUERY_URI, PROJECTION, selection.toString(), args.toTypedArray(),
            "${MediaStore.MediaColumns.DATE_ADDED} DESC"
        )
        val all = ArrayList<LocalMedia>()
        cursor?.use { c ->
            while (c.moveToNext()) {
                // A row without a file path can be neither shown nor grouped, so it is skipped.
                val media = read(c) ?: continue
                if (PictureMimeType.isVideo(media.mimeType)) {
                    // Integer division truncates: 5999 ms becomes 5 s, so videoMinS = 6 drops that
                    // video while videoMaxS = 5 keeps it.
                    val seconds = media.duration / 1000
                    if (videoMinS > 0 && seconds < videoMinS) continue
                    if (videoMaxS > 0 && seconds > videoMaxS) continue
                }
                all.add(media)
            }
        }
        imageFolders = group(all)
        return imageFolders
    }

    private fun read(c: Cursor): LocalMedia? {
        val path = c.string(MediaStore.MediaColumns.DATA) ?: return null
        val mime = c.string(MediaStore.MediaColumns.MIME_TYPE) ?: ""
        return LocalMedia(
            path, mime,
            c.long(MediaStore.MediaColumns.DURATION),
            c.long(MediaStore.MediaColumns.WIDTH).toInt(),
            c.long(MediaStore.MediaColumns.HEIGHT).toInt()
        ).apply {
            id = c.long(MediaStore.MediaColumns._ID)
            size = c.long(MediaStore.MediaColumns.SIZE)
            // Without a bucket name, the parent directory's name stands in, e.g. DCIM for
            // /storage/emulated/0/DCIM/a.jpg.
            folderName = c.string(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
                ?: File(path).parentFile?.name ?: ""
        }
    }

    private fun group(all: List<LocalMedia>): List<LocalMediaFolder> {
        // No items means no folders at all, not even the all-items folder.
        if (all.isEmpty()) return emptyList()
        val byFolder = LinkedHashMap<String, LocalMediaFolder>()
        for (media in all) {
            // Grouping is by parent directory path, not folderName, so two directories with the
            // same name stay separate; insertion order follows the newest-first query, so each
            // folder's cover is its newest item.
            val dir = File(media.path).parent ?: ""
            val folder = byFolder.getOrPut(dir) {
                LocalMediaFolder(media.folderName, dir).apply { firstImagePath = media.path }
            }
            folder.images.add(media)
        }
        val allFolder = LocalMediaFolder(
            if (type == PictureMimeType.TYPE_VIDEO) ALL_VIDEOS else ALL_MEDIA, ""
        ).apply {
            firstImagePath = all[0].path
            images.addAll(all)
        }
        // sortedByDescending is stable: folders of 3, 5 and 3 items come out 5, 3, 3, with the two
        // 3s in first-seen order.
        return listOf(allFolder) + byFolder.values.sortedByDescending { it.imageNum }
    }

    private fun Cursor.string(column: String): String? {
        val i = getColumnIndex(column)
        // getColumnIndex gives -1 for a column missing from the cursor; that and SQL NULL both
        // read as null.
        return if (i >= 0 && !isNull(i)) getString(i) else null
    }

    private fun Cursor.long(column: String): Long {
        val i = getColumnIndex(column)
        // Missing or NULL columns read as 0, so an unknown width, height or duration becomes 0.
        return if (i >= 0 && !isNull(i)) getLong(i) else 0L
    }

    companion object {
        /**
         * Name of the all-items folder unless only videos are loaded, when ALL_VIDEOS is used
         * instead.
         */
        const val ALL_MEDIA = "相机胶卷"
        const val ALL_VIDEOS = "所有视频"

        private val QUERY_URI = MediaStore.Files.getContentUri("external")

        private val PROJECTION = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
            MediaStore.MediaColumns.DURATION,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.DATE_ADDED
        )
    }
}
