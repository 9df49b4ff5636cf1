package com.jalvetec.video.create

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.jalvetec.business.http.TestBackend
import com.jalvetec.framework.utils.AppUtils
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.video.MainActivity
import com.jalvetec.video.start.StartScreens
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment

/** What the Create-tab tests share: the server, an optional signed-in account and MainActivity on its Create tab. */
object CreateTab {

    /**
     * Starts the server replacement and signs a new account in without opening MainActivity (whose case list
     * can't lay out yet), and returns a plain activity to host view models.
     */
    fun signedInHost(): FragmentActivity {
        com.jalvetec.laihuabase.illustrate.IllustrateModelMgr.release()
        TestBackend.start()
        TestBackend.newAccount()
        val me = com.jalvetec.laihuabase.http.RetrofitMgr.commonRetrofit
            .create(com.jalvetec.business.http.JalveTecApi.AccountApi::class.java).requestRefreshSession().blockingGet().data!!
        AccountUtils.saveUserId(me.id)
        assertTrue(AccountUtils.hasLogined())
        return org.robolectric.Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    /** Starts the server replacement, signs a new account in when [login], and opens MainActivity. */
    fun openMain(login: Boolean = true): FragmentActivity {
        // The editor's onDestroy releases the presentation model; tests sharing a JVM start from that state.
        com.jalvetec.laihuabase.illustrate.IllustrateModelMgr.release()
        TestBackend.start()
        SPUtils.putBoolean("KEY_AGREE_PRIVACY", true)
        SPUtils.putBoolean("KEY_SHOW_GUIDE", false)
        SPUtils.putInt("KEY_SPLASH_VERSION_CODE", AppUtils.getAppVersionCode())
        if (login) {
            AccountUtils.clearAccountInfo()
            TestBackend.newAccount()
            AccountUtils.saveUserId(0L)
        }
        val main = StartScreens.start(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)) as FragmentActivity
        if (login) assertTrue("session refreshed", StartScreens.idle(5000) { AccountUtils.getUserId() != 0L })
        return main
    }
}
