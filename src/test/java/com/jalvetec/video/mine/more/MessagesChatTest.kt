/*
 * Each test builds its own logged-in MainActivity on the test backend, opens the Mine fragment and
 * drives it from outside. JPush receiver callbacks move the unread badge, and the message and
 * customer-service buttons start intents that the test captures and launches by hand. mineTab
 * comes first in every test, because the badge, message list and chat info all read the account
 * and session it sets up.
 */
package com.jalvetec.video.mine.more

import com.jalvetec.video.start.StartScreens.startedActivity
import android.content.Intent
import android.view.View
import android.widget.TextView
import cn.jpush.android.api.NotificationMessage
import com.jalvetec.business.http.TestBackend
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.video.MainActivity
import com.jalvetec.video.MineFragment
import com.jalvetec.video.R
import com.jalvetec.video.account.AccountScreens
import com.jalvetec.video.mine.activity.MsgActivity
import com.jalvetec.video.mine.fragment.MsgListFragment
import com.jalvetec.video.push.JPushMessageBroadcastReceiver
import com.jalvetec.video.start.StartScreens.idle
import com.meiqia.meiqiasdk.util.MQIntentBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** From the Mine tab: unread badge, system messages, customer chat. */
@RunWith(RobolectricTestRunner::class)
class MessagesChatTest {

    /**
     * Starts the backend, makes a new account and saves user id 0, then builds MainActivity. It
     * waits up to 30000 until AccountUtils reports a login, so the session comes from the
     * activity's own startup.
     */
    private fun mineTab(): Pair<MainActivity, MineFragment> {
        TestBackend.start()
        TestBackend.newAccount()
        AccountUtils.saveUserId(0L)
        val app = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        assertTrue("session", idle(30000) { AccountUtils.hasLogined() })
        // Switches to the Mine tab and waits for the fragment tagged MineFragment before looking
        // it up by that tag.
        main.findViewById<View>(R.id.tvMine).performClick()
        AccountScreens.fragmentView(main, "MineFragment")
        return Pair(main, main.supportFragmentManager.findFragmentByTag("MineFragment") as MineFragment)
    }

    @Test
    fun unreadBadgeCountsPushesAndSystemMessagesAreListed() {
        val (main, mine) = mineTab()
        val badge = mine.requireView().findViewById<TextView>(R.id.tvMsgNum)
        val receiver = JPushMessageBroadcastReceiver()
        val app = RuntimeEnvironment.getApplication()
        // Two arrivals on one receiver raise the badge to 2. A single open then hides it entirely
        // rather than lowering it to 1.
        receiver.onNotifyMessageArrived(app, NotificationMessage())
        receiver.onNotifyMessageArrived(app, NotificationMessage())
        idle()
        assertTrue(badge.isShown)
        assertEquals("2", badge.text.toString())
        receiver.onNotifyMessageOpened(app, NotificationMessage())
        idle()
        assertFalse(badge.isShown)

        mine.requireView().findViewById<View>(R.id.tvMsg).performClick()
        // The click only records the started intent. The activity is built from that intent, so it
        // gets the same extras.
        val msgIntent = startedActivity(MsgActivity::class.java.name)!!
        val msg = Robolectric.buildActivity(MsgActivity::class.java, msgIntent).setup().get()
        val list = msg.supportFragmentManager.fragments.filterIsInstance<MsgListFragment>().single()
        // Only requires at least two rows, not an exact count.
        assertTrue("messages listed", idle(30000) { list.mAdapter.itemCount >= 2 })
    }

    @Test
    fun pushesArrivingAsSeparateBroadcastsAddUpOnTheBadge() {
        val (_, mine) = mineTab()
        val badge = mine.requireView().findViewById<TextView>(R.id.tvMsgNum)
        val app = RuntimeEnvironment.getApplication()
        // The system makes a new receiver for each broadcast.
        JPushMessageBroadcastReceiver().onNotifyMessageArrived(app, NotificationMessage())
        // Separate instances still add up to 2, so the test expects the count to live outside any
        // one receiver.
        JPushMessageBroadcastReceiver().onNotifyMessageArrived(app, NotificationMessage())
        idle()
        assertTrue(badge.isShown)
        assertEquals("2", badge.text.toString())
        JPushMessageBroadcastReceiver().onNotifyMessageOpened(app, NotificationMessage())
        idle()
        assertFalse(badge.isShown)
    }

    @Test
    fun customerServiceOpensTheChatWithTheUserId() {
        val (main, mine) = mineTab()
        mine.requireView().findViewById<View>(R.id.tvCustomerService).performClick()
        // Matches the chat by class-name string. Its client-info map must carry the user id label.
        val chat = startedActivity("com.meiqia.meiqiasdk.activity.MQConversationActivity")!!
        val info = chat.getSerializableExtra(MQIntentBuilder.CLIENT_INFO) as Map<*, *>
        assertEquals("用户ID: ${AccountUtils.getUserId()}", info["name"])
        // Building the conversation activity from the captured intent checks that its setup runs
        // without throwing.
        Robolectric.buildActivity(Class.forName(chat.component!!.className) as Class<android.app.Activity>, chat).setup()
    }
}
