/*
 * Tests the splash ad path. In the first test, MainActivity (started directly, with privacy and
 * guide already passed) stores the config URL under KEY_LAST_CONFIG_URL and downloads its image to
 * a file whose name CacheMgr derives from that URL. A launcher start then shows the image in
 * ivSplash, and a tap starts MainActivity with type and data extras; BannerTypeData.click routes
 * type 1 to WebActivity. The second test removes the image from the server's data directory. It
 * catches uncaught main-thread errors and expects none, and a finally block restores both the
 * handler and the file.
 */
package com.jalvetec.video.start

import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.jalvetec.business.data.BannerTypeData
import com.jalvetec.business.http.TestBackend
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.video.MainActivity
import com.jalvetec.video.R
import com.jalvetec.video.account.AccountScreens
import com.jalvetec.video.ext.click
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.start.StartScreens.launcherIntent
import com.jalvetec.video.start.StartScreens.nextStarted
import com.jalvetec.video.start.StartScreens.start
import com.jalvetec.video.web.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** MainActivity fetches the splash ad config and image; the next start shows it; a tap routes its link. */
@RunWith(RobolectricTestRunner::class)
class SplashAdTest {

    @Test
    fun mainFetchesTheAdAndTheNextSplashShowsItAndRoutesATap() {
        val server = TestBackend.start()
        // Without these flags the launcher start below would stop at the privacy dialog instead of
        // reaching the ad.
        StartScreens.startSeen()
        val app = RuntimeEnvironment.getApplication()

        start(Intent(app, MainActivity::class.java))
        // idle polls every 20 ms for up to 30 s; the empty default means the config has not been
        // stored yet.
        assertTrue("config(5) stored", idle(30000) { SPUtils.getString("KEY_LAST_CONFIG_URL", "").isNotEmpty() })
        val url = SPUtils.getString("KEY_LAST_CONFIG_URL", "")
        assertTrue(url, url.startsWith(server.baseUrl))
        // The same URL always gives the same local id, so the test can compute the file's path
        // without asking the app.
        val image = File(StorageConstants.SPLASH_MAIN_PATH + "/bg/" + CacheMgr.getFileLocalId(url))
        assertTrue("image downloaded to $image", idle(30000) { image.length() > 0 })
        // Discards one queued start intent, so that a start made during MainActivity's work is not
        // taken for the tap's intent below.
        nextStarted()

        val splash = start(launcherIntent())
        val ad = splash.findViewById<ImageView>(R.id.ivSplash)
        // The image is loaded after the splash is created, so visibility is polled rather than
        // checked once.
        assertTrue("ad shown", idle(30000) { ad.visibility == View.VISIBLE })
        assertNotNull(ad.drawable)
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.clSkip).visibility)

        ad.performClick()
        val toMain = nextStarted()!!
        assertEquals(MainActivity::class.java.name, toMain.component!!.className)
        // getIntExtra defaults to 0 here, so a 1 can only come from the tap; type 1 is the case
        // routed to WebActivity below.
        assertEquals(1, toMain.getIntExtra("type", 0))
        assertEquals("https://www.studio.example/app/cases", toMain.getStringExtra("data"))
        assertTrue(splash.isFinishing)

        // Type 1 opens its link in WebActivity.
        BannerTypeData(type = 1, linkUrl = toMain.getStringExtra("data")).click(splash, "闪屏页")
        // click is given the splash as its context, so the WebActivity start lands in the same
        // application queue nextStarted reads.
        val web = nextStarted()!!
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals("https://www.studio.example/app/cases", web.getStringExtra("web_url"))
    }

    @Test
    fun aSplashImageTheServerLacksDoesNotCrashMain() {
        val server = TestBackend.start()
        StartScreens.startSeen()
        // The server has lost the image its splash config names (it answers 404 for it).
        val lost = File(server.dataDir, "files/res/splash/splash.png")
        // As on a fresh install, no copy of it is kept yet (the app's storage paths outlive a test here).
        val kept = File(StorageConstants.SPLASH_MAIN_PATH + "/bg/" + CacheMgr.getFileLocalId(server.baseUrl + "files/res/splash/splash.png"))
        // The delete result is ignored: whether or not a copy existed, none remains before
        // MainActivity starts.
        kept.delete()
        // The bytes are read before the deletion so the finally block can write the file back.
        val bytes = lost.readBytes()
        // served records each path the server answered; taking a baseline lets the wait below
        // count only requests made by this start.
        val asked = { server.served.count { it == "/files/res/splash/splash.png" } }
        val askedBefore = asked()
        val crashes = ArrayList<Throwable>()
        try {
            lost.delete()
            // On a device an error nobody handles ends the app; here it reaches the main thread's handler, which keeps it.
            Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
            val main = start(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java))
            val url = { SPUtils.getString("KEY_LAST_CONFIG_URL", "") }
            assertTrue("config(5) stored", idle(30000) { url().isNotEmpty() })
            assertTrue("image asked for", idle(30000) { asked() > askedBefore && AccountScreens.callsAnswered() })
            // Gives a crash posted to the main looper up to 5 s to arrive; the result is ignored
            // because the next assertion judges the list.
            idle(5000) { crashes.isNotEmpty() }
            assertEquals("no crash", emptyList<Throwable>(), crashes)
            assertFalse(main.isFinishing)
            // The config URL is still stored even though its image failed to download.
            assertEquals(server.baseUrl + "files/res/splash/splash.png", url())
            assertFalse("nothing kept", kept.exists())
        } finally {
            // Resetting the handler stops later code on this thread from having its errors
            // swallowed into this list.
            Thread.currentThread().uncaughtExceptionHandler = null
            lost.writeBytes(bytes)
        }
    }
}
