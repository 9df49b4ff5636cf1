/*
 * Verifies the gates on liking and commenting from ComVideoPlayActivity. likeLoggedOut is the
 * shared path: it clears the account, opens the first Create-tab case and taps like on the first
 * bottom card, then returns the intent the app started. Each test checks which screen was launched
 * and the toast shown. Where relevant, a test also checks that no comment editor popup opened and
 * that TestBackend never served a like or reply request.
 */
package com.jalvetec.video.create

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.http.TestBackend
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.video.R
import com.jalvetec.video.account.AccountScreens
import com.jalvetec.video.account.BindPhoneActivity
import com.jalvetec.video.account.LoginActivity
import com.jalvetec.video.play.ComVideoPlayActivity
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.start.StartScreens.nextStarted
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The rules a case's like and comment rest on: a login for both, a bound phone for commenting. */
@RunWith(RobolectricTestRunner::class)
class CommentGateTest {

    @Test
    fun loggedOutLikeAndCommentGoToLogin() {
        val (play, card, asked) = likeLoggedOut(CreateTab.openMain(login = false))
        assertEquals(LoginActivity::class.java.name, asked.component!!.className)

        val comments = WatchCase.openComments(play, card)
        // Resetting makes getTextOfLatestToast report only the toast raised by the write-comment
        // tap.
        ShadowToast.reset()
        WatchCase.tapWriteComment(comments)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.please_login), ShadowToast.getTextOfLatestToast())
        val login = nextStarted()!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The pageId extra tells the login screen that the request came from commenting.
        assertEquals("comment", login.getStringExtra("pageId"))
        assertNull("no editor", shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow)
        // served holds the request paths the test server answered, so neither like nor reply
        // reached it.
        assertFalse(TestBackend.server.served.any { it.endsWith("/finder/great") || it.endsWith("/finder/reply") })
    }

    @Test
    fun loggingInFromThePlayPageComesBackWithTheLoginResult() {
        val main = CreateTab.openMain(login = false)
        // The account exists on the server but is not signed in; its credentials are typed into
        // the password form below.
        val (phone, password) = TestBackend.newAccount()
        // A logged-out like sends the user to log in; the play page waits for that screen's result.
        val (play, _, asked) = likeLoggedOut(main)
        assertEquals(LoginActivity::class.java.name, asked.component!!.className)
        val login = StartScreens.start(asked) as LoginActivity
        login.findViewById<View>(R.id.tvRight).performClick()
        val form = AccountScreens.fragmentView(login, "LoginPasswordFragment")
        // The consent box must be ticked before the password login is accepted.
        form.findViewById<View>(R.id.vCheckBox).performClick()
        form.findViewById<EditText>(R.id.ed_login_account).setText(phone)
        form.findViewById<EditText>(R.id.ed_login_password).setText(password)
        form.findViewById<View>(R.id.btn_login).performClick()
        assertTrue("logged in", idle(30000) { login.isFinishing })
        assertTrue(AccountUtils.hasLogined())

        // The login screen closes and Android hands its result to the page that started it for one.
        ShadowToast.reset()
        // Robolectric does not deliver activity results by itself, so the login screen's result
        // code and intent are handed to the play page as onActivityResult would receive them.
        shadowOf(play).receiveResult(asked, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        // Runs the queued work so the play page's result handling raises its toast before the
        // check.
        idle()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_success), ShadowToast.getTextOfLatestToast())
    }

    /** Logged out, opens the first case and taps like on its card: the play page, the card and the screen the app starts. */
    private fun likeLoggedOut(main: FragmentActivity): Triple<ComVideoPlayActivity, View, Intent> {
        // Clearing here makes the like run with no session, whatever state openMain left behind.
        AccountUtils.clearAccountInfo()
        val play = WatchCase.open(CreateTab.tapFirstCase(main))
        val card = play.findViewById<ViewGroup>(R.id.bottom_container).getChildAt(0)
        AccountScreens.drain()
        card.findViewById<View>(R.id.iv_collection).performClick()
        idle()
        // The non-null assertion fails the test if the like tap started no screen at all.
        return Triple(play, card, nextStarted()!!)
    }

    @Test
    fun aUserWithoutAPhoneIsSentToBindOne() {
        AccountScreens.loggedOut()
        // Resets to logged out, then signs in an account with no phone, which the two assertions
        // below confirm.
        AccountScreens.loggedInWithoutPhone()
        val main = CreateTab.openMain(login = false)
        assertTrue(AccountUtils.hasLogined())
        assertFalse(AccountMgr.isBindPhone())

        val play = WatchCase.open(CreateTab.tapFirstCase(main))
        val comments = WatchCase.openComments(play, play.findViewById<ViewGroup>(R.id.bottom_container).getChildAt(0))
        ShadowToast.reset()
        WatchCase.tapWriteComment(comments)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.please_bind_phone), ShadowToast.getTextOfLatestToast())
        // A missing phone routes the comment tap to BindPhoneActivity instead of the editor.
        assertEquals(BindPhoneActivity::class.java.name, nextStarted()!!.component!!.className)
        assertNull("no editor", shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow)
        assertFalse(TestBackend.server.served.any { it.endsWith("/finder/reply") })
    }
}
