/*
 * A WeChat user with no phone is logged in, then BindPhoneActivity is opened directly. The test
 * enters a fresh phone number, asks for a code, reads that code from the test server and submits
 * it. It then checks the success toast, that the screen closes, and that the phone is bound both
 * locally and on the server. Finally AccountSecurityActivity must show phone and WeChat as bound
 * and Weibo as not bound.
 */
package com.jalvetec.video.account

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.video.R
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.start.StartScreens.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A user without a phone binds one in BindPhoneActivity (where CommentView sends them). */
@RunWith(RobolectricTestRunner::class)
class BindPhoneTest {

    @Test
    fun commentingWithoutAPhoneLeadsToBindingOne() {
        // The server handle is kept to read the verification code it issued.
        val server = AccountScreens.loggedOut()
        AccountScreens.loggedInWithoutPhone()
        assertFalse(AccountMgr.isBindPhone())

        val main = StartScreens.start(AccountScreens.mainIntent())
        // Empties the record of started activities left by MainActivity's start.
        AccountScreens.drain()
        // CommentView sends a user without a phone here (CommentGateTest); the screen starts as it starts it.
        val bind = StartScreens.start(android.content.Intent(main, BindPhoneActivity::class.java))

        // "136" plus a random 8-digit number from 10000000 up, so each run binds an 11-digit
        // number the server has not seen.
        val phone = "136" + (10000000 + (Math.random() * 89999999).toInt())
        val getCode = bind.findViewById<TextView>(R.id.btn_bind_get_code)
        val next = bind.findViewById<View>(R.id.btn_bind_phone_next)
        // The get-code button stays disabled and shows its hint until a phone number is entered.
        assertFalse(getCode.isEnabled)
        assertEquals(ViewUtils.getString(R.string.hint_get_verify_code), getCode.text.toString())
        bind.findViewById<EditText>(R.id.ed_bind_phone_account).setText(phone)
        assertTrue(getCode.isEnabled)
        getCode.performClick()
        // Waits for the server to record a code and for the button to disable itself after
        // sending.
        assertTrue("code sent", idle(30000) { server.lastCode(phone) != null && !getCode.isEnabled })
        bind.findViewById<EditText>(R.id.ed_bind_phone_verify_code).setText(server.lastCode(phone))
        // Next becomes enabled once both phone and code are filled.
        assertTrue(next.isEnabled)
        next.performClick()

        assertEquals(ViewUtils.getString(R.string.account_phone_bind_success), AccountScreens.awaitToast())
        assertTrue(bind.isFinishing)
        // Binding updates the locally kept account as well as the server.
        assertTrue(AccountMgr.isBindPhone())
        assertEquals(phone, AccountScreens.serverUser().phone)

        // Account security shows what this WeChat user has bound: phone and WeChat, not Weibo.
        val security = StartScreens.start(android.content.Intent(main, AccountSecurityActivity::class.java))
        val bound = ViewUtils.getString(R.string.bind_status_bind)
        val none = ViewUtils.getString(R.string.bind_status_none)
        assertEquals(bound, security.findViewById<TextView>(R.id.tvPhoneValue).text.toString())
        assertEquals(bound, security.findViewById<TextView>(R.id.tvWechatValue).text.toString())
        assertEquals(none, security.findViewById<TextView>(R.id.tvWeiboValue).text.toString())
    }
}
