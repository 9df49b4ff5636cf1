package com.jalvetec.video.account

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.jalvetec.business.data.UserEntity
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.http.TestBackend
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.video.MainActivity
import com.jalvetec.video.R
import com.jalvetec.video.start.StartScreens
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** What the account tests share: a logged-out start, the login screen from the Mine tab, a logged-in user. */
object AccountScreens {

    /** Logged out (the app's own clear), with the replacement server running. */
    fun loggedOut(): server.BackendServer {
        val s = TestBackend.start()
        AccountUtils.clearAccountInfo()
        return s
    }

    fun mainIntent() = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)

    /** MainActivity, then the Mine tab while logged out: the app opens LoginActivity. */
    fun loginFromMineTab(): LoginActivity {
        val main = StartScreens.start(mainIntent())
        // The start's logged-out session refresh is refused (403, which clears the account): let it
        // land before logging in.
        StartScreens.idle(30000) { sessionRefreshAnswered() }
        drain()
        main.findViewById<View>(R.id.tvMine).performClick()
        val next = StartScreens.nextStarted()!!
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        return StartScreens.start(next) as LoginActivity
    }

    /** The start's session refresh was served and its answer handled. */
    fun sessionRefreshAnswered(): Boolean = TestBackend.server.served.any { it.endsWith("/session/new") } && callsAnswered()

    /** No server call of the app's is still running: each answer has been taken in. */
    fun callsAnswered(): Boolean =
        (RetrofitMgr.commonRetrofit.callFactory() as okhttp3.OkHttpClient).dispatcher().runningCallsCount() == 0

    /** The shown fragment's root view of [activity] with [tag], once it is there. */
    fun fragmentView(activity: FragmentActivity, tag: String): View {
        StartScreens.idle(30000) { activity.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return activity.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    }

    /** Forgets the activities started so far. */
    fun drain() {
        while (StartScreens.nextStarted() != null) Unit
    }

    /** Waits for the app's next toast and returns its text. */
    fun awaitToast(timeoutMs: Long = 30000): String? {
        ShadowToast.reset()
        StartScreens.idle(timeoutMs) { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * A registered account logged in and kept as the app keeps it after a login (session cookie,
     * user id, AccountMgr). Returns (phone, password).
     */
    fun loggedIn(): Pair<String, String> {
        loggedOut()
        val account = TestBackend.newAccount()
        val user = accountApi().requestRefreshSession().blockingGet().data!!
        AccountUtils.saveUserId(user.id)
        AccountMgr.saveAccountInfo(user)
        return account
    }

    /** A WeChat account (no phone), logged in the way the app keeps a login. */
    fun loggedInWithoutPhone() {
        val api = accountApi()
        api.requestThirdLogin(mapOf("name" to "wx user", "gender" to "1", "iconurl" to "", "platform" to "wechat",
            "usid" to "wx" + System.nanoTime())).blockingGet()
        val user = api.requestRefreshSession().blockingGet().data!!
        AccountUtils.saveUserId(user.id)
        AccountMgr.saveAccountInfo(user)
    }

    fun accountApi(): JalveTecApi.AccountApi = RetrofitMgr.commonRetrofit.create(JalveTecApi.AccountApi::class.java)

    /** The server's view of the logged-in user. */
    fun serverUser(): UserEntity = RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.UserApi::class.java)
        .loadUserInfo().blockingGet().data!!

    fun nextOf(expected: Class<out Activity>): Intent {
        var next: Intent? = null
        StartScreens.idle(30000) { next = StartScreens.nextStarted(); next != null }
        assertEquals(expected.name, next!!.component!!.className)
        return next!!
    }
}
