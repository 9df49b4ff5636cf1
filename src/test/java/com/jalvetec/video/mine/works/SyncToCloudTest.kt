/*
 * Writes a random 12 MB + 333 byte video and a cover into the app's files dir, stores a
 * VideoEditEntity row for them under id "edit-1", and starts FileBlockUploadService as the sync
 * confirm does. It then runs the started service under Robolectric until the service stops itself,
 * lists the user's recent creations through the API, downloads the published work and compares it
 * byte for byte with the original. Last, it expects the DAO to be empty.
 */
package com.jalvetec.video.mine.works

import com.jalvetec.business.data.VideoEditEntity
import com.jalvetec.business.data.dao.DaoManager
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.http.TestBackend
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.video.service.FileBlockUploadService
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.random.Random

/** A local video is sent in 5 MB blocks, merged by the server, published, and its local row removed. */
@RunWith(RobolectricTestRunner::class)
class SyncToCloudTest {

    @Test
    fun localVideoIsUploadedInBlocksMergedPublishedAndItsRowRemoved() {
        loginAsUser()
        val app = RuntimeEnvironment.getApplication()
        // Random(7) gives the same bytes on every run. 12 MB + 333 bytes is not a whole number of
        // 5 MB blocks: it splits into 5 MB, 5 MB and a final 2 MB + 333 bytes, so the short last
        // block is covered too.
        val bytes = Random(7).nextBytes(12 * 1024 * 1024 + 333)
        val video = File(app.filesDir, "sync.mp4").apply { writeBytes(bytes) }
        val cover = File(app.filesDir, "sync.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val dao = DaoManager.getInstance().session.videoEditEntityDao
        // The id "edit-1" is the one passed to the service below. Inserting the row first is what
        // makes the final count of 0 show that it was removed.
        dao.insertOrReplace(VideoEditEntity("edit-1", System.currentTimeMillis(), video.path, cover.path, "同步作品", 3000, 0, ""))

        // What SynCloudDialog's confirm does in CreationListFragment.startSyn.
        FileBlockUploadService.startFileUploadService(app, video.path, "edit-1", 0, 1, cover.path, "同步作品")
        // Under Robolectric, startFileUploadService only records the intent. The test takes it
        // from the shadow application and builds the service with it by hand.
        val intent = shadowOf(app).nextStartedService
        val controller = Robolectric.buildService(FileBlockUploadService::class.java, intent).create().startCommand(0, 1)
        // Polls for up to 60000 ms, until the service has called stopSelf.
        waitUntil(60000) { shadowOf(controller.get()).isStoppedBySelf }

        // data!! fails on an empty response, and single() below fails unless exactly one work is
        // listed.
        val works = RetrofitMgr.commonRetrofit.create(JalveTecApi.CreationApi::class.java)
            .loadRecentCreationList(hashMapOf("pIndex" to 1)).blockingGet().data!!
        assertEquals("同步作品", works.single().title)
        // Any lost, repeated or reordered block makes the downloaded bytes differ from the
        // original array.
        val merged = OkHttpClient().newCall(Request.Builder().url(works.single().url!!).build()).execute().body()!!.bytes()
        assertArrayEquals(bytes, merged)
        assertEquals(0L, dao.count())
    }
}
