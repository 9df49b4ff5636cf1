package com.jalvetec.video.mine.works

import android.app.Activity
import android.content.ContentValues
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.provider.MediaStore
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.widget.ProgressButton
import com.jalvetec.video.R
import com.jalvetec.video.creation.video.EditVidDetachActivity
import com.jalvetec.video.creation.video.MusicAddActivity
import com.jalvetec.video.creation.video.MusicLibraryActivity
import com.jalvetec.video.creation.video.music.MusicFragment
import com.jalvetec.video.creation.video.music.SearchActivity
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.vc.VideoEditActivity
import com.jalvetec.video.vip.VipCenterActivity
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * The video editor's music panel (My works -> a local work's edit button -> 添加音乐) opens the
 * music library (categories and tracks from the server, or a search from SearchActivity), the shared
 * music, or another video's audio; a free, found or shared track or the taken audio is handed back to
 * the editor, a paid track is refused without VIP.
 */
@RunWith(RobolectricTestRunner::class)
class AddMusicTest {

    /** The video editor from My works, on its music tool (the tool row's 添加音乐). */
    private fun editorOnMusicTool(): VideoEditActivity {
        loginAsUser()
        val editor = editorFromMyWorks()
        tapEditorTool(editor, 4, R.string.add_music)
        return editor
    }

    /** The editor, and the music library its "online music" opens (request 2050). */
    private fun libraryFromEditor(): Pair<VideoEditActivity, MusicLibraryActivity> {
        val editor = editorOnMusicTool()
        editor.findViewById<View>(R.id.tvOnlineMusic).performClick()
        val request = shadowOf(editor).nextStartedActivityForResult
        assertEquals(2050, request.requestCode)
        val library = Robolectric.buildActivity(MusicLibraryActivity::class.java, request.intent).setup().get()
        waitUntil { (library.findViewById<ViewPager>(R.id.vp).adapter?.count ?: 0) == 2 }
        return Pair(editor, library)
    }

    /**
     * Hands [picker]'s result to the editor's request [requestCode] (Robolectric's retriever and player know an
     * audio only when told; Robolectric keys requests by intent, and SearchActivity's start of the library
     * would overwrite the editor's).
     */
    private fun handBack(editor: VideoEditActivity, requestCode: Int, picker: Activity) {
        val data = shadowOf(picker).resultIntent
        val audio = DataSource.toDataSource(data.getStringExtra("AUDIO_PATH"))
        ShadowMediaMetadataRetriever.addMetadata(audio, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        ShadowMediaPlayer.addMediaInfo(audio, ShadowMediaPlayer.MediaInfo(2000, 0))
        shadowOf(editor).callOnActivityResult(requestCode, shadowOf(picker).resultCode, data)
        StartScreens.idle()
    }

    /** Downloads the first track of the shown list (page [page], [count] tracks) with one tap, picks it with the next. */
    private fun pickFirstTrack(library: MusicLibraryActivity, page: Int, count: Int) {
        rowAction(library, page, count).performClick()
        fun state() = (rowAction(library, page, count) as ProgressButton).state
        waitUntil(30000, { "track download: ${state()} ${ShadowToast.getTextOfLatestToast()}" }) { state() == ProgressButton.State.DOWNLOADED }
        rowAction(library, page, count).performClick()
        assertTrue(library.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(library).resultCode)
    }

    /** The first row's action button on category page [page] (or the shown search result) once its [count] tracks are listed. */
    private fun rowAction(activity: MusicLibraryActivity, page: Int, count: Int): View {
        activity.findViewById<ViewPager>(R.id.vp).currentItem = page
        var rv: RecyclerView? = null
        waitUntil {
            rv = activity.supportFragmentManager.fragments.filterIsInstance<MusicFragment>()
                .mapNotNull { it.view?.takeIf { v -> v.isShown }?.findViewById<RecyclerView>(R.id.rv) }
                .firstOrNull { it.adapter?.itemCount == count }
                ?.also { StartScreens.layOut(it) }
                ?.takeIf { it.findViewHolderForAdapterPosition(0) != null }
            rv != null
        }
        return rv!!.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.btn_action)
    }

    @Test
    fun paidTrackIsRefusedWithoutVip() {
        val (_, library) = libraryFromEditor()
        // Category 2 holds the paid track: a logged-in user without video VIP is sent to the VIP centre.
        rowAction(library, 1, 1).performClick()
        assertEquals(VipCenterActivity::class.java.name, shadowOf(library).nextStartedActivity.component!!.className)
        assertFalse(library.isFinishing)
    }

    @Test
    fun freeTrackIsDownloadedAndHandedToTheEditor() {
        val (editor, library) = libraryFromEditor()
        // The first tap downloads the track from the server; the next one picks it.
        pickFirstTrack(library, 0, 2)
        handBack(editor, 2050, library)
        assertEquals("晨光", editor.findViewById<TextView>(R.id.tvMusicName).text.toString())
    }

    @Test
    fun sharedMusicIsDownloadedAndHandedToTheEditor() {
        val editor = editorOnMusicTool()
        val part = MultipartBody.Part.createFormData("filename", "s.wav", RequestBody.create(MediaType.parse("audio/wav"), server.SeedFiles.wav(2, 440)))
        RetrofitMgr.commonRetrofit.create(JalveTecApi.CommonApi::class.java)
            .uploadFileWithUser(part, hashMapOf("type" to "music", "title" to "分享曲", "musicType" to "0", "duration" to "2")).build().blockingFirst()
        editor.findViewById<View>(R.id.tvShareAudio).performClick()
        val request = shadowOf(editor).nextStartedActivityForResult
        val shared = Robolectric.buildActivity(MusicAddActivity::class.java, request.intent).setup().get()
        fun row(): View? = shared.supportFragmentManager.fragments.mapNotNull { it.view?.findViewById<RecyclerView>(R.id.rcv) }
            .firstOrNull { it.adapter?.itemCount == 1 }
            ?.also { StartScreens.layOut(it) }?.findViewHolderForAdapterPosition(0)?.itemView
        waitUntil(30000, { "shared music listed" }) { row() != null }
        row()!!.findViewById<View>(R.id.ivDownload).performClick()
        waitUntil(30000, { "shared music downloaded" }) { row()!!.findViewById<View>(R.id.tvUse).visibility == View.VISIBLE }
        row()!!.findViewById<View>(R.id.tvUse).performClick()
        assertTrue(shared.isFinishing)
        handBack(editor, request.requestCode, shared)
        assertEquals("分享曲", editor.findViewById<TextView>(R.id.tvMusicName).text.toString())
    }

    @Test
    fun searchedTrackIsHandedToTheEditor() {
        val (editor, library) = libraryFromEditor()
        library.findViewById<View>(R.id.et_search).performClick()
        val search = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(library).nextStartedActivity).setup().get()
        // The server's recommended music tags are offered.
        waitUntil(30000, { "recommended tags" }) { search.findViewById<RecyclerView>(R.id.sc_recommend_rv).adapter?.itemCount == 2 }
        search.findViewById<EditText>(R.id.search_bar_et).apply { setText("小步") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The library is single-task: the search comes back to the open library, which lists the result.
        val back = shadowOf(search).nextStartedActivity
        assertEquals(MusicLibraryActivity::class.java.name, back.component!!.className)
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(library, back)
        pickFirstTrack(library, 0, 1)
        handBack(editor, 2050, library)
        assertEquals("小步舞", editor.findViewById<TextView>(R.id.tvMusicName).text.toString())
    }

    @Test
    fun anotherVideosAudioIsHandedToTheEditor() {
        DeviceMediaStore.install()
        val editor = editorOnMusicTool()
        // Another video on the device, with a picture and a sound track.
        val row = ContentValues().apply {
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies"); put(MediaStore.MediaColumns.DISPLAY_NAME, "trip.mp4")
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4"); put(MediaStore.MediaColumns.DURATION, 3000L); put(MediaStore.MediaColumns.SIZE, 256L)
            put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
        }
        DeviceMediaStore.rows.add(row)
        val movie = DeviceMediaStore.file(row).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(256)) }
        val sound = ByteArray(48) { it.toByte() }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(movie.path), MediaFormat.createVideoFormat("video/avc", 640, 360), ByteArray(32))
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(movie.path), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), sound)
        editor.findViewById<View>(R.id.tvExtractVideo).performClick()
        val request = shadowOf(editor).nextStartedActivityForResult
        assertEquals(2049, request.requestCode)
        val detach = Robolectric.buildActivity(EditVidDetachActivity::class.java, request.intent).setup().get()
        val grid = detach.findViewById<RecyclerView>(R.id.rv_video_list)
        waitUntil(30000, { "device videos listed" }) { grid.adapter?.itemCount == 1 }
        StartScreens.layOut(grid)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        detach.findViewById<View>(R.id.tv_detach_video).performClick()
        waitUntil(30000, { "audio taken: ${ShadowToast.getTextOfLatestToast()}" }) { detach.isFinishing }
        val audio = File(shadowOf(detach).resultIntent.getStringExtra("AUDIO_PATH")!!)
        assertArrayEquals(sound, audio.readBytes())
        handBack(editor, request.requestCode, detach)
        assertEquals(audio.name, editor.findViewById<TextView>(R.id.tvMusicName).text.toString())
    }
}
