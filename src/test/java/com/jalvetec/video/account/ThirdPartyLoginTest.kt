/*
 * Checks the WeChat, QQ and Weibo icons on the verify-code login form. Before the consent box is
 * ticked, a tap only shows a toast with the consent text. Once vCheckBox is ticked, each
 * platform's sign-in reports that it is unavailable, and the user stays logged out with the login
 * screen still open.
 */
package com.jalvetec.video.account

import android.view.View
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.video.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** QQ / WeChat / Weibo login needs consent; the UMeng stand-in reports failure and the screen shows it. */
@RunWith(RobolectricTestRunner::class)
class ThirdPartyLoginTest {

    @Test
    fun thirdPartyLoginAsksForConsentThenShowsThePlatformsFailure() {
        AccountScreens.loggedOut()
        val login = AccountScreens.loginFromMineTab()
        val form = AccountScreens.fragmentView(login, "LoginVerifyCodeFragment")

        form.findViewById<View>(R.id.iv_login_wechat).performClick()
        assertTrue(AccountScreens.awaitToast()!!.contains("隐私政策"))

        form.findViewById<View>(R.id.vCheckBox).performClick()
        // Each name is the platform identifier expected inside that icon's failure toast.
        for ((id, name) in listOf(R.id.iv_login_wechat to "WEIXIN", R.id.iv_login_qq to "QQ", R.id.iv_login_weibo to "SINA")) {
            form.findViewById<View>(id).performClick()
            assertEquals("Sign-in with $name is not available", AccountScreens.awaitToast())
        }
        assertFalse(AccountUtils.hasLogined())
        assertFalse(login.isFinishing)
    }
}
