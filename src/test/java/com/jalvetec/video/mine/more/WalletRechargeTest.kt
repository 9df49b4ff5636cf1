/*
 * Checks recharging from the wallet against the test backend. A fresh account seeded with 12 coins
 * opens the wallet, which must show 12. The recharge screen's three packages are then listed, and
 * the second one is bought by WeChat and cancelled. Afterwards the server must hold exactly one
 * unpaid recharge order (history type 7) and no purchase orders (type 1), the balance must still
 * be 12, and the recharge history screen must list that order.
 */
package com.jalvetec.video.mine.more

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.http.TestBackend
import com.jalvetec.video.R
import com.jalvetec.video.mine.activity.MineWalletActivity
import com.jalvetec.video.mine.activity.PayHistoryActivity
import com.jalvetec.video.mine.activity.RechargeActivity
import com.jalvetec.video.mine.more.PayScreens.nextAlert
import com.jalvetec.video.mine.more.PayScreens.open
import com.jalvetec.video.pay.PayActivity
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.start.StartScreens.texts
import com.jalvetec.video.wxapi.WXPayEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** From the Mine tab: the wallet shows the balance, recharging makes an unpaid order listed as a recharge. */
@RunWith(RobolectricTestRunner::class)
class WalletRechargeTest {

    @Test
    fun rechargeMakesAnUnpaidRechargeOrder() {
        // The 12 coins are set on the server before login, so both the wallet's shown balance and
        // the final balance check come from the server.
        val (mine, phone) = PayScreens.mineTab(coins = 12)
        mine.requireView().findViewById<View>(R.id.tvWallet).performClick()
        val wallet = open(MineWalletActivity::class.java)
        assertTrue("balance", idle(30000) { wallet.findViewById<TextView>(R.id.tvCoinNum).text.toString() == "12" })

        wallet.findViewById<View>(R.id.tvCharge).performClick()
        val recharge = open(RechargeActivity::class.java)
        val rcv = recharge.findViewById<RecyclerView>(R.id.rcv)
        assertTrue("prices listed", idle(30000) { rcv.adapter!!.itemCount == 3 })
        StartScreens.layOut(recharge.window.decorView)
        assertEquals(listOf("60币", "300币", "1000币"), texts(rcv))
        // Row 1 is the 300币 package, which the pay sheet prices at ¥ 30.
        rcv.getChildAt(1).performClick()
        recharge.findViewById<View>(R.id.tvRecharge).performClick()
        val pay = open(PayActivity::class.java)
        // The coin pay option is not shown when the item being bought is coins.
        assertFalse("no coins for coins", pay.findViewById<View>(R.id.tvCoinPay).isShown)
        val tvPay = pay.findViewById<TextView>(R.id.tvPay)
        assertEquals("¥ 30 立即支付", tvPay.text.toString().trim())
        tvPay.performClick()
        open(WXPayEntryActivity::class.java)
        // Null accepts any shown alert, since this test has shown none before.
        assertEquals(pay.getString(R.string.pay_cancel), nextAlert(null))

        // single fails unless the server holds exactly one recharge order.
        val order = PayScreens.orders(7).single()
        assertEquals("300币", order.goodsBody)
        assertEquals(0, order.status)
        assertEquals(0, TestBackend.server.orderStatus(order.tradeNo))
        assertTrue(PayScreens.orders(1).isEmpty())
        // The cancelled recharge leaves the balance at the seeded 12.
        assertEquals(12, TestBackend.server.coinBalance(phone))

        wallet.findViewById<View>(R.id.tvRechargeHistory).performClick()
        val history = open(PayHistoryActivity::class.java)
        val list = history.findViewById<RecyclerView>(R.id.rcv)
        assertTrue("recharge listed", idle(30000) { list.adapter!!.itemCount == 1 })
        StartScreens.layOut(history.window.decorView)
        // The history row shows the package with the 充值 prefix and the price without the space the
        // pay sheet uses.
        assertTrue(texts(list).toString(), texts(list).containsAll(listOf("充值 300币", "¥30")))
    }
}
