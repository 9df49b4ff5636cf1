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
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** SMS-code login from the Mine tab; a wrong code is refused; the Mine tab then shows the user. */
@RunWith(RobolectricTestRunner::class)
class SmsCodeLoginTest {

    @Test
    fun codeLoginRefusesAWrongCodeThenLogsInAndTheMineTabShowsTheUser() {
        val server = AccountScreens.loggedOut()
        val phone = "137" + (10000000 + (Math.random() * 89999999).toInt())
        val login = AccountScreens.loginFromMineTab()
        val form = AccountScreens.fragmentView(login, "LoginVerifyCodeFragment")
        val getCode = form.findViewById<TextView>(R.id.tv_login_get_code)

        // The code button waits for an 11-digit phone.
        form.findViewById<EditText>(R.id.ed_login_account).setText("1371234")
        assertFalse(getCode.isEnabled)
        form.findViewById<EditText>(R.id.ed_login_account).setText(phone)
        assertTrue(getCode.isEnabled)
        // The server stands in for the SMS gateway: it prints the code on its standard output.
        val printed = ByteArrayOutputStream()
        val out = System.out
        System.setOut(PrintStream(printed, true))
        try {
            getCode.performClick()
            assertTrue("code sent", idle(30000) { "verify code for $phone: " in printed.toString() && !getCode.isEnabled })
        } finally {
            System.setOut(out)
        }
        val code = printed.toString().substringAfter("verify code for $phone: ").lines().first().trim()
        assertEquals(server.lastCode(phone), code)
        // Mid-countdown, a digit of the phone removed and retyped leaves the code button disabled.
        val account = form.findViewById<EditText>(R.id.ed_login_account)
        account.text.delete(10, 11)
        account.text.append(phone.last())
        assertFalse("code button during the countdown", getCode.isEnabled)

        // A wrong code (4 digits, as the form asks) is refused with the server's reason.
        form.findViewById<View>(R.id.vCheckBox).performClick()
        form.findViewById<EditText>(R.id.ed_login_code).setText(if (code.startsWith("9")) "1234" else "9999")
        assertTrue(form.findViewById<View>(R.id.btn_login).isSelected)
        form.findViewById<View>(R.id.btn_login).performClick()
        assertNotNull(AccountScreens.awaitToast())
        assertFalse(AccountUtils.hasLogined())
        assertFalse(login.isFinishing)

        // The printed code typed into the form.
        form.findViewById<EditText>(R.id.ed_login_code).setText(code)
        form.findViewById<View>(R.id.btn_login).performClick()
        assertTrue("logged in", idle(30000) { login.isFinishing })
        assertTrue(AccountUtils.hasLogined())
        assertEquals(phone, AccountMgr.getAccountInfo()!!.phone)
        val toMain = AccountScreens.nextOf(MainActivity::class.java)

        val main = StartScreens.start(toMain)
        main.findViewById<View>(R.id.tvMine).performClick()
        val mine = AccountScreens.fragmentView(main as MainActivity, "MineFragment")
        assertTrue(mine.isShown)
        assertEquals(AccountMgr.getAccountInfo()!!.nickname, mine.findViewById<TextView>(R.id.tvName).text.toString())
    }
}
