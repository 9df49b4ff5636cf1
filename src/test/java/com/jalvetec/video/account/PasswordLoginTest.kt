/*
 * Password login through the login screen opened from the Mine tab. The test first checks that the
 * form asks for privacy-policy consent, ignores an empty phone field and rejects a wrong password
 * with a toast. It then logs in with the right password. The login screen then finishes, the
 * account is kept locally, and the started MainActivity's Mine tab shows the account's nickname.
 */
package com.jalvetec.video.account

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.video.MainActivity
import com.jalvetec.video.R
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.start.StartScreens.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Password login; an empty phone or wrong password is refused; the Mine tab then shows the user. */
@RunWith(RobolectricTestRunner::class)
class PasswordLoginTest {

    @Test
    fun passwordLoginRefusesBadInputThenLogsInAndTheMineTabShowsTheUser() {
        AccountScreens.loggedOut()
        val (phone, password) = com.jalvetec.business.http.TestBackend.newAccount()
        // Clears again so the login screen starts logged out, whatever creating the account left
        // stored.
        AccountUtils.clearAccountInfo()
        val login = AccountScreens.loginFromMineTab()
        // tvRight switches the login screen from the SMS-code form to the password form.
        login.findViewById<View>(R.id.tvRight).performClick()
        val form = AccountScreens.fragmentView(login, "LoginPasswordFragment")
        assertTrue(form.isShown)
        val account = form.findViewById<EditText>(R.id.ed_login_account)
        val pwd = form.findViewById<EditText>(R.id.ed_login_password)
        val button = form.findViewById<View>(R.id.btn_login)

        // Without consent the app asks for it.
        account.setText(phone)
        pwd.setText(password)
        button.performClick()
        // Without the consent checkbox, a login is answered by a toast mentioning the privacy
        // policy (隐私政策).
        assertTrue(AccountScreens.awaitToast()!!.contains("隐私政策"))
        form.findViewById<View>(R.id.vCheckBox).performClick()

        // An empty phone field: the button is not ready and nothing is sent.
        account.setText("")
        // isSelected marks the button as ready, and it is off while the phone field is empty.
        assertFalse(button.isSelected)
        button.performClick()
        // A short wait in which an unwanted request could complete; the user must still be logged
        // out.
        idle(500)
        assertFalse(AccountUtils.hasLogined())

        account.setText(phone)
        pwd.setText("wrong-password")
        assertTrue(button.isSelected)
        button.performClick()
        // The server's wrong-password message (密码错误) is shown as a toast.
        assertEquals("密码错误", AccountScreens.awaitToast())
        assertFalse(AccountUtils.hasLogined())

        pwd.setText(password)
        button.performClick()
        // The login screen finishes once the login succeeds.
        assertTrue("logged in", idle(30000) { login.isFinishing })
        assertTrue(AccountUtils.hasLogined())
        assertEquals(phone, AccountMgr.getAccountInfo()!!.phone)

        // The successful login starts MainActivity.
        val main = StartScreens.start(AccountScreens.nextOf(MainActivity::class.java)) as MainActivity
        main.findViewById<View>(R.id.tvMine).performClick()
        val mine = AccountScreens.fragmentView(main, "MineFragment")
        assertEquals(AccountMgr.getAccountInfo()!!.nickname, mine.findViewById<TextView>(R.id.tvName).text.toString())
    }
}
