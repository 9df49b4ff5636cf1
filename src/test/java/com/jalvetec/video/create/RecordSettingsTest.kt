package com.jalvetec.video.create

import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.jalvetec.business.http.TestBackend
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.IllustratePreviewActivity
import com.jalvetec.video.illustrate.bean.IllustratePreviewSettingBean
import com.jalvetec.video.illustrate.vm.IllustrateSettingViewModel
import com.jalvetec.video.illustrate.widget.RecordSettingFragment
import com.jalvetec.video.illustrate.widget.setting.SettingPageSwitchLayout
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.vm.Injection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The preview's recording settings (RecordSettingFragment) read the saved settings back and the virtual
 * backgrounds from the server; VIP-only settings are refused without VIP.
 */
@RunWith(RobolectricTestRunner::class)
class RecordSettingsTest {

    @Test
    fun settingsAreReadBackWithVipOnlyOnesTurnedOff() {
        val main = CreateTab.openMain()
        SPUtils.putString("SP_KEY_ILLUSTRATE_PREVIEW_SETTING", Gson().toJson(IllustratePreviewSettingBean(
            lens = 0, previewMode = 1, virtualBgUrlIndex = 2, virtualBgUrl = "res/virtualbg/703.png", beautyOpen = true,
            webGlow = 70, filterOpen = true, watermarkUrl = "mine.png", watermarkAlpha = 100, videoVolume = 0.5f)))

        val (preview, vm) = openSettings(main)
        assertTrue("settings read", idle(30000) { vm.mLensObserver.value != null })
        assertTrue("virtual backgrounds", idle(30000) { vm.mVirtualBgListObserver.value?.size == 3 })
        assertEquals(0, vm.mLensObserver.value)
        assertEquals(1, vm.mPreviewModeObserver.value)
        assertEquals(70, vm.mWebGlowObserver.value)
        assertEquals(0.5f, vm.mVideoVolumeObserver.value)
        // Not VIP: the paid background, beauty, filter and an own watermark are refused.
        assertEquals(1, vm.mVirtualBgUrlIndex.value)
        assertFalse(vm.mBeautyOpenObserver.value!!)
        assertFalse(vm.mFilterOpenObserver.value!!)
        assertEquals("jalveTecWatermark.jpg", vm.mWatermarkUrlObserver.value)
        assertEquals(255, vm.mWatermarkAlphaObserver.value)

        // The camera tab: each option has its word; the saved mode is checked, a tap on another picks it alone.
        val camera = (preview.supportFragmentManager.findFragmentByTag("setting_fragment") as RecordSettingFragment).settingCameraLayout
        listOf(R.id.rbtFrontLens, R.id.rbtRearLens, R.id.rbtFullCamera, R.id.rbtFullCameraImgText, R.id.rbtImgText)
            .forEach { assertTrue(camera.findViewById<TextView>(it).text.isNotBlank()) }
        assertTrue(camera.findViewById<RadioButton>(R.id.rbtFullCamera).isChecked)
        camera.findViewById<View>(R.id.rbtImgText).performClick()
        assertEquals(4, vm.mPreviewModeObserver.value)
        assertFalse(camera.findViewById<RadioButton>(R.id.rbtFullCamera).isChecked)

        // The page-switch tab: Bluetooth control is off (as saved), so its tips are dimmed.
        val settings = (preview.supportFragmentManager.findFragmentByTag("setting_fragment") as RecordSettingFragment).requireView()
        settings.findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.select()
        idle()
        val pager = settings.findViewById<ViewPager>(R.id.vpSetting)
        val pageSwitch = (0 until pager.childCount).map { pager.getChildAt(it) }.filterIsInstance<SettingPageSwitchLayout>().single()
        assertFalse(vm.mBluetoothControlOpenObserver.value!!)
        assertTrue(pageSwitch.findViewById<View>(R.id.tvBluetoothControlClose).isSelected)
        listOf(R.id.tvPrevious, R.id.tvNext, R.id.tvPlayPause, R.id.tvPreviousPiece, R.id.tvNextPiece, R.id.tvPlayKeyword)
            .forEach { assertEquals(0.3f, pageSwitch.findViewById<View>(it).alpha) }
    }

    @Test
    fun aBackgroundThatFailsToDownloadIsNotUsed() {
        val main = CreateTab.openMain()
        // The saved settings name a background the server no longer has.
        val gone = TestBackend.server.baseUrl + "files/res/virtualbg/gone.png"
        SPUtils.putString("SP_KEY_ILLUSTRATE_PREVIEW_SETTING", Gson().toJson(IllustratePreviewSettingBean(virtualBgUrlIndex = 1, virtualBgUrl = gone)))

        val (preview, vm) = openSettings(main)
        assertTrue("settings read", idle(30000) { vm.mVirtualBgUrl.value == gone })
        ShadowToast.reset()

        // Turning the virtual background on fetches it: the server answers 404. On a device an error nobody
        // handles ends the app; here it reaches the main thread's handler, which keeps it.
        val crashes = ArrayList<Throwable>()
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        val camera = (preview.supportFragmentManager.findFragmentByTag("setting_fragment") as RecordSettingFragment).settingCameraLayout
        try {
            camera.findViewById<View>(R.id.tvVirtualOpen).performClick()
            idle(30000) { crashes.isNotEmpty() || ShadowToast.getTextOfLatestToast() == "资源更换失败" }
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = null
        }
        assertEquals("no crash", emptyList<Throwable>(), crashes)
        assertEquals("资源更换失败", ShadowToast.getTextOfLatestToast())
        assertTrue(vm.mIsVirtualBg.value!!)
        assertEquals(gone, vm.mVirtualBgUrl.value)
        assertFalse("no cached copy", File(CacheMgr.getFileLocalFilePath(gone)).exists())
    }

    /** Create tab -> a cloud animation draft -> the preview -> its settings button. */
    private fun openSettings(main: FragmentActivity): Pair<IllustratePreviewActivity, IllustrateSettingViewModel> {
        CreateTab.saveAnimDraft("横版动画")
        CreateTab.openAnimDraftSheet(main, 1).second.performClick()
        val preview = StartScreens.start(StartScreens.started(IllustratePreviewActivity::class.java)) as IllustratePreviewActivity
        preview.findViewById<View>(R.id.ivSetting).performClick()
        idle()
        val vm = ViewModelProvider(preview, Injection.provideViewModelFactory()).get(IllustrateSettingViewModel::class.java)
        return preview to vm
    }
}
