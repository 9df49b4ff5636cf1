/*
 * Drives the forgot-password flow end to end against TestBackend. A fresh account is created but
 * not signed in, and the Mine tab's login screen is switched to password login, whose forget link
 * starts ForgetPasswordActivity. That screen's single next button advances through the phone
 * check, the code step and the new password, with each step confirmed by a toast or a polled wait.
 * The SMS code is read back from the server's lastCode record, and a final login request with the
 * new password proves the server stored it.
 */
package com.jalvetec.video.account

import android.view.View
import android.widget.EditText
import com.jalvetec.business.http.TestBackend
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.video.R
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.start.StartScreens.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Reset password from the password login: phone check, code, new password; the new one logs in. */
@RunWith(RobolectricTestRunner::class)
class ResetPasswordTest {

    @Test
    fun forgottenPasswordIsResetWithTheSmsCode() {
        // The returned server is kept so the code sent to the phone can be read back later.
        val server = AccountScreens.loggedOut()
        val (phone, _) = TestBackend.newAccount()
        // Clears the local session so the reset runs logged out, which is checked again after
        // success.
        AccountUtils.clearAccountInfo()
        val login = AccountScreens.loginFromMineTab()
        // tvRight switches the login screen to its password form, the one that holds the
        // forget-password link.
        login.findViewById<View>(R.id.tvRight).performClick()
        AccountScreens.fragmentView(login, "LoginPasswordFragment").findViewById<View>(R.id.tv_forget_pwd).performClick()
        // nextOf yields the intent the forget link started; StartScreens.start then launches it as
        // an activity.
        val reset = StartScreens.start(AccountScreens.nextOf(ForgetPasswordActivity::class.java))
        val account = reset.findViewById<EditText>(R.id.ed_forget_pwd_account)
        val next = reset.findViewById<View>(R.id.btn_forget_pwd_next)

        // The app's own phone rule.
        account.setText("23800000000")
        next.performClick()
        assertEquals(ViewUtils.getString(R.string.phone_num_error), AccountScreens.awaitToast())

        // Step 1: the account exists, the code step shows.
        account.setText(phone)
        next.performClick()
        assertTrue("code step", idle(30000) { reset.findViewById<View>(R.id.ed_forget_pwd_verify_code).isShown })

        reset.findViewById<View>(R.id.btn_forget_get_code).performClick()
        // The code request is asynchronous, so this polls for up to 30000 until the server has
        // recorded a code for the phone.
        assertTrue("code sent", idle(30000) { server.lastCode(phone) != null })
        val pwd = reset.findViewById<EditText>(R.id.ed_forget_pwd_pwd)
        // The five-character password, sent together with a valid code, must be refused locally
        // with password_too_short.
        pwd.setText("12345")
        reset.findViewById<EditText>(R.id.ed_forget_pwd_verify_code).setText(server.lastCode(phone))
        next.performClick()
        assertEquals(ViewUtils.getString(R.string.password_too_short), AccountScreens.awaitToast())

        pwd.setText("new-password")
        next.performClick()
        assertEquals(ViewUtils.getString(R.string.reset_pwd_success_and_go_login), AccountScreens.awaitToast())
        // On success the reset screen finishes itself without logging the user in.
        assertTrue(reset.isFinishing)
        assertFalse(AccountUtils.hasLogined())
        assertEquals(200, AccountScreens.accountApi().requestLogin(phone, "new-password").blockingGet().code)
    }
}
