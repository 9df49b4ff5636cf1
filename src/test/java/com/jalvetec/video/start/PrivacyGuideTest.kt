package com.jalvetec.video.start

import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.jalvetec.business.http.TestBackend
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.laihuabase.ext.dpInt
import com.jalvetec.video.MainActivity
import com.jalvetec.video.R
import com.jalvetec.video.splash.GuideActivity
import com.jalvetec.video.splash.SplashActivity
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.start.StartScreens.launcherIntent
import com.jalvetec.video.start.StartScreens.nextStarted
import com.jalvetec.video.start.StartScreens.showingDialog
import com.jalvetec.video.start.StartScreens.start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The privacy dialog and the guide on the first start, neither on the next; declining closes the app. */
@RunWith(RobolectricTestRunner::class)
class PrivacyGuideTest {

    @Before
    fun setUp() {
        TestBackend.start()
        // A first start: SPUtils keeps one preferences object for the whole test class.
        listOf("KEY_AGREE_PRIVACY", "KEY_SHOW_GUIDE", "KEY_SPLASH_VERSION_CODE").forEach { SPUtils.remove(it) }
    }

    @Test
    fun firstStartAsksPrivacyThenGuideThenMainAndTheNextStartSkipsBoth() {
        val splash = start(launcherIntent())
        assertEquals(SplashActivity::class.java, splash.javaClass)
        val dialog = showingDialog()
        assertNotNull("privacy dialog", dialog)
        // Nothing else runs before the user agrees.
        assertNull(nextStarted())

        dialog!!.findViewById<TextView>(R.id.tv_eula_ok).performClick()
        idle()
        assertTrue(SPUtils.getBoolean("KEY_AGREE_PRIVACY", false))
        assertFalse(dialog.isShowing)
        val toGuide = nextStarted()!!
        assertEquals(GuideActivity::class.java.name, toGuide.component!!.className)
        assertTrue(splash.isFinishing)

        val guide = start(toGuide)
        val startButton = guide.findViewById<TextView>(R.id.tvStart)
        assertEquals(View.INVISIBLE, startButton.visibility)
        guide.findViewById<ViewPager>(R.id.vp).setCurrentItem(2, false)
        idle()
        assertEquals(View.VISIBLE, startButton.visibility)
        // The third page widens the third indicator, as the first two pages do theirs.
        assertEquals(listOf(6f.dpInt, 6f.dpInt, 40f.dpInt),
            listOf(R.id.vIndicator1, R.id.vIndicator2, R.id.vIndicator3).map { guide.findViewById<View>(it).layoutParams.width })
        startButton.performClick()
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(guide.isFinishing)

        // Second start: privacy agreed and guide seen for this version; no splash ad cached.
        start(launcherIntent())
        assertNull(showingDialog())
        var next: android.content.Intent? = null
        assertTrue(idle(30000) { nextStarted()?.also { next = it } != null })
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
    }

    @Test
    fun decliningPrivacyClosesTheAppAndTheNextStartAsksAgain() {
        val splash = start(launcherIntent())
        val dialog = showingDialog()!!
        dialog.findViewById<TextView>(R.id.tv_eula_cancel).performClick()
        idle()
        assertTrue(splash.isFinishing)
        assertFalse(dialog.isShowing)
        assertNull("no guide, no main screen", nextStarted())
        assertFalse(SPUtils.getBoolean("KEY_AGREE_PRIVACY", false))
        // The guide is still owed to the next start.
        assertTrue(SPUtils.getBoolean("KEY_SHOW_GUIDE", true))

        start(launcherIntent())
        assertNotNull(showingDialog())
    }
}
