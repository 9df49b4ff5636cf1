/*
 * Opens the login screen from the Mine tab while one-click login cannot be used. The test reads
 * the screen's own AccountViewModel and checks that no token was obtained and no one-click status
 * arrived. The user must stay logged out on an open screen showing the SMS-code form, the tvRight
 * switch and no password fragment.
 */
package com.jalvetec.video.account

import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.video.R
import com.jalvetec.video.account.vm.AccountViewModel
import com.jalvetec.video.vm.Injection
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One-click login is unavailable (JVerification stand-in), so the login screen offers the SMS-code login. */
@RunWith(RobolectricTestRunner::class)
class OneClickLoginTest {

    @Test
    fun unavailableOneClickLoginFallsBackToTheSmsCodeForm() {
        AccountScreens.loggedOut()
        val login = AccountScreens.loginFromMineTab()
        val form = AccountScreens.fragmentView(login, "LoginVerifyCodeFragment")
        // Keyed on the activity, this returns the same view model the login screen uses.
        val vm = ViewModelProvider(login, Injection.provideViewModelFactory()).get(AccountViewModel::class.java)
        // No token, no status: nothing was sent to the server's one-click login.
        assertNull(vm.mJiGuangTokenObserver.value)
        assertNull(vm.mOneKeyLoginStatusCodeObserver.value)
        assertFalse(AccountUtils.hasLogined())
        assertFalse(login.isFinishing)

        assertTrue(form.isShown)
        assertTrue(form.findViewById<View>(R.id.ed_login_code).isShown)
        assertTrue(login.findViewById<View>(R.id.tvRight).isShown)
        // The password form is only added after tvRight is pressed, as PasswordLoginTest does.
        assertNull(login.supportFragmentManager.findFragmentByTag("LoginPasswordFragment"))
    }
}
