/*
 * Opens WebActivity from the Create tab's first banner and drives the JavaScript object it
 * registers as "android". firstBanner searches the view tree for a RollPagerView and returns the
 * pager child tagged with position 0. The first test checks the loaded URL and that the served
 * page calls each bridge method. It then checks that each call reaches its screen or the server,
 * ending with closePage finishing the activity. The second test checks that
 * eduCertificationSuccess followed by back returns RESULT_OK with type 23, while back alone gives
 * no OK result.
 */
package com.jalvetec.video.mine.settings

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import com.jalvetec.business.http.TestBackend
import com.jalvetec.laihuabase.widget.banner.RollPagerView
import com.jalvetec.video.R
import com.jalvetec.video.account.AccountScreens
import com.jalvetec.video.account.LoginActivity
import com.jalvetec.video.create.CreateTab
import com.jalvetec.video.start.StartScreens.startedActivity
import com.jalvetec.video.share.ShareActivity
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.vip.VipCenterActivity
import com.jalvetec.video.web.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** A banner opens a page of the server in WebActivity, and the page's JS bridge reaches its screens. */
@RunWith(RobolectricTestRunner::class)
class WebPageTest {

    /** The banner page for the first banner (real position 0) under [root], once it is bound. */
    private fun firstBanner(root: View): View? {
        if (root is RollPagerView) {
            val pager = root.viewPager
            // The pager may hold several page views at once; only an ImageView whose tag is 0 is
            // the first banner, and null means it is not bound yet.
            return (0 until pager.childCount).map { pager.getChildAt(it) }.firstOrNull { it is ImageView && it.tag == 0 }
        }
        // Depth-first: children are searched in order and the first match is returned; null means
        // no RollPagerView under root has it.
        if (root is ViewGroup) for (i in 0 until root.childCount) firstBanner(root.getChildAt(i))?.let { return it }
        return null
    }

    private fun bridge(web: WebActivity) =
        shadowOf(web.findViewById<WebView>(R.id.web_webview)).getJavascriptInterface("android") as WebActivity.JsInterface

    @Test
    fun aBannerOpensTheServersPageAndItsBridgeCallsReachTheirScreens() {
        val main = CreateTab.openMain()
        AccountScreens.drain()
        val create = main.supportFragmentManager.findFragmentByTag("CreateFragment")!!
        // Banners come from the server, so the wait ends only once the first one is bound.
        assertTrue("banner shown", idle(30000) { firstBanner(create.requireView()) != null })
        firstBanner(create.requireView())!!.performClick()

        val pageUrl = TestBackend.server.baseUrl + "mobile/cases"
        val webIntent = startedActivity(WebActivity::class.java.name)!!
        assertEquals(pageUrl, webIntent.getStringExtra("web_url"))
        val web = StartScreens.start(webIntent) as WebActivity
        val webView = web.findViewById<WebView>(R.id.web_webview)
        // lastLoadedUrl shows the WebView itself was told to load the page.
        assertEquals(pageUrl, shadowOf(webView).lastLoadedUrl)
        // The page the WebView gets from the server calls the bridge the app registers as "android".
        val html = URL(pageUrl).readText()
        listOf("showLogin", "showPurchase", "shareUrl", "refreshSession", "eduCertificationSuccess", "closePage")
            .forEach { assertTrue(it, html.contains("android.$it(")) }
        val page = bridge(web)

        // Log in, then the page asked for is loaded.
        page.showLogin("${pageUrl}?next=1")
        // showLogin starts LoginActivity; its OK result is delivered by hand, and WebActivity must
        // then load the URL passed to showLogin.
        val login = startedActivity(LoginActivity::class.java.name)!!
        StartScreens.start(login)
        shadowOf(web).receiveResult(login, Activity.RESULT_OK, Intent())
        assertEquals("${pageUrl}?next=1", shadowOf(webView).lastLoadedUrl)

        // Not a lifetime VIP: the VIP center opens.
        page.showPurchase("vip")
        StartScreens.start(startedActivity(VipCenterActivity::class.java.name)!!)

        page.shareUrl(pageUrl, "", "cases", "")
        val share = startedActivity(ShareActivity::class.java.name)!!
        // The share intent carries share_type 6; 0 is the default, so a missing extra fails.
        assertEquals(6, share.getIntExtra("share_type", 0))
        StartScreens.start(share)

        // The session refresh goes to the server through MainActivity.
        val before = TestBackend.server.served.count { it.endsWith("/session/new") }
        page.refreshSession()
        // The refresh counts once the server has logged at least one more /session/new request
        // than before.
        assertTrue("session refreshed", idle(30000) { TestBackend.server.served.count { it.endsWith("/session/new") } > before })

        page.closePage()
        assertTrue(web.isFinishing)
    }

    @Test
    fun aFinishedEducationCertificationReturnsType23() {
        TestBackend.start()
        val url = TestBackend.server.baseUrl + "mobile/certification"
        val intent = Intent(RuntimeEnvironment.getApplication(), WebActivity::class.java).putExtra("web_url", url)

        // setup runs the activity through create, start and resume, so the bridge is registered
        // before it is used.
        val done = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        bridge(done).eduCertificationSuccess()
        done.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(done).resultCode)
        // The type extra of 23 marks the finished certification; 0 is the default, so a missing
        // extra fails.
        assertEquals(23, shadowOf(done).resultIntent.getIntExtra("type", 0))

        // A fresh activity on the same URL, without the success call, is the left-early case.
        val left = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        left.onBackPressed()
        assertTrue(left.isFinishing)
        // Only "not OK" is asserted; the exact result code is left open.
        assertFalse(shadowOf(left).resultCode == Activity.RESULT_OK)
    }
}
