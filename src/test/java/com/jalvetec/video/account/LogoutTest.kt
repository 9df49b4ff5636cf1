/*
 * A logged-in user opens settings from the Mine tab, presses sign out and confirms in the
 * "quitDialog" fragment. Settings must then finish, the local login must be cleared, and
 * MainActivity must select Create instead of Mine. The server must refuse a session refresh with
 * 403 because the session has ended.
 */
package com.jalvetec.video.account

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.video.MainActivity
import com.jalvetec.video.R
import com.jalvetec.video.mine.activity.SettingActivity
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.start.StartScreens.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign out in Settings; the session ends on the server and MainActivity goes back to the Create tab. */
@RunWith(RobolectricTestRunner::class)
class LogoutTest {

    @Test
    fun signingOutEndsTheSessionAndReturnsToTheCreateTab() {
        AccountScreens.loggedIn()
        val main = StartScreens.start(AccountScreens.mainIntent()) as MainActivity
        AccountScreens.drain()
        main.findViewById<View>(R.id.tvMine).performClick()
        // The tab switch is applied asynchronously, so the test waits for Mine to become selected.
        assertTrue(idle(30000) { main.findViewById<View>(R.id.tvMine).isSelected })
        AccountScreens.fragmentView(main, "MineFragment").findViewById<View>(R.id.tvSetting).performClick()
        val settings = StartScreens.start(AccountScreens.nextOf(SettingActivity::class.java)) as AppCompatActivity

        settings.findViewById<View>(R.id.tvSignOut).performClick()
        // Lets the dialog fragment's commit run so it can be found by its tag.
        idle()
        val quit = settings.supportFragmentManager.findFragmentByTag("quitDialog") as DialogFragment
        (quit.dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Settings closes only after sign-out has been handled.
        assertTrue("signed out", idle(30000) { settings.isFinishing })
        assertFalse(AccountUtils.hasLogined())
        assertTrue(main.findViewById<View>(R.id.tvCreate).isSelected)
        assertFalse(main.findViewById<View>(R.id.tvMine).isSelected)
        // The old session cookie is sent straight to the server, which must refuse it with 403.
        assertEquals(403, AccountScreens.accountApi().requestRefreshSession().blockingGet().code)
    }
}
