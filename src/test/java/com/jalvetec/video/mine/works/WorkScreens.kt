package com.jalvetec.video.mine.works

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaFormat
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.VideoEditEntity
import com.jalvetec.business.data.dao.DaoManager
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.http.TestBackend
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.video.R
import com.jalvetec.video.account.AccountScreens
import com.jalvetec.video.creation.MineWorksActivity
import com.jalvetec.video.share.ShareActivity
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.vc.VideoEditActivity
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File

/** The bytes of the logged-in user's uploaded video, as published by [publishWork]. */
val WORK_VIDEO = ByteArray(4096) { (it * 7).toByte() }

/** Uploads a video and a real PNG cover to the replacement and publishes them as the user's cloud work. */
fun publishWork(title: String = "云端作品") {
    val common = RetrofitMgr.commonRetrofit.create(JalveTecApi.CommonApi::class.java)
    fun upload(name: String, type: String, bytes: ByteArray) = common.uploadFileWithUser(
        MultipartBody.Part.createFormData("filename", name, RequestBody.create(MediaType.parse(type), bytes)),
        hashMapOf("type" to type.substringBefore('/'))).build().blockingFirst().data!!.filename
    val cover = server.SeedFiles.png(320, 180, 0x3366CC)
    val params = hashMapOf<String, Any>("url" to upload("w.mp4", "video/mp4", WORK_VIDEO), "title" to title, "times" to 2,
        "thumbnailUrl" to upload("c.png", "image/png", cover), "type" to 0)
    RetrofitMgr.commonRetrofit.create(JalveTecApi.FileApi::class.java).requestPublishVideo(params).blockingGet()
}

/**
 * The user's way to a cloud work's share sheet: MainActivity's Mine tab -> My works -> the row's
 * operation button -> ShareActivity (type 2).
 */
fun shareSheetFromMineTab(): ShareActivity {
    tapWorkOperate()
    return StartScreens.start(AccountScreens.nextOf(ShareActivity::class.java)) as ShareActivity
}

/** MainActivity (the start's session refresh answered) -> the Mine tab -> its entry [entry] -> the screen of [cls] the app opens. */
fun <T : Activity> fromMineTab(entry: Int, cls: Class<T>): T {
    val main = StartScreens.start(AccountScreens.mainIntent())
    StartScreens.idle(30000) { AccountScreens.sessionRefreshAnswered() }
    AccountScreens.drain()
    main.findViewById<View>(R.id.tvMine).performClick()
    AccountScreens.fragmentView(main as FragmentActivity, "MineFragment").findViewById<View>(entry).performClick()
    return cls.cast(StartScreens.start(AccountScreens.nextOf(cls)))!!
}

/** My works from the Mine tab, once it lists [count] works, and the row at a position (its list laid out as a 1080x1920 screen). */
fun myWorks(count: Int = 1): Pair<MineWorksActivity, (Int) -> View> {
    val works = fromMineTab(R.id.ivMineCreative, MineWorksActivity::class.java)
    val rcv = works.findViewById<RecyclerView>(R.id.rcvCreation)
    waitUntil(30000, { "works listed: ${rcv.adapter?.itemCount}" }) { rcv.adapter?.itemCount == count }
    return Pair(works) { pos ->
        StartScreens.layOut(rcv)
        rcv.findViewHolderForAdapterPosition(pos)!!.itemView
    }
}

/** MainActivity's Mine tab -> My works, once it lists its one work: taps the row's operation button. */
fun tapWorkOperate() {
    myWorks().second(0).findViewById<View>(R.id.ivOperate).performClick()
}

/** The id of the local work [localWork] makes. */
const val LOCAL_WORK = "local-work"

/**
 * A local work of [ms] in My works (its VideoEditEntity row, as an export leaves it), its video track known to
 * Robolectric's extractor (which knows a file only when told); returns the path of the copy My works hands on.
 */
fun localWork(ms: Long): String {
    val video = File(StorageConstants.WORK_MAIN_PATH, "$LOCAL_WORK.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) }
    DaoManager.getInstance().session.videoEditEntityDao.insertOrReplace(
        VideoEditEntity(LOCAL_WORK, System.currentTimeMillis(), video.path, "", "本地作品", ms, AccountUtils.getUserId(), ""))
    val copy = CacheMgr.getFileLocalFilePath(video.path)
    val format = MediaFormat.createVideoFormat("video/avc", 640, 360).apply { setLong(MediaFormat.KEY_DURATION, ms * 1000) }
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(copy), format, ByteArray(16))
    return copy
}

/** A [localWork] of [ms] opened as the user does: My works -> the row's edit button -> VideoEditActivity on the copy. */
fun editorFromMyWorks(ms: Long = 4000): VideoEditActivity {
    localWork(ms)
    myWorks().second(0).findViewById<View>(R.id.tvEditVideo).performClick()
    return StartScreens.start(AccountScreens.nextOf(VideoEditActivity::class.java)) as VideoEditActivity
}

/** Taps the [editor]'s tool row at [position], the tool named [name]. */
fun tapEditorTool(editor: VideoEditActivity, position: Int, name: Int) {
    val tools = editor.findViewById<RecyclerView>(R.id.rcvVideoOperation)
    StartScreens.layOut(tools)
    val tool = tools.findViewHolderForAdapterPosition(position)!!.itemView
    assertEquals(editor.getString(name), tool.findViewById<TextView>(R.id.tv).text.toString())
    tool.performClick()
}

/**
 * The device's media store (authority "media"), which Robolectric does not have: inserted rows are
 * kept, and each row's file lives under external storage at its RELATIVE_PATH / DISPLAY_NAME, with
 * the extension of its MIME type added as the platform does.
 */
class DeviceMediaStore : ContentProvider() {
    companion object {
        val rows = ArrayList<ContentValues>()

        fun install() {
            rows.clear()
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
            Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)
        }

        fun file(row: ContentValues): File {
            var name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
            val mime = row.getAsString(MediaStore.MediaColumns.MIME_TYPE) ?: ""
            if (!name.contains('.') && mime.contains('/')) name += "." + mime.substringAfter('/')
            return File(Environment.getExternalStorageDirectory(), row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/" + name)
        }
    }

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows.add(ContentValues(values))
        return ContentUris.withAppendedId(uri, rows.size.toLong())
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        rows[ContentUris.parseId(uri).toInt() - 1].putAll(values)
        return 1
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = file(rows[ContentUris.parseId(uri).toInt() - 1])
        file.parentFile!!.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /** The rows as the device lists them (no projection: all columns); a selection on MEDIA_TYPE keeps the rows of the asked types. */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val types = args.orEmpty().toList().takeIf { selection?.contains(MediaStore.Files.FileColumns.MEDIA_TYPE) == true }
        val columns = projection ?: (rows.flatMap { it.keySet() } + MediaStore.MediaColumns.DATA).distinct().toTypedArray()
        return MatrixCursor(columns).apply {
            rows.filter { types == null || it.getAsString(MediaStore.Files.FileColumns.MEDIA_TYPE) in types }.forEach { row ->
                addRow(columns.map { if (it == MediaStore.MediaColumns.DATA) file(row).path else row.get(it) })
            }
        }
    }
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}
