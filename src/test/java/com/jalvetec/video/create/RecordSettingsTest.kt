package com.jalvetec.video.create

import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.IllustratePreviewActivity
import com.jalvetec.video.illustrate.bean.IllustratePreviewSettingBean
import com.jalvetec.video.illustrate.vm.IllustrateSettingViewModel
import com.jalvetec.video.illustrate.widget.RecordSettingFragment
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.vm.Injection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 24: the preview's recording settings (RecordSettingFragment) read the saved settings back and the virtual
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

        // Create tab -> a cloud animation draft -> the preview -> its settings button.
        CreateTab.saveAnimDraft("横版动画")
        CreateTab.openAnimDraftSheet(main, 1).second.performClick()
        val preview = StartScreens.start(StartScreens.started(IllustratePreviewActivity::class.java)) as IllustratePreviewActivity
        preview.findViewById<View>(R.id.ivSetting).performClick()
        idle()
        val vm = ViewModelProvider(preview, Injection.provideViewModelFactory()).get(IllustrateSettingViewModel::class.java)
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
    }
}
