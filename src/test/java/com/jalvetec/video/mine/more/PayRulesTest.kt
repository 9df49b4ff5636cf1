/*
 * Gives a fresh backend account a chosen coin balance, opens PayActivity with the extras for plan
 * 901 (1 month, price 30) and selects coin payment. paySheet waits until the sheet shows that
 * balance, so each test starts from a known state. The tests then check the sheet against the
 * backend. With 29 coins the button offers recharge and the API refuses the order with 412. With
 * 100 coins a pay-type-7 order is created but stays unpaid, and the balance and VIP flag do not
 * change.
 */
package com.jalvetec.video.mine.more

import com.jalvetec.video.start.StartScreens.startedActivity
import android.content.Intent
import android.widget.TextView
import androidx.core.os.bundleOf
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.http.TestBackend
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.video.R
import com.jalvetec.video.account.AccountScreens
import com.jalvetec.video.mine.activity.RechargeActivity
import com.jalvetec.video.pay.PayActivity
import com.jalvetec.video.start.StartScreens.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that VIP purchase and wallet recharge rest on: coins pay only what the balance covers, and no payment makes an order paid. */
@RunWith(RobolectricTestRunner::class)
class PayRulesTest {

    /** The pay sheet as the VIP center opens it for the 1-month plan (30 yuan), with a new account holding [coins]. */
    private fun paySheet(coins: Int): Pair<PayActivity, String> {
        TestBackend.start()
        val (phone, _) = TestBackend.newAccount()
        // Sets the balance before the activity starts, so its first balance read sees it.
        TestBackend.server.setCoinBalance(phone, coins)
        val intent = Intent(RuntimeEnvironment.getApplication(), PayActivity::class.java).putExtras(bundleOf(
            "PAY_PROGRAM_TYPE" to 1, "id" to "901", "KEY_PAY_PROGRAM_PRICE" to "30",
            "KEY_PAY_PROGRAM_VIP_MONTH" to "1", "KEY_PAY_PROGRAM_VIP_LEVEL_NAME" to "月度会员"))
        val pay = Robolectric.buildActivity(PayActivity::class.java, intent).setup().get()
        pay.findViewById<TextView>(R.id.tvCoinPay).performClick()
        // Waits for the label format (剩余:N), for example (剩余:29).
        assertTrue("balance", idle(30000) { pay.findViewById<TextView>(R.id.tvCoinNum).text.toString() == "(剩余:$coins)" })
        return Pair(pay, phone)
    }

    @Test
    fun shortCoinBalanceSendsToRechargeAndIsRefused() {
        // 29 coins is one short of the price 30.
        val (pay, phone) = paySheet(29)
        val tvPay = pay.findViewById<TextView>(R.id.tvPay)
        assertEquals(pay.getString(R.string.go_recharge_desc), tvPay.text.toString())
        tvPay.performClick()
        assertNotNull(startedActivity(RechargeActivity::class.java.name))
        assertTrue(pay.isFinishing)

        val api = RetrofitMgr.commonRetrofit.create(JalveTecApi.PayApi::class.java)
        // Even sent straight to the API with type 3, the order for the same plan gets code 412.
        // PayScreens.orders(0) stays empty and the balance stays 29.
        assertEquals(412, api.requestVipPayOrderInfo("1", "901", 3, anonymousId = "a").blockingGet().code)
        assertTrue(PayScreens.orders(0).isEmpty())
        assertEquals(29, TestBackend.server.coinBalance(phone))
    }

    @Test
    fun coinPaymentWithEnoughCoinsLeavesTheOrderUnpaid() {
        val (pay, phone) = paySheet(100)
        val tvPay = pay.findViewById<TextView>(R.id.tvPay)
        // With 100 coins the button shows the price 30. trim drops the label's surrounding spaces.
        assertEquals("来画币 30 立即支付", tvPay.text.toString().trim())
        tvPay.performClick()
        assertEquals("来画币支付未完成，订单未支付", AccountScreens.awaitToast())

        // PayScreens.orders(1) holds exactly one order, yet its own status and the server's record
        // are both 0. The balance stays 100 and the refreshed session has no video VIP.
        val order = PayScreens.orders(1).single()
        assertEquals(7, order.payType)
        assertEquals(0, order.status)
        assertEquals(0, TestBackend.server.orderStatus(order.tradeNo))
        assertEquals(100, TestBackend.server.coinBalance(phone))
        assertFalse(AccountScreens.accountApi().requestRefreshSession().blockingGet().data!!.isVideoVip)
        // The sheet stays open after the failure, unlike the short-balance case where it finishes.
        assertFalse(pay.isFinishing)
    }
}
