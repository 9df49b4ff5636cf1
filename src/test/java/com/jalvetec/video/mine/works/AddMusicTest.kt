package com.jalvetec.video.mine.works

import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.creative.EditVideoInfoMgr
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.render.util.VideoInfoModel
import com.jalvetec.laihuabase.widget.ProgressButton
import com.jalvetec.video.R
import com.jalvetec.video.creation.video.MusicAddActivity
import com.jalvetec.video.creation.video.MusicLibraryActivity
import com.jalvetec.video.creation.video.music.MusicFragment
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.vc.VideoEditActivity
import com.jalvetec.video.vip.VipCenterActivity
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * Job 32: the video editor's music panel opens the music library (categories and tracks from the
 * server) or the shared music; a free or shared track is downloaded and handed back to the editor, a
 * paid one is refused without VIP.
 */
@RunWith(RobolectricTestRunner::class)
class AddMusicTest {

    /** The video editor opened on its music tool, as the tool box opens it. */
    private fun editorOnMusicTool(): VideoEditActivity {
        loginAsUser()
        val clip = File(RuntimeEnvironment.getApplication().filesDir, "edit.mp4").apply { writeBytes(ByteArray(64)) }
        val format = MediaFormat.createVideoFormat("video/avc", 640, 360).apply { setLong(MediaFormat.KEY_DURATION, 4_000_000L) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.path), format, ByteArray(16))
        EditVideoInfoMgr.addVideoList(arrayListOf(VideoInfoModel(clip.path, false, 1f)))
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoEditActivity::class.java).putExtra("TOOLS_ID", 5)
        val editor = Robolectric.buildActivity(VideoEditActivity::class.java, intent).setup().get()
        StartScreens.advance(600)
        return editor
    }

    /** The editor, and the music library its "online music" opens (request 2050). */
    private fun libraryFromEditor(): Triple<VideoEditActivity, Intent, MusicLibraryActivity> {
        val editor = editorOnMusicTool()
        editor.findViewById<View>(R.id.tvOnlineMusic).performClick()
        val request = shadowOf(editor).nextStartedActivityForResult
        assertEquals(2050, request.requestCode)
        val library = Robolectric.buildActivity(MusicLibraryActivity::class.java, request.intent).setup().get()
        waitUntil { (library.findViewById<ViewPager>(R.id.vp).adapter?.count ?: 0) == 2 }
        return Triple(editor, request.intent, library)
    }

    /** Hands [picker]'s result to the editor (Robolectric's retriever and player know an audio only when told). */
    private fun handBack(editor: VideoEditActivity, request: Intent, picker: Activity) {
        val data = shadowOf(picker).resultIntent
        val audio = DataSource.toDataSource(data.getStringExtra("AUDIO_PATH"))
        ShadowMediaMetadataRetriever.addMetadata(audio, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        ShadowMediaPlayer.addMediaInfo(audio, ShadowMediaPlayer.MediaInfo(2000, 0))
        shadowOf(editor).receiveResult(request, shadowOf(picker).resultCode, data)
        StartScreens.idle()
    }

    /** The first row's action button on category page [page] once its [count] tracks are listed. */
    private fun rowAction(activity: MusicLibraryActivity, page: Int, count: Int): View {
        activity.findViewById<ViewPager>(R.id.vp).currentItem = page
        var rv: RecyclerView? = null
        waitUntil {
            rv = activity.supportFragmentManager.fragments.filterIsInstance<MusicFragment>()
                .mapNotNull { it.view?.findViewById<RecyclerView>(R.id.rv) }
                .firstOrNull { it.adapter?.itemCount == count }
                ?.also {
                    // The pager page is not on screen here: lay its list out as the screen would.
                    it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
                    it.layout(0, 0, 1080, 1920)
                }
                ?.takeIf { it.findViewHolderForAdapterPosition(0) != null }
            rv != null
        }
        return rv!!.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.btn_action)
    }

    @Test
    fun paidTrackIsRefusedWithoutVip() {
        val (_, _, library) = libraryFromEditor()
        // Category 2 holds the paid track: a logged-in user without video VIP is sent to the VIP centre.
        rowAction(library, 1, 1).performClick()
        assertEquals(VipCenterActivity::class.java.name, shadowOf(library).nextStartedActivity.component!!.className)
        assertFalse(library.isFinishing)
    }

    @Test
    fun freeTrackIsDownloadedAndHandedToTheEditor() {
        val (editor, request, library) = libraryFromEditor()
        rowAction(library, 0, 2).performClick()
        // The first tap downloads the track from the server; the next one picks it.
        fun state() = (rowAction(library, 0, 2) as ProgressButton).state
        waitUntil(20000, { "track download: ${state()} ${ShadowToast.getTextOfLatestToast()}" }) { state() == ProgressButton.State.DOWNLOADED }
        rowAction(library, 0, 2).performClick()
        assertTrue(library.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(library).resultCode)
        handBack(editor, request, library)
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
            ?.also {
                it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
                it.layout(0, 0, 1080, 1920)
            }?.findViewHolderForAdapterPosition(0)?.itemView
        waitUntil(20000, { "shared music listed" }) { row() != null }
        row()!!.findViewById<View>(R.id.ivDownload).performClick()
        waitUntil(20000, { "shared music downloaded" }) { row()!!.findViewById<View>(R.id.tvUse).visibility == View.VISIBLE }
        row()!!.findViewById<View>(R.id.tvUse).performClick()
        assertTrue(shared.isFinishing)
        handBack(editor, request.intent, shared)
        assertEquals("分享曲", editor.findViewById<TextView>(R.id.tvMusicName).text.toString())
    }
}
