/*
 * Creates two orders straight through the pay API, a VIP order and a coin recharge. It then opens
 * purchase history from the Mine tab and checks that exactly one row lists the plan's level name,
 * and that tapping it shows 微信. Checking the recharge first under type 7 of the history API shows
 * it belongs to that type.
 */
package com.jalvetec.video.mine.more

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.video.R
import com.jalvetec.video.mine.activity.PayHistoryActivity
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.start.StartScreens.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Purchase history (the Mine tab's 购买记录) lists the orders the account made. */
@RunWith(RobolectricTestRunner::class)
class PayHistoryTest {

    @Test
    fun purchaseHistoryListsTheOrdersMade() {
        val (mine, _) = PayScreens.mineTab()
        val pay = RetrofitMgr.commonRetrofit.create(JalveTecApi.PayApi::class.java)
        val plan = RetrofitMgr.commonRetrofit.create(JalveTecApi.VipApi::class.java).requestVipList().blockingGet().data!!.first()
        // Uses pay type 2, the order the detail later shows as 微信. blockingGet makes sure the
        // order exists before the screen loads.
        pay.requestVipPayOrderInfo(plan.month.toString(), plan.id, 2, anonymousId = "a").blockingGet()
        // A recharge is not a purchase: it is listed under type 7 only.
        val coins = pay.requestCoinPriceList().blockingGet().data!!.first()
        pay.requestRechargeCoinPayOrderInfo(coins.id.toString(), 1, "test").blockingGet()
        assertEquals(listOf(coins.title), pay.requestPayHistory(7).blockingGet().data!!.map { it.goodsBody })

        mine.requireView().findViewById<View>(R.id.tvBuyHistory).performClick()
        val history = PayScreens.open(PayHistoryActivity::class.java)
        val rcv = history.findViewById<RecyclerView>(R.id.rcv)
        assertTrue("orders listed", idle(30000) { rcv.adapter!!.itemCount == 1 })
        assertFalse(history.findViewById<TextView>(R.id.tvEmpty).isShown)
        // Measures and lays the list out at 1080 x 1920 by hand so its rows exist as children
        // before their texts are read. This is repeated after the tap so the expanded row gets
        // laid out.
        rcv.measure(0, 0); rcv.layout(0, 0, 1080, 1920)
        assertTrue(texts(rcv).toString(), texts(rcv).any { it.contains(plan.levelName) })
        // A tap shows the order's details, among them the way of paying: WeChat.
        rcv.getChildAt(0).performClick()
        rcv.measure(0, 0); rcv.layout(0, 0, 1080, 1920)
        assertTrue(texts(rcv).toString(), texts(rcv).contains("微信"))
    }
}
