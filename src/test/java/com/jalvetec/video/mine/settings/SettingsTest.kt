/*
 * Walks the settings screen opened from the Mine tab. The Create tab's banners first fill Glide's
 * photo cache, so the shown cache size is not zero; clearing it must show 0MB and leave no files.
 * The test then checks the update dialog, the agreement and About links passed to WebActivity, and
 * the account security screen. On the developer screen, applying server type 0 must store the QA
 * ordinal and switch UrlHelper to the QA base URL.
 */
package com.jalvetec.video.mine.settings

import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.video.MainActivity
import com.jalvetec.video.R
import com.jalvetec.video.account.AccountScreens
import com.jalvetec.video.account.AccountSecurityActivity
import com.jalvetec.video.create.CreateTab
import com.jalvetec.video.mine.activity.AboutUsActivity
import com.jalvetec.video.mine.activity.DevelopActivity
import com.jalvetec.video.mine.activity.SettingActivity
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.web.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The settings screen from the Mine tab: cache, update, agreements, About, account security, developer options. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Counts the files in Glide's photo cache directory; the !! make the test fail if the
     * directory or its listing is null.
     */
    private fun cacheFiles() = Glide.getPhotoCacheDir(RuntimeEnvironment.getApplication())!!.listFiles()!!.size

    @Test
    fun settingsClearTheImageCacheCheckForUpdatesAndOpenTheirScreens() {
        val main = CreateTab.openMain() as MainActivity
        // The Create tab's banners come from the server through the app's image loader: they land in the disk cache.
        assertTrue("banners cached", idle(30000) { cacheFiles() > 0 })
        AccountScreens.drain()
        main.findViewById<View>(R.id.tvMine).performClick()
        AccountScreens.fragmentView(main, "MineFragment").findViewById<View>(R.id.tvSetting).performClick()
        val settings = StartScreens.start(AccountScreens.nextOf(SettingActivity::class.java)) as AppCompatActivity
        val size = settings.findViewById<TextView>(R.id.tvCache)
        // The size is filled in asynchronously, so any text is waited for before it is compared.
        assertTrue("size shown", idle(30000) { size.text.isNotEmpty() })
        // A size other than 0MB shows the cached banners were counted.
        assertNotEquals("0MB", size.text.toString())

        settings.findViewById<View>(R.id.tvCacheKey).performClick()
        // The label must reach 0MB, and the file count right after checks that the disk really is
        // empty.
        assertTrue("cache cleared", idle(30000) { size.text.toString() == "0MB" })
        assertEquals(0, cacheFiles())

        // The server offers a newer version: the update dialog shows.
        settings.findViewById<View>(R.id.tvCheckUpdateKey).performClick()
        // The update offer appears as a DialogFragment tagged "UpdateAppUtils" in the settings
        // screen's fragment manager.
        assertTrue("update offered", idle(30000) { settings.supportFragmentManager.findFragmentByTag("UpdateAppUtils") is DialogFragment })

        settings.findViewById<View>(R.id.tvUserAgreement).performClick()
        // Each agreement is a fixed URL passed as web_url; it is not built from the test server's
        // address.
        assertEquals("https://www.app.example/mobile/agreements/user", AccountScreens.nextOf(WebActivity::class.java).getStringExtra("web_url"))
        settings.findViewById<View>(R.id.tvPrivacyAgreement).performClick()
        assertEquals("https://www.app.example/mobile/agreements/privacy", AccountScreens.nextOf(WebActivity::class.java).getStringExtra("web_url"))

        settings.findViewById<View>(R.id.tvAboutUsKey).performClick()
        val about = StartScreens.start(AccountScreens.nextOf(AboutUsActivity::class.java))
        // About shows some version text; its exact value is not asserted.
        assertTrue(about.findViewById<TextView>(R.id.tvAboutVersion).text.isNotEmpty())
        about.findViewById<View>(R.id.tvAboutPrivacy).performClick()
        assertEquals("https://www.app.example/mobile/agreements/privacy", AccountScreens.nextOf(WebActivity::class.java).getStringExtra("web_url"))

        // Developer mode is on (the tests' server is the DEV server): account security and developer options show.
        settings.findViewById<View>(R.id.tvAccountSecurityKey).performClick()
        StartScreens.start(AccountScreens.nextOf(AccountSecurityActivity::class.java))
        settings.findViewById<View>(R.id.tvDevelop).performClick()
        val develop = StartScreens.start(AccountScreens.nextOf(DevelopActivity::class.java))
        val type = develop.findViewById<Spinner>(R.id.sp_server_type)
        // Position 2 is the spinner's starting choice; selecting 0 and applying must store the QA
        // ordinal under develop_server_type.
        assertEquals(2, type.selectedItemPosition)
        type.setSelection(0)
        develop.findViewById<Button>(R.id.btn_server_type_apply).performClick()
        // The default of -1 makes a missing key fail the check.
        assertEquals(UrlHelper.SERVER_TYPE.QA.ordinal, SPUtils.getInt("develop_server_type", -1))
        assertEquals(UrlHelper.SERVER_TYPE.QA, UrlHelper.mType)
        // The switch takes effect at once: UrlHelper's type and base URL both change without a
        // restart.
        assertEquals("https://testvideoapp.studio.example/", UrlHelper.baseUrl)
    }
}
