package com.jalvetec.video.start

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * What the start run and the start-up tests share: the launcher intent from the manifest, starting
 * the activity an Intent names (as Android would), waiting for the app's background work, and a
 * screen's picture and visible texts.
 */
object StartScreens {

    /** The launcher intent the manifest declares (MAIN / LAUNCHER), resolved by the PackageManager. */
    fun launcherIntent(): Intent {
        val app = RuntimeEnvironment.getApplication()
        val pm = app.packageManager
        pm.getLaunchIntentForPackage(app.packageName)?.let { return it }
        val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = pm.queryIntentActivities(query, 0).firstOrNull()?.activityInfo
            ?: throw AssertionError("the manifest declares no MAIN/LAUNCHER activity")
        return Intent(query).setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /** The controllers of the activities [start] opened in this test (each test has its own Application). */
    private val controllers = HashMap<Activity, org.robolectric.android.controller.ActivityController<Activity>>()
    private var controllersOf: Any? = null

    /** Creates, starts and resumes the activity that [intent] names. */
    fun start(intent: Intent): Activity {
        val name = intent.component?.className ?: throw AssertionError("intent without a component: $intent")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(name) as Class<Activity>
        val controller = Robolectric.buildActivity(cls, intent).setup()
        val activity = controller.get()
        if (controllersOf !== RuntimeEnvironment.getApplication()) controllers.clear()
        controllersOf = RuntimeEnvironment.getApplication()
        controllers[activity] = controller
        idle()
        return activity
    }

    /** The lifecycle of an activity [start] opened, to take it where Android would (pause, stop, destroy ...). */
    fun lifecycle(activity: Activity) = controllers[activity] ?: throw AssertionError("not started by start(): $activity")

    /** The next activity the app asked to start, or null. */
    fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** The first activity started since the last look whose class is [name] (earlier ones are skipped), or null. */
    fun startedActivity(name: String): Intent? {
        while (true) {
            val next = nextStarted() ?: return null
            if (next.component?.className == name) return next
        }
    }

    /** Waits for the app to start [cls] (other started screens passed over) and returns its intent. */
    fun started(cls: Class<out Activity>): Intent {
        var intent: Intent? = null
        if (!idle(30000) { startedActivity(cls.name).also { intent = it } != null }) throw AssertionError("${cls.simpleName} started")
        return intent!!
    }

    /** Lists and pages are not on screen here: lays [view] out as a 1080x1920 screen would. */
    fun layOut(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    /** Privacy agreed and the guide seen for this version: a start goes from the splash to MainActivity. */
    fun startSeen() {
        com.jalvetec.framework.utils.SPUtils.putBoolean("KEY_AGREE_PRIVACY", true)
        com.jalvetec.framework.utils.SPUtils.putBoolean("KEY_SHOW_GUIDE", false)
        com.jalvetec.framework.utils.SPUtils.putInt("KEY_SPLASH_VERSION_CODE", com.jalvetec.framework.utils.AppUtils.getAppVersionCode())
    }

    /**
     * In native graphics mode the runtime sets up its JNI class references on first use and aborts the
     * JVM when two threads do that at once (the app decodes images on worker threads): use it here first.
     */
    fun warmUpNativeGraphics() {
        val bitmap = android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888)
        android.graphics.Canvas(bitmap).drawColor(android.graphics.Color.RED)
        bitmap.copyPixelsToBuffer(java.nio.ByteBuffer.allocate(bitmap.byteCount))
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, java.io.ByteArrayOutputStream())
    }

    /** Runs the main looper until [done] or [timeoutMs], letting the io threads (server calls) work. */
    fun idle(timeoutMs: Long = 300, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    /** Moves the app's clock on (timers, delayed posts). */
    fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** The dialog on top, if one is showing. */
    fun showingDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Texts of the shown TextViews under [root], in layout order. */
    fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView) {
                val t = v.text?.toString()?.trim()
                if (!t.isNullOrEmpty()) out.add(t)
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /**
     * Draws the activity's window and the dialog on top (centred, over a dim) into a PNG under
     * target/screens/, and prints the screen's visible texts. Returns the file.
     */
    fun capture(name: String, activity: Activity, dialog: Dialog? = null): File {
        val dm = activity.resources.displayMetrics
        val w = dm.widthPixels
        val h = dm.heightPixels
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val root = activity.window.decorView
        layOut(root, w, h)
        root.draw(canvas)
        val texts = ArrayList(texts(root))
        if (dialog != null) {
            canvas.drawColor(0x66000000)
            val dv = dialog.window!!.decorView
            val lp = dialog.window!!.attributes
            val dw = if (lp.width > 0) lp.width else w
            if (dv.width == 0) layOut(dv, dw, h, exactHeight = false)
            canvas.save()
            canvas.translate((w - dv.width) / 2f, (h - dv.height) / 2f)
            dv.draw(canvas)
            canvas.restore()
            texts.addAll(texts(dv))
        }
        val dir = File(System.getProperty("basedir") ?: ".", "target/screens")
        dir.mkdirs()
        val file = File(dir, "$name.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screen $name: ${activity.javaClass.simpleName}${if (dialog != null) " + dialog" else ""} -> ${file.path}")
        texts.forEach { println("   | $it") }
        return file
    }

    private fun layOut(v: View, w: Int, h: Int, exactHeight: Boolean = true) {
        if (v.width > 0 && v.height > 0 && !v.isLayoutRequested) return
        v.measure(
            View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, if (exactHeight) View.MeasureSpec.EXACTLY else View.MeasureSpec.AT_MOST)
        )
        v.layout(0, 0, v.measuredWidth, v.measuredHeight)
    }
}
