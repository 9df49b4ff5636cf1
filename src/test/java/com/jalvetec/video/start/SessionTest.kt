/*
 * Checks that MainActivity refreshes the session and what happens when another device logs in. It
 * saves user id 0, starts MainActivity, and polls until the refresh writes a nonzero id. A raw
 * OkHttp login to the same TestBackend then plays the login on a second device. A refresh
 * requested through AccountViewModel must then start MultiDeviceLoginActivity with the saved
 * account cleared. Tapping its button starts LoginActivity.
 */
package com.jalvetec.video.start

import android.content.Intent
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.jalvetec.business.http.TestBackend
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.video.MainActivity
import com.jalvetec.video.R
import com.jalvetec.video.account.MultiDeviceLoginActivity
import com.jalvetec.video.account.vm.AccountViewModel
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.start.StartScreens.nextStarted
import com.jalvetec.video.start.StartScreens.start
import com.jalvetec.video.vm.Injection
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** MainActivity refreshes the session; a kicked-out answer leads to MultiDeviceLoginActivity, then LoginActivity. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {

    @Test
    fun refreshKeepsTheSessionAndALoginElsewhereShowsTheKickedOutScreen() {
        val server = TestBackend.start()
        val (phone, password) = TestBackend.newAccount()
        // Zero is what the wait below treats as "no user yet", so it passes only once the refresh
        // stores a real id.
        AccountUtils.saveUserId(0L)
        val main = start(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)) as FragmentActivity
        assertTrue("session refreshed", idle(30000) { AccountUtils.getUserId() != 0L })

        // The same account logs in on another device.
        OkHttpClient().newCall(Request.Builder().url(server.baseUrl + "login")
            .post(FormBody.Builder().add("account", phone).add("psw", password).build()).build()).execute().close()
        // ViewModelProvider returns the same instance for the same owner and class, so this is
        // MainActivity's own AccountViewModel, not a new one.
        ViewModelProvider(main, Injection.provideViewModelFactory()).get(AccountViewModel::class.java).requestRefreshSession()
        var next: Intent? = null
        // nextStarted pops one intent per call, so the lambda keeps the popped intent; calling it
        // again would return the next one or null.
        assertTrue("kicked-out screen", idle(30000) { nextStarted()?.also { next = it } != null })
        assertEquals(MultiDeviceLoginActivity::class.java.name, next!!.component!!.className)
        // CookieJudgeInterceptor cleared the account on the 4001 answer.
        assertEquals(0L, AccountUtils.getUserId())

        val kicked = start(next!!)
        // No idle runs between the click and the check, so the click handler must ask for
        // LoginActivity at once.
        kicked.findViewById<TextView>(R.id.tvLoginAgain).performClick()
        assertEquals("com.jalvetec.video.account.LoginActivity", nextStarted()!!.component!!.className)
    }
}
