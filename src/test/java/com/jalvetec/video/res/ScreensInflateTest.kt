/*
 * Starts every manifest activity, split into three groups by package name, and shows each concrete
 * Fragment found among the compiled classes in a bare FragmentActivity. Every failure is sorted by
 * its root cause: classify puts resource-shaped causes into faults, which fail the test, and
 * everything else into others, which is only printed. Fragments come from construct, which tries
 * public factories with placeholder arguments from plainValue before the no-argument constructor.
 * idle drains the main looper inside each try, so work the screen posts is blamed on that screen.
 */
package com.jalvetec.video.res

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Bundle
import android.os.Looper
import android.view.InflateException
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.VideoData
import com.jalvetec.business.http.TestBackend
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * Every activity of the manifest and every fragment the tree can construct start through the app's own
 * classes (the manifest's Application, the server replacement) and fail only when a resource is wrong:
 * a missing resource, a layout that doesn't inflate, a view or LayoutParams of another type than the code
 * casts to, a view the code looks up that isn't there.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ScreensInflateTest {

    /** Screens that can't start here for a reason outside the resources. */
    private val cannotStart = mapOf(
        "com.jalvetec.video.illustrate.IllustratePreviewActivity" to "its GL recorder needs an EGL display",
        "com.jalvetec.video.creation.draft.DraftListFragment" to "needs its parent DraftFragment (walked, adds it)",
        "com.jalvetec.video.illustrate.ui.IllustrateDraftListFragment" to "needs its parent IllustrateDraftFragment (walked, adds it)",
        "com.jalvetec.video.splash.fragment.GuideVideoFragment" to "no caller: reads a ResId argument nobody passes"
    )

    /** The intents the callers send (see their startActivity calls); one plain intent for the others. */
    private fun intentsFor(name: String): List<Intent> {
        // Each variant below copies this intent, so every one starts from the same class name.
        val plain = Intent().setClassName(RuntimeEnvironment.getApplication(), name)
        // The choice goes by simple class name; only the player gets the extras its two callers
        // send.
        return when (name.substringAfterLast('.')) {
            // WonderfulCaseAdapter (2, a case) and CreationListFragment (4, a work) open the player.
            "ComVideoPlayActivity" -> listOf(
                Intent(plain).putExtra("VIEW_FROM", 2).putExtra("data", TemplateData().apply { id = "1"; title = "case" })
                    .putExtra("source", "创作"),
                Intent(plain).putExtra("VIEW_FROM", 4).putExtra("data", VideoData("1", title = "work")).putExtra("source", "我的作品")
            )
            else -> listOf(plain)
        }
    }

    @Before
    fun setUp() {
        // Runs before each test, so every group of screens starts against the server replacement.
        TestBackend.start()
        com.jalvetec.video.start.StartScreens.startSeen()
    }

    @Test
    fun startAndAccountScreens() = startActivities { it.contains(".account.") || it.contains(".splash.") || it.endsWith(".MainActivity") }

    @Test
    fun createScreens() = startActivities {
        listOf(".illustrate.", ".home.", ".play.", ".create.", ".ppt.", ".competition.").any { p -> it.contains(p) }
    }

    /**
     * Takes every name the other two tests leave out, so the three groups together cover every
     * activity of the manifest.
     */
    @Test
    fun mineScreens() = startActivities { name ->
        listOf(".account.", ".splash.", ".illustrate.", ".home.", ".play.", ".create.", ".ppt.", ".competition.")
            .none { name.contains(it) } && !name.endsWith(".MainActivity")
    }

    @Test
    fun fragments() {
        val faults = ArrayList<String>()
        val others = ArrayList<String>()
        // Counts fragments that attached and idled without throwing; the count is printed, not
        // asserted.
        var shown = 0
        for (cls in fragmentClasses()) {
            if (cls.name in cannotStart) continue
            // Classes that construct cannot build are skipped silently.
            val fragment = construct(cls) ?: continue
            // A fresh host for each fragment keeps one fragment's failure or state from affecting
            // the next.
            val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            try {
                if (fragment is DialogFragment) {
                    fragment.show(host.supportFragmentManager, "f")
                } else {
                    // commitNow attaches the fragment at once, so its view is created inside this
                    // try.
                    host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
                }
                idle()
                shown++
            } catch (t: Throwable) {
                classify(cls.name, t, faults, others)
            }
        }
        println("fragments shown: $shown; outside resources:\n" + others.joinToString("\n"))
        assertTrue(faults.joinToString("\n"), faults.isEmpty())
    }

    private fun startActivities(pick: (String) -> Boolean) {
        val app = RuntimeEnvironment.getApplication()
        // activities!! fails if the manifest declares none.
        val names = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES)
            .activities!!.map { it.name }.filter(pick)
        // Stops a filter that matches nothing from passing with no screens started.
        assertTrue(names.isNotEmpty())
        val faults = ArrayList<String>()
        val others = ArrayList<String>()
        for (name in names) {
            if (name in cannotStart) continue
            // Each intent is tried on its own, so one failing variant does not stop the others.
            for (intent in intentsFor(name)) try {
                @Suppress("UNCHECKED_CAST")
                val controller = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
                idle()
                // Pausing, stopping and destroying puts the teardown callbacks inside the same try
                // as well.
                controller.pause().stop().destroy()
            } catch (t: Throwable) {
                classify(name, t, faults, others)
            }
        }
        // Others need the state their callers set up first (extras, an edited video): reported, not resource faults.
        println("screens that need their callers' state:\n" + others.joinToString("\n"))
        assertTrue(faults.joinToString("\n"), faults.isEmpty())
    }

    /**
     * Three rounds of draining with 30 ms sleeps give work posted from other threads time to reach
     * the main looper. The final drain runs whatever arrived after the last sleep.
     */
    private fun idle() {
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(30)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A resource fault goes to [faults], any other failure to [others]; each with its first app frame. */
    private fun classify(name: String, t: Throwable, faults: MutableList<String>, others: MutableList<String>) {
        // The chain runs from t through its causes, and its last element is the root cause that
        // the checks below test.
        val chain = generateSequence(t) { it.cause }.toList()
        // The first frame in the app's own packages, or null if the root cause has none.
        val at = chain.last().stackTrace.firstOrNull { it.className.startsWith("com.jalvetec") }
        val line = "$name: ${chain.last()} at $at"
        val c = chain.last()
        val m = c.message.orEmpty()
        // NoSuchMethodException counts only when an InflateException is somewhere in the chain, as
        // when a view class lacks the constructor inflation calls.
        val resource = c is Resources.NotFoundException || c is InflateException || c is ClassNotFoundException ||
            (c is NoSuchMethodException && chain.any { it is InflateException }) ||
            (c is UnsupportedOperationException && "resolve attribute" in m) ||
            (c is ClassCastException && isViewCast(m)) ||
            (c is NullPointerException &&
                listOf("findViewById", "findCachedViewById", "findView", "getView(", "getChildAt").any { it in m }) ||
            (c is IllegalArgumentException && m.startsWith("No view with id"))
        if (resource) faults += line else others += line
    }

    private fun isViewCast(message: String): Boolean {
        if ("LayoutParams" in message) return true
        // For "class android.widget.TextView cannot be cast to class android.widget.ImageView" the
        // target is android.widget.ImageView, a View, so the cast counts. A non-View target, or
        // one that cannot be loaded, returns false.
        val target = Regex("cannot be cast to (?:class )?([\\w.$]+)").find(message)?.groupValues?.get(1) ?: return false
        return try {
            View::class.java.isAssignableFrom(Class.forName(target))
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /**
     * A fragment through its companion factory (newInstance ...) with plain arguments, or its no-argument
     * constructor with empty arguments; null when it has neither.
     */
    private fun construct(cls: Class<out Fragment>): Fragment? {
        val companion = try {
            // A Kotlin companion object is reached through the static field named Companion.
            cls.getDeclaredField("Companion").get(null)
        } catch (e: NoSuchFieldException) {
            null
        }
        val factoryFile = try {
            // Top-level functions of a Kotlin file compile into a class named with a Kt suffix;
            // false loads it without running its static initializer.
            Class.forName(cls.name + "Kt", false, cls.classLoader)
        } catch (e: ClassNotFoundException) {
            null
        }
        val factories = companion?.javaClass?.declaredMethods.orEmpty().toList() + factoryFile?.declaredMethods.orEmpty().toList()
        // Only public methods returning this fragment type or a subtype are tried, fewest
        // parameters first. The first one that invokes without throwing wins, and exceptions from
        // the rest are swallowed.
        factories
            .filter { java.lang.reflect.Modifier.isPublic(it.modifiers) && cls.isAssignableFrom(it.returnType) }
            .sortedBy { it.parameterCount }
            .forEach { m ->
                val args = m.parameterTypes.map { plainValue(it) }
                // Unit marks a parameter that plainValue could not fill, so such factories are
                // skipped.
                if (args.none { it === Unit }) {
                    try {
                        // Static methods, such as those of the Kt class, are invoked without a
                        // target; the rest are invoked on the companion instance.
                        val target = if (java.lang.reflect.Modifier.isStatic(m.modifiers)) null else companion
                        return m.invoke(target, *args.toTypedArray()) as Fragment
                    } catch (e: Exception) {
                    }
                }
            }
        return try {
            // A fragment built without arguments gets an empty Bundle.
            cls.getDeclaredConstructor().newInstance().also { if (it.arguments == null) it.arguments = Bundle() }
        } catch (e: NoSuchMethodException) {
            null
        }
    }

    /**
     * Placeholders are 1, 1L, false, 1f, "1" and an empty list. Other types try a no-argument
     * constructor, and Unit stands for failure because null could be a real argument.
     */
    private fun plainValue(type: Class<*>): Any? = when (type) {
        Int::class.javaPrimitiveType, Integer::class.java -> 1
        Long::class.javaPrimitiveType, java.lang.Long::class.java -> 1L
        Boolean::class.javaPrimitiveType, java.lang.Boolean::class.java -> false
        Float::class.javaPrimitiveType -> 1f
        String::class.java -> "1"
        ArrayList::class.java, java.util.List::class.java -> ArrayList<Any>()
        else -> try {
            type.getDeclaredConstructor().newInstance()
        } catch (e: Exception) {
            Unit
        }
    }

    /** The tree's concrete Fragment classes, from the compiled app classes. */
    private fun fragmentClasses(): List<Class<out Fragment>> {
        // From .../com/jalvetec/video/R.class, four parentFile steps climb through video, jalvetec
        // and com to the class root.
        val root = File(ScreensInflateTest::class.java.classLoader!!.getResource("com/jalvetec/video/R.class")!!.toURI())
            .parentFile.parentFile.parentFile.parentFile
        // Names containing '$' are dropped, which leaves out nested and anonymous classes.
        return File(root, "com/jalvetec").walkTopDown()
            .filter { it.isFile && it.name.endsWith(".class") && '$' !in it.name }
            .map { it.relativeTo(root).path.removeSuffix(".class").replace(File.separatorChar, '.') }
            .sorted()
            .mapNotNull { n ->
                try {
                    // Loaded without initialization; any Throwable while loading drops the class.
                    val c = Class.forName(n, false, ScreensInflateTest::class.java.classLoader)
                    // Abstract classes are excluded because they cannot be instantiated.
                    if (Fragment::class.java.isAssignableFrom(c) && !java.lang.reflect.Modifier.isAbstract(c.modifiers)) {
                        @Suppress("UNCHECKED_CAST")
                        c as Class<out Fragment>
                    } else null
                } catch (e: Throwable) {
                    null
                }
            }.toList()
    }
}
