package com.jalvetec.video.create

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaMetadataRetriever
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.widget.ExoVideoView
import com.jalvetec.laihuabase.widget.dialog.CommonDialog
import com.jalvetec.video.R
import com.jalvetec.video.account.AccountScreens.awaitToast
import com.jalvetec.video.find.comment.CommentView
import com.jalvetec.video.play.ComVideoPlayActivity
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.start.StartScreens.advance
import com.jalvetec.video.start.StartScreens.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** A wonderful case from the Create tab plays, is liked, commented, and the comment deleted. */
@RunWith(RobolectricTestRunner::class)
class WatchCaseTest {

    @Test
    fun aCasePlaysIsLikedCommentedAndTheCommentDeleted() {
        val main = CreateTab.openMain()
        val play = WatchCase.open(CreateTab.tapFirstCase(main))
        val case = play.intent.getSerializableExtra("data") as TemplateData
        assertEquals("精彩案例", play.findViewById<TextView>(R.id.title_bar_title_tv).text.toString())

        // The app's player (FullScreenMediaPlayer -> ExoVideoView -> ExoPlayer stand-in -> MediaPlayer) prepares
        // the case's video and plays it once its view has a surface.
        val video = WatchCase.playing(play)
        val at = video.getCurrentTime()
        advance(1500)
        assertTrue("playback advances", video.getCurrentTime() >= at + 1000)

        // Like: the server counts it, the card shows it.
        val card = play.findViewById<ViewGroup>(R.id.bottom_container).getChildAt(0)
        card.findViewById<View>(R.id.iv_collection).performClick()
        assertEquals("已点赞", awaitToast())
        assertEquals("1", card.findViewById<TextView>(R.id.tv_collection).text.toString())
        val listed = WatchCase.serverCase(case.id)
        assertEquals(1, listed.timesOfGreat)
        assertNotNull(listed.great)

        // Comment: the drawer opens on an empty list, a comment is posted and listed.
        val comments = WatchCase.openComments(play, card)
        assertEquals("0条留言", comments.findViewById<TextView>(R.id.tv_comment_count).text.toString())
        WatchCase.tapWriteComment(comments)
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue("editor shown", popup != null && popup.isShowing)
        val et = popup!!.contentView.findViewById<EditText>(R.id.et)
        et.setText("  讲得很清楚  ")
        et.onEditorAction(EditorInfo.IME_ACTION_SEND)
        assertEquals("评论成功！", awaitToast())
        val list = comments.findViewById<RecyclerView>(R.id.rv_comment_list)
        assertTrue("listed", idle(30000) { list.adapter!!.itemCount == 1 })
        assertEquals("1条留言", comments.findViewById<TextView>(R.id.tv_comment_count).text.toString())
        assertEquals("1", card.findViewById<TextView>(R.id.tv_comment).text.toString())
        assertEquals("讲得很清楚", WatchCase.serverComments(case.id).single().message)

        // Delete: a long press on one's own comment asks, "删除" deletes it on the server.
        advance(100)
        val row = list.getChildAt(0)
        assertEquals("讲得很清楚", row.findViewById<TextView>(R.id.tv_comment_content).text.toString())
        row.performLongClick()
        idle()
        val ask = play.supportFragmentManager.findFragmentByTag("") as CommonDialog
        (ask.dialog as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("删除成功", awaitToast())
        assertTrue("list emptied", idle(30000) { list.adapter!!.itemCount == 0 })
        assertTrue(WatchCase.serverComments(case.id).isEmpty())
        assertEquals("0", card.findViewById<TextView>(R.id.tv_comment).text.toString())
    }
}

/** Opening a case's play page and its comment drawer, as the Create-tab case tests share them. */
object WatchCase {

    /** Starts the play page the app asked for; Robolectric's media player knows the case's video (60 s, 1280 x 720). */
    fun open(intent: Intent): ComVideoPlayActivity {
        assertEquals(ComVideoPlayActivity::class.java.name, intent.component!!.className)
        assertEquals(2, intent.getIntExtra("VIEW_FROM", -1))
        know((intent.getSerializableExtra("data") as TemplateData).url)
        return StartScreens.start(intent) as ComVideoPlayActivity
    }

    /** Robolectric's media player knows the video at [url] ([ms] long, [width] x [height]). */
    fun know(url: String?, ms: Int = 60_000, width: Int = 1280, height: Int = 720) {
        val source = DataSource.toDataSource(url)
        ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(ms, 0))
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "$width")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "$height")
    }

    /**
     * Waits for the player to prepare, gives its TextureView a surface as the display would (Robolectric
     * composes no hardware layers) and waits for playback.
     */
    fun playing(play: Activity, ms: Int = 60_000): ExoVideoView {
        val video = play.findViewById<ExoVideoView>(R.id.video_exo)
        assertTrue("prepared", idle(30000) { video.getDuration() == ms })
        if (!video.isAvailable) {
            val texture = SurfaceTexture(0)
            video.setSurfaceTexture(texture)
            video.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, 1280, 720)
        }
        assertTrue("playing", idle(30000) { video.isPlaying() })
        assertEquals(View.GONE, play.findViewById<View>(R.id.iv_play_pause).visibility)
        return video
    }

    /** Taps the card's comment button and returns the comment drawer once open. */
    fun openComments(play: ComVideoPlayActivity, card: View): CommentView {
        card.findViewById<View>(R.id.iv_comment).performClick()
        advance(100)
        val content = play.findViewById<ViewGroup>(android.R.id.content)
        val comments = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<CommentView>().single()
        assertTrue("drawer open", idle(30000) { advance(16); comments.isShowing() })
        return comments
    }

    /** Taps the drawer's "write a comment" bar. */
    fun tapWriteComment(comments: CommentView) {
        com.jalvetec.video.account.AccountScreens.drain()
        comments.findViewById<View>(R.id.cl_edit_comment).performClick()
        idle()
    }

    fun serverCase(id: String): TemplateData = RetrofitMgr.commonRetrofit.create(JalveTecApi.FindApi::class.java)
        .requestFindList(hashMapOf("pIndex" to 1, "sOfPage" to 20)).blockingGet().data!!.first { it.id == id }

    fun serverComments(id: String) = RetrofitMgr.commonRetrofit.create(JalveTecApi.CommentApi::class.java)
        .getFinderCommentList(id, 1, 10, 10).blockingFirst().data
}
