package com.jalvetec.video.mine.works

import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.os.Parcel
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.utils.getAudioPath
import com.jalvetec.video.R
import com.jalvetec.video.create.CreateTab
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.subtitle.SubtitleMainActivity
import com.jalvetec.video.subtitle.widgets.SubtitleScrollView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * My works -> a local video's row menu -> 字幕: the lines follow the sound of the audio sent,
 * one is edited in SubtitleEditActivity and shows back in the list, a style is chosen.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceToSubtitleTest {

    /** A 16 kHz mono 16-bit WAV, 100 ms a mark of [marks]: a tone at '#', silence at '.'. */
    private fun wav(marks: String): ByteArray {
        val data = marks.length * 3200
        val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(data)
        for (i in 0 until data / 2) b.putShort(if (marks[i / 1600] == '#') (Math.sin(i / 10.0) * 8000).toInt().toShort() else 0)
        return b.array()
    }

    /** A finger's tap at ([x], [y]) on [view]. */
    private fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** [intent] as another activity gets it on a device: its extras written to a parcel and read back. */
    private fun delivered(intent: Intent): Intent {
        val parcel = Parcel.obtain()
        intent.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return Intent.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun localVideosSoundBecomesTimedLinesThatAreEditedAndStyled() {
        loginAsUser()
        // A 3 s local work (shorter than the 5 s a non-VIP sends): its sound track has sound at 0-1.2 s and 1.8-3 s.
        // Robolectric's extractor and player know a file only when told: the copy My works makes, and its sound.
        val copy = localWork(3000)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(copy), MediaFormat.createAudioFormat("audio/raw", 16000, 1),
            wav("############......############"))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getAudioPath()), ShadowMediaPlayer.MediaInfo(3000, 0))

        tapWorkOperate()
        StartScreens.showingDialog()!!.findViewById<View>(R.id.tvSubtitle).performClick()
        val main = StartScreens.start(StartScreens.started(SubtitleMainActivity::class.java))
        waitUntil(30000, { "lines: ${ShadowToast.getTextOfLatestToast()}" }) { SceneEntitySetMgr.hasSubtitle() }
        val lines = SceneEntitySetMgr.getSubtitleData()!!.contents
        assertEquals(listOf(0f to 1.2f, 1.8f to 3f), lines.map { it.startTime to it.endTime })
        assertEquals(listOf("0.0-1.2秒", "1.8-3.0秒"), lines.map { it.text })

        // The shown first line's edit button (right end of the line) opens SubtitleEditActivity on it.
        val list = main.findViewById<View>(R.id.subtitle_main_scroll)
        var request: ShadowActivity.IntentForResult? = null
        waitUntil(30000, { "edit screen" }) { tap(list, list.width - 2f, 2f); shadowOf(main).nextStartedActivityForResult?.also { request = it } != null }
        val edit = StartScreens.start(delivered(request!!.intent))
        val field = edit.findViewById<EditText>(R.id.ed_fake_subtitle_edit)
        waitUntil(30000) { StartScreens.advance(100); field.visibility == View.VISIBLE }
        assertEquals("0.0-1.2秒", field.text.toString())
        field.setText("开场白")
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        edit.findViewById<View>(R.id.tv_apply).performClick()
        shadowOf(main).receiveResult(request!!.intent, shadowOf(edit).resultCode, delivered(shadowOf(edit).resultIntent))
        StartScreens.idle()
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        assertEquals(listOf("开场白", "1.8-3.0秒"), SceneEntitySetMgr.getSubtitleData()!!.contents.map { it.text })

        // The third style is picked for the subtitles.
        CreateTab.row(main.findViewById<RecyclerView>(R.id.rv_subtitle_style), 2).performClick()
        assertEquals("subtitle_style_3", SceneEntitySetMgr.getSubtitleData()!!.style)
        assertEquals("#FFD400", SceneEntitySetMgr.getSubtitleData()!!.font.color)

        // A tap on the lower part of the second line's text selects that line. The list ends the current line
        // 20dp down (the start offset the activity sets), so the second line's text spans 20dp .. 20dp + its height.
        val scroll = list as SubtitleScrollView
        StartScreens.advance(1000)
        tap(scroll, scroll.width / 2f, ViewUtils.dip2pxReal(20f) + scroll.getTextHeight() - 2)
        StartScreens.advance(1000)
        assertEquals(1, scroll.getCurrIndex())
    }

    @Test
    fun aNonVipSendsTheFirstFiveSecondsOfALongerSound() {
        loginAsUser()
        // A 6.5 s work with sound throughout: its first 5 s are cut out and sent.
        val copy = localWork(6500)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(copy), MediaFormat.createAudioFormat("audio/raw", 16000, 1), wav("#".repeat(65)))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getAudioPath()), ShadowMediaPlayer.MediaInfo(6500, 0))

        tapWorkOperate()
        StartScreens.showingDialog()!!.findViewById<View>(R.id.tvSubtitle).performClick()
        StartScreens.start(StartScreens.started(SubtitleMainActivity::class.java))
        waitUntil(30000, { "lines: ${ShadowToast.getTextOfLatestToast()}" }) { SceneEntitySetMgr.hasSubtitle() }
        assertEquals(listOf("0.0-3.0秒", "3.0-5.0秒"), SceneEntitySetMgr.getSubtitleData()!!.contents.map { it.text })
    }
}
