package com.jalvetec.video.mine.works

import android.content.Intent
import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.jalvetec.business.http.TestBackend
import com.jalvetec.video.R
import com.jalvetec.video.creation.video.MusicLibraryActivity
import com.jalvetec.video.creation.video.music.MusicFragment
import com.jalvetec.video.vip.VipCenterActivity
import com.jalvetec.video.account.LoginActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 32: from the video editor, the music library (categories and tracks from the server) refuses a paid track without VIP. */
@RunWith(RobolectricTestRunner::class)
class AddMusicTest {

    @Test
    fun paidTrackIsRefusedWithoutVip() {
        loginAsUser()
        val intent = Intent(RuntimeEnvironment.getApplication(), MusicLibraryActivity::class.java).putExtras(bundleOf("source" to "视频剪辑"))
        val controller = Robolectric.buildActivity(MusicLibraryActivity::class.java, intent).setup()
        val activity = controller.get()
        val vp = activity.findViewById<ViewPager>(R.id.vp)
        waitUntil { (vp.adapter?.count ?: 0) == 2 }

        fun rowAction(page: Int, count: Int): View {
            vp.currentItem = page
            var rv: RecyclerView? = null
            waitUntil(20000, { activity.supportFragmentManager.fragments.joinToString { f -> f.javaClass.simpleName + ":" + f.view?.findViewById<RecyclerView>(R.id.rv)?.let { r -> "${r.adapter?.itemCount}/${r.childCount}" } } }) {
                rv = activity.supportFragmentManager.fragments.filterIsInstance<MusicFragment>()
                    .mapNotNull { it.view?.findViewById<RecyclerView>(R.id.rv) }
                    .firstOrNull { it.adapter?.itemCount == count }
                    ?.also {
                        // The pager page is not on screen here: lay its list out as the screen would.
                        it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
                        it.layout(0, 0, 1080, 1920)
                    }
                    ?.takeIf { it.findViewHolderForAdapterPosition(0) != null }
                rv != null
            }
            return rv!!.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.btn_action)
        }

        // Category 2 holds the paid track: without video VIP it is refused (VIP centre, or login when the
        // screen sees no session) and nothing is handed back.
        rowAction(1, 1).performClick()
        val refusal = shadowOf(activity).nextStartedActivity.component!!.className
        assertTrue(refusal, refusal == VipCenterActivity::class.java.name || refusal == LoginActivity::class.java.name)
        assertTrue(!activity.isFinishing)
    }
}
