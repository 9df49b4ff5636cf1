package com.jalvetec.video.start

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.jalvetec.business.http.TestBackend
import com.jalvetec.video.MainActivity
import com.jalvetec.video.R
import com.jalvetec.video.start.StartScreens.capture
import com.jalvetec.video.start.StartScreens.idle
import com.jalvetec.video.start.StartScreens.nextStarted
import com.jalvetec.video.start.StartScreens.showingDialog
import com.jalvetec.video.start.StartScreens.start
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not a CI test: its name doesn't end in Test):
 *   mvn -B test -Dtest=AppStartRun -Dsurefire.failIfNoSpecifiedTests=false
 * Runs the app as Android would: Robolectric creates the Application the manifest names, the server
 * replacement listens on 127.0.0.1 and the develop settings point the app at it, the launcher activity
 * comes from the manifest's MAIN/LAUNCHER intent, and the user's way goes on from there: privacy dialog
 * (agree), guide (first run), MainActivity with the Create tab (and the update dialog for the newer
 * version the replacement offers, closed); then a second start (privacy agreed,
 * guide seen) from the splash to MainActivity. Each screen is saved as target/screens/NN-name.png
 * (native graphics) and its visible texts are printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartRun {

    @Test
    fun startTheApp() {
        com.jalvetec.video.start.StartScreens.warmUpNativeGraphics()
        val app = RuntimeEnvironment.getApplication()
        println("== application: ${app.javaClass.name}")
        val server = TestBackend.start()
        println("== server replacement: ${server.baseUrl}")

        // First start: the launcher the manifest names.
        val launcher = StartScreens.launcherIntent()
        println("== launcher: ${launcher.component?.className}")
        val splash = start(launcher)
        val privacy = showingDialog() ?: throw AssertionError("first start: no privacy dialog on ${splash.javaClass.name}")
        capture("01-splash-privacy", splash, privacy)

        privacy.findViewById<TextView>(R.id.tv_eula_ok).performClick()
        idle()
        val guide = start(next("after agreeing"))
        capture("02-guide-1", guide)
        val pager = guide.findViewById<ViewPager>(R.id.vp)
        for (page in 1 until (pager.adapter?.count ?: 0)) {
            pager.setCurrentItem(page, false)
            idle()
            capture("0${2 + page}-guide-${page + 1}", guide)
        }
        val startButton = guide.findViewById<TextView>(R.id.tvStart)
        check(startButton.visibility == View.VISIBLE) { "guide: start button not shown on the last page" }
        startButton.performClick()
        idle()

        val main = start(next("from the guide"))
        check(main is MainActivity) { "guide led to ${main.javaClass.name}" }
        settle()
        capture("05-main-create", main)
        // The server replacement offers a newer version: MainActivity's update dialog; the user closes it.
        val update = main.supportFragmentManager.findFragmentByTag("UpdateAppUtils") as DialogFragment?
        if (update?.dialog != null) {
            capture("06-main-update", main, update.dialog)
            update.requireView().findViewById<View>(com.android.laihuabase.R.id.iv_update_close).performClick()
            idle()
        }

        // Second start: privacy agreed and guide seen, so the splash goes to MainActivity (after the
        // splash ad, if MainActivity fetched one for this start).
        val splash2 = start(StartScreens.launcherIntent())
        check(showingDialog()?.findViewById<View>(R.id.tv_eula_ok) == null) { "second start: privacy dialog shown again" }
        var mainIntent: Intent? = null
        idle(30000) { nextStarted()?.also { mainIntent = it } != null || splash2.findViewById<View>(R.id.ivSplash).visibility == View.VISIBLE }
        if (mainIntent == null) {
            capture("07-splash-ad", splash2)
            StartScreens.advance(6000)
            idle()
            mainIntent = nextStarted()
        }
        val intent = mainIntent ?: throw AssertionError("second start: the splash opened nothing")
        check(intent.component?.className == MainActivity::class.java.name) { "second start went to ${intent.component}" }
        val main2 = start(intent)
        settle()
        capture("08-main-second-start", main2)
        println("== done: screens in target/screens/")
    }

    private fun next(where: String): Intent = nextStarted() ?: throw AssertionError("$where: no activity started")

    /** Lets MainActivity's first server calls (session, upgrade, splash config, Create tab lists) answer. */
    private fun settle() {
        val end = System.currentTimeMillis() + 3000
        idle(30000) { System.currentTimeMillis() > end }
    }
}
