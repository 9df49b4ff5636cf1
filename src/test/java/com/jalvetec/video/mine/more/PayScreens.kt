package com.jalvetec.video.mine.more

import android.app.Activity
import android.view.View
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.http.TestBackend
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.pay.entity.WalletHistoryEntity
import com.jalvetec.video.MainActivity
import com.jalvetec.video.MineFragment
import com.jalvetec.video.R
import com.jalvetec.video.account.AccountScreens
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.start.StartScreens.idle
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.Shadows.shadowOf

/** What the VIP, wallet and purchase history tests share. */
object PayScreens {

    /** A new account with [coins] logged in by the start's session refresh; MainActivity on the Mine tab. Returns (Mine tab, phone). */
    fun mineTab(coins: Int = 0): Pair<MineFragment, String> {
        TestBackend.start()
        val (phone, _) = TestBackend.newAccount()
        if (coins > 0) TestBackend.server.setCoinBalance(phone, coins)
        AccountUtils.saveUserId(0L)
        val main = StartScreens.start(AccountScreens.mainIntent()) as MainActivity
        assertTrue("session", idle(30000) { AccountUtils.hasLogined() })
        main.findViewById<View>(R.id.tvMine).performClick()
        AccountScreens.fragmentView(main, "MineFragment")
        return Pair(main.supportFragmentManager.findFragmentByTag("MineFragment") as MineFragment, phone)
    }

    /** Starts the activity of class [cls] that the app asked for (waiting up to 30 s for the ask). */
    fun <T : Activity> open(cls: Class<T>): T = cls.cast(StartScreens.start(StartScreens.started(cls)))!!

    /** The message of the next alert dialog shown after [before] (up to 30 s), or null. */
    fun nextAlert(before: android.app.AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()): String? {
        idle(30000) { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== before && it.isShowing } }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it !== before } ?: return null
        return shadowOf(dialog).message?.toString()
    }

    /** The logged-in account's orders of a history [type] (1 purchases, 7 recharges), as the server keeps them. */
    fun orders(type: Int): List<WalletHistoryEntity> =
        RetrofitMgr.commonRetrofit.create(JalveTecApi.PayApi::class.java).requestPayHistory(type).blockingGet().data!!
}
