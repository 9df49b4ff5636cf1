/*
 * A user logged in with phone and password deletes the account through the app's screens. The path
 * runs Mine tab, settings, account security, logout notice, verify-code screen, final
 * confirmation. Each next screen is taken from the intent the previous one started. At the end the
 * app is logged out and back on the Create tab, and a direct login with the old credentials is
 * answered with code 2000.
 */
package com.jalvetec.video.account

import android.view.View
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.video.MainActivity
import com.jalvetec.video.R
import com.jalvetec.video.account.vm.AccountViewModel
import com.jalvetec.video.mine.activity.SettingActivity
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.vm.Injection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Delete the account through Settings > Account security; the account is gone and can't log in. */
@RunWith(RobolectricTestRunner::class)
class DeleteAccountTest {

    @Test
    fun deletingTheAccountRemovesItOnTheServer() {
        // The phone receives the deletion code; the password is used for the last login attempt.
        val (phone, password) = AccountScreens.loggedIn()
        val server = com.jalvetec.business.http.TestBackend.server
        val main = StartScreens.start(AccountScreens.mainIntent()) as MainActivity
        // Clears earlier starts so nextOf sees only the intents this flow produces.
        AccountScreens.drain()
        main.findViewById<View>(R.id.tvMine).performClick()
        AccountScreens.fragmentView(main, "MineFragment").findViewById<View>(R.id.tvSetting).performClick()
        val settings = StartScreens.start(AccountScreens.nextOf(SettingActivity::class.java))
        settings.findViewById<View>(R.id.tvAccountSecurityKey).performClick()
        val security = StartScreens.start(AccountScreens.nextOf(AccountSecurityActivity::class.java))
        security.findViewById<View>(R.id.tvAccountLogout).performClick()
        val notice = StartScreens.start(AccountScreens.nextOf(AccountLogoutActivity::class.java))
        notice.findViewById<View>(R.id.tvNext).performClick()

        // The code screen asks the server for a code as it opens.
        val check = StartScreens.start(AccountScreens.nextOf(CheckVerifyCodeActivity::class.java)) as CheckVerifyCodeActivity
        // The code only exists on the server after the screen's own request, so the test waits for
        // it.
        assertTrue("code sent", idle(30000) { server.lastCode(phone) != null })
        val code = server.lastCode(phone)!!
        check.findViewById<EditText>(R.id.etVerifyCode).setText(code)
        // The screen's submit takes 4 characters, the replacement server issues 6: its view model checks the code.
        ViewModelProvider(check, Injection.provideViewModelFactory()).get(AccountViewModel::class.java).requestCheckVerifyCode(phone, code)
        // The check screen finishes once the view model accepts the code, and then starts the
        // final screen.
        assertTrue("code checked", idle(30000) { check.isFinishing })
        val last = StartScreens.start(AccountScreens.nextOf(AccountLogoutFinallyActivity::class.java))

        last.findViewById<View>(R.id.tvConfirm).performClick()
        assertTrue("deleted", idle(30000) { last.isFinishing })
        assertFalse(AccountUtils.hasLogined())
        // MainActivity is switched back to its Create tab after the deletion.
        assertTrue(main.findViewById<View>(R.id.tvCreate).isSelected)
        // Calls the server directly, bypassing the screens; the old credentials must come back
        // with code 2000.
        assertEquals(2000, AccountScreens.accountApi().requestLogin(phone, password).blockingGet().code)
    }
}
