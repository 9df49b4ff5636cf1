/*
 * Runs the VIP purchase flow against the test backend. vipPlans opens the VIP centre from a fresh
 * account's Mine tab and waits for its two plans; each test then picks the first plan and opens
 * the pay sheet. The first test pays once by WeChat and once by Alipay, both cancelled. It then
 * checks that the server holds two unpaid monthly orders of two different pay types and that the
 * user is still not a video VIP. The second test switches from coins to WeChat before the coin
 * balance answers and checks that the late answer leaves the WeChat price label.
 */
package com.jalvetec.video.mine.more

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.dao.VIPMgr
import com.jalvetec.business.http.TestBackend
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.video.R
import com.jalvetec.video.mine.more.PayScreens.nextAlert
import com.jalvetec.video.mine.more.PayScreens.open
import com.jalvetec.video.pay.PayActivity
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.start.StartScreens.texts
import com.jalvetec.video.vip.VipCenterActivity
import com.jalvetec.video.wxapi.WXPayEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** From the Mine tab: the VIP center lists the plans, the pay sheet makes an order, WeChat and Alipay end unpaid. */
@RunWith(RobolectricTestRunner::class)
class VipPurchaseTest {

    @Test
    fun buyingVipMakesAnUnpaidOrderAndTheGatesStayClosed() {
        val (center, rcv) = vipPlans()
        // texts collects the strings of the laid-out rows; the message prints them when a plan
        // name or price is missing.
        assertTrue(texts(rcv).toString(), texts(rcv).containsAll(listOf("1个月", "¥ 30", "12个月", "¥ 168")))

        // Row 0 is the one-month plan at ¥ 30, the price the pay sheet shows below.
        rcv.getChildAt(0).performClick()
        // Lets the click's work finish before the button text is read.
        idle()
        val tvOpen = center.findViewById<TextView>(R.id.tvOpen)
        assertEquals(center.getString(R.string.immediately_open), tvOpen.text.toString())
        tvOpen.performClick()
        val pay = open(PayActivity::class.java)
        val tvPay = pay.findViewById<TextView>(R.id.tvPay)
        assertEquals("¥ 30 立即支付", tvPay.text.toString().trim())

        // WeChat (chosen first): the order is made, WeChat answers through WXPayEntryActivity: cancelled.
        tvPay.performClick()
        open(WXPayEntryActivity::class.java)
        // Passing null accepts any shown alert, as none has been seen before; the Alipay check
        // below uses the default, the latest dialog at call time, so only a new alert counts.
        assertEquals(pay.getString(R.string.pay_cancel), nextAlert(null))
        // Alipay: cancelled too.
        pay.findViewById<View>(R.id.tvAliPay).performClick()
        // The same pay button, now with Alipay selected, makes the second order.
        tvPay.performClick()
        assertEquals(pay.getString(R.string.pay_cancel), nextAlert())

        val orders = PayScreens.orders(1)
        assertEquals(listOf("月度会员", "月度会员"), orders.map { it.goodsBody })
        // A set of exactly two values shows one order was made through each pay method.
        assertEquals(setOf(0, 1), orders.map { it.payType }.toSet())
        // Status 0 both in the app's history and in the server's own record means neither order
        // was marked paid.
        assertTrue(orders.all { it.status == 0 && TestBackend.server.orderStatus(it.tradeNo) == 0 })
        assertFalse(VIPMgr.instance.isVideoVip(AccountUtils.getUserId()))
        // A cancelled payment leaves the pay sheet open.
        assertFalse(pay.isFinishing)
    }

    @Test
    fun switchingFromCoinsToWechatBeforeTheBalanceAnswersKeepsTheWechatLabel() {
        val (center, rcv) = vipPlans()
        rcv.getChildAt(0).performClick()
        idle()
        center.findViewById<View>(R.id.tvOpen).performClick()
        val pay = open(PayActivity::class.java)
        // Coins, then WeChat at once: the balance answer comes after the switch.
        pay.findViewById<View>(R.id.tvCoinPay).performClick()
        pay.findViewById<View>(R.id.tvWechatPay).performClick()
        val coinNum = pay.findViewById<TextView>(R.id.tvCoinNum)
        // Waiting for the balance text proves the coin answer arrived after the switch, so the
        // label read next already reflects it.
        assertTrue("balance answered", idle(30000) { coinNum.text.startsWith("(剩余") })
        assertEquals("¥ 30 立即支付", pay.findViewById<TextView>(R.id.tvPay).text.toString().trim())
    }

    /** Mine tab -> VIP center, once its two plans are listed and laid out. */
    private fun vipPlans(): Pair<VipCenterActivity, RecyclerView> {
        val (mine, _) = PayScreens.mineTab()
        mine.requireView().findViewById<View>(R.id.tvOpenVip).performClick()
        val center = open(VipCenterActivity::class.java)
        val rcv = center.findViewById<RecyclerView>(R.id.rcv)
        // Rows exist as child views only after layout, so the adapter count of two is waited for
        // first and the window laid out after.
        assertTrue("plans listed", idle(30000) { rcv.adapter!!.itemCount == 2 })
        StartScreens.layOut(center.window.decorView)
        return center to rcv
    }
}
