/*
 * Feeds hand-built notification messages straight into the push receiver's opened callback and
 * reads the activity intents it starts. push() nests the customized id, type and link inside
 * sf_data, which is itself a JSON string inside the extras string. One test follows a type-1 push
 * to MainActivity, with new-task flag, type and link, and on to WebActivity with the same link.
 * The other test checks that a message with no payload starts nothing.
 */
package com.jalvetec.video.mine.settings

import android.content.Intent
import cn.jpush.android.api.NotificationMessage
import com.jalvetec.business.http.TestBackend
import com.jalvetec.video.MainActivity
import com.jalvetec.video.account.AccountScreens
import com.jalvetec.video.create.CreateTab
import com.jalvetec.video.start.StartScreens.startedActivity
import com.jalvetec.video.push.JPushMessageBroadcastReceiver
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.web.WebActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Tapping a push notification opens MainActivity, which routes the push's type and data. */
@RunWith(RobolectricTestRunner::class)
class PushTapTest {

    /** A notification as the push service hands it over: the payload sits in the extras' sf_data. */
    private fun push(type: Int, link: String): NotificationMessage {
        // Type 1 with a link to the test server is the web case the first test follows.
        val data = JSONObject().put("sf_msg_id", "m1").put("customized", JSONObject().put("id", "7").put("type", type).put("linkUrl", link))
        return NotificationMessage().apply {
            notificationTitle = "新活动"
            notificationContent = "点开看看"
            // sf_data holds the payload as a string, so the JSON is encoded twice before reaching
            // the extras.
            notificationExtras = JSONObject().put("sf_data", data.toString()).toString()
        }
    }

    @Test
    fun aTappedWebPushOpensMainActivityWhichOpensThePage() {
        CreateTab.openMain()
        AccountScreens.drain()
        // The link points at the test server, so the page it names can be served.
        val link = TestBackend.server.baseUrl + "mobile/activity"
        JPushMessageBroadcastReceiver().onNotifyMessageOpened(RuntimeEnvironment.getApplication(), push(1, link))

        val toMain = startedActivity(MainActivity::class.java.name)!!
        // Started from a receiver, outside any activity.
        assertTrue(toMain.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // The receiver passes the push type as the "type" extra and the link as "data"; 0 is the
        // default, so a missing extra fails.
        assertEquals(1, toMain.getIntExtra("type", 0))
        assertEquals(link, toMain.getStringExtra("data"))

        // Starting MainActivity with the receiver's intent makes it route the push; the
        // WebActivity it starts must carry the link as web_url.
        StartScreens.start(toMain)
        val web = startedActivity(WebActivity::class.java.name)!!
        assertEquals(link, web.getStringExtra("web_url"))
    }

    @Test
    fun aPushWithoutAPayloadOpensNothing() {
        TestBackend.start()
        val app = RuntimeEnvironment.getApplication()
        // A NotificationMessage with no extras has no sf_data to read.
        JPushMessageBroadcastReceiver().onNotifyMessageOpened(app, NotificationMessage())
        // startedActivity returns null when no MainActivity start was recorded.
        assertNull(startedActivity(MainActivity::class.java.name))
    }
}
