/*
 * Drives the cloud material screen end to end against the test backend. A generated PNG is handed
 * back as the picture picker's result, and the upload service it starts is created and run by
 * hand, because Robolectric only records started services. The test then polls the server's
 * picture list and the picture tab's adapter until both show it. Next, a song is seeded into the
 * fake device media store, listed and picked in the real audio screen, and its result is forwarded
 * back. A second service run must leave the server's music list holding that song with its singer.
 */
package com.jalvetec.video.mine.more

import android.app.Activity
import android.content.ContentValues
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.http.TestBackend
import com.jalvetec.imgselector.PictureSelector
import com.jalvetec.imgselector.entity.LocalMedia
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.video.R
import com.jalvetec.video.account.AccountScreens
import com.jalvetec.video.mine.activity.MineCloudMaterialActivity
import com.jalvetec.video.mine.fragment.CloudVideoPictureFragment
import com.jalvetec.video.mine.works.DeviceMediaStore
import com.jalvetec.video.service.MultiFileUploadService
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.start.StartScreens.showingDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

/**
 * A picture picked in the upload dialog goes up through MultiFileUploadService and is listed; a song of the
 * phone, listed and picked in LocalAudioActivity, goes up with its singer.
 */
@RunWith(RobolectricTestRunner::class)
class UploadMaterialTest {

    @Test
    fun aPickedPictureIsUploadedAndListedAndAPhoneSongGoesUpWithItsSinger() {
        // A fresh account with no coins is logged in; the phone number is not needed here.
        val (mine, _) = PayScreens.mineTab()
        // The fake media store must be installed before any screen queries device media, so the
        // song row added later is found.
        DeviceMediaStore.install()
        val app = RuntimeEnvironment.getApplication()
        val png = File(app.cacheDir, "pick.png")
        // An 8x8 ARGB bitmap written as PNG gives the picker result a real, decodable image file
        // in the app cache.
        FileOutputStream(png).use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        mine.requireView().findViewById<View>(R.id.ivMineMaterial).performClick()
        val activity = PayScreens.open(MineCloudMaterialActivity::class.java)
        // The activity hosts more than one CloudVideoPictureFragment; the one with mediaType 2 is
        // the tab whose adapter is checked after the upload.
        val pictures = activity.supportFragmentManager.fragments.filterIsInstance<CloudVideoPictureFragment>().first { it.mediaType == 2 }
        // The tab's first (empty) list is answered before the upload.
        idle(30000) { TestBackend.server.served.any { it.endsWith("/user/pic") } && AccountScreens.callsAnswered() }
        activity.findViewById<View>(R.id.ivUpload).performClick()
        // The non-null assertion fails at once if tapping upload did not show the menu dialog.
        showingDialog()!!.findViewById<View>(R.id.ivPicture).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        // 189 is the request code the upload menu uses for the picture selector; the result below
        // is delivered against this same intent.
        assertEquals(189, picker.requestCode)
        // The LocalMedia carries the path and MIME type of the PNG written above.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            PictureSelector.putIntentResult(listOf(LocalMedia(png.absolutePath, "image/png", 0, 8, 8))))

        // The started intent is taken from the application's queue and its component checked
        // before the service is built from it.
        val started = shadowOf(app).nextStartedService
        assertEquals(MultiFileUploadService::class.java.name, started.component!!.className)
        // startCommand(0, 1) delivers the intent with start id 1, and the song upload later uses
        // start id 2; get() keeps the instance so its self-stop can be checked.
        val service = Robolectric.buildService(MultiFileUploadService::class.java, started).create().startCommand(0, 1).get()

        val materials = RetrofitMgr.commonRetrofit.create(JalveTecApi.MediaMaterialApi::class.java)
        // Polls the server API itself (page 1) until exactly one picture exists, so this check
        // does not depend on the screen having refreshed.
        assertTrue("uploaded", idle(30000) { materials.loadCloudPicture(1).blockingGet().data!!.size == 1 })
        // The finished upload (RxBus 20882) reloads the picture tab.
        assertTrue("listed", idle(30000) { pictures.mAdapter.itemCount == 1 })
        // The finished upload also stops the service that ran it.
        assertTrue("upload service stopped", shadowOf(service).isStoppedBySelf)

        // Id, relative path and file name let the store locate the file; title, artist and a 3000
        // ms duration are what the audio list shows and uploads.
        val song = ContentValues().apply {
            put(MediaStore.Audio.Media._ID, 7); put(MediaStore.MediaColumns.RELATIVE_PATH, "Music"); put(MediaStore.MediaColumns.DISPLAY_NAME, "song.mp3")
            put(MediaStore.Audio.Media.TITLE, "晴天"); put(MediaStore.Audio.Media.ARTIST, "歌手"); put(MediaStore.Audio.Media.DURATION, 3000)
        }
        DeviceMediaStore.rows.add(song)
        // The store row only points at a path, so 64 bytes are written there to give the picked
        // song a file to upload.
        DeviceMediaStore.file(song).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) }
        activity.findViewById<View>(R.id.ivUpload).performClick()
        showingDialog()!!.findViewById<View>(R.id.ivMusic).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        // Unlike the picture picker, whose result was faked, the audio picker is really started so
        // its list and upload button are exercised.
        val audio = StartScreens.start(pick.intent)
        val rcv = audio.findViewById<RecyclerView>(R.id.rcv)
        // isShown makes the wait also cover the list becoming visible, not just getting its row.
        assertTrue("song listed", idle(30000) { rcv.childCount == 1 && rcv.isShown })
        assertEquals("歌手", rcv.getChildAt(0).findViewById<TextView>(R.id.tvSingerName).text.toString())
        rcv.getChildAt(0).findViewById<View>(R.id.tvUpload).performClick()
        // Robolectric does not deliver the picker's result by itself, so the result code and
        // intent the audio screen set are passed to the material screen.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(audio).resultCode, shadowOf(audio).resultIntent)
        Robolectric.buildService(MultiFileUploadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 2)
        // singleOrNull gives null for an empty list or for more than one song, so the wait ends
        // only when exactly one song's author equals the singer.
        assertTrue("song uploaded", idle(30000) { materials.loadCloudMusic(1).blockingGet().data!!.singleOrNull()?.author == "歌手" })
    }
}
