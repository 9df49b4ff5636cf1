package com.jalvetec.video.create

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.SurfaceView
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.http.TestBackend
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr
import com.jalvetec.laihuabase.illustrate.effect.base.ByteDanceEffectProxy
import com.jalvetec.video.MainActivity
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.IllustrateEditActivity
import com.jalvetec.video.illustrate.adapter.IllustrateTemplateAdapter
import com.jalvetec.video.illustrate.widget.AnimDraftExportDialogFragment
import com.jalvetec.video.illustrate.widget.IllustrateCreativeDialog
import com.jalvetec.video.illustrate.widget.IllustrateLayout
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.start.StartScreens.idle
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** What the Create-tab tests share: the server, an optional signed-in account and MainActivity on its Create tab. */
object CreateTab {

    /**
     * Starts the server replacement and signs a new account in without opening MainActivity (whose case list
     * can't lay out yet), and returns a plain activity to host view models.
     */
    fun signedInHost(): FragmentActivity {
        com.jalvetec.laihuabase.illustrate.IllustrateModelMgr.release()
        TestBackend.start()
        TestBackend.newAccount()
        val me = com.jalvetec.laihuabase.http.RetrofitMgr.commonRetrofit
            .create(com.jalvetec.business.http.JalveTecApi.AccountApi::class.java).requestRefreshSession().blockingGet().data!!
        AccountUtils.saveUserId(me.id)
        assertTrue(AccountUtils.hasLogined())
        return org.robolectric.Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    /** Starts the server replacement, signs a new account in when [login], runs [prepare] and opens MainActivity. */
    fun openMain(login: Boolean = true, prepare: () -> Unit = {}): FragmentActivity {
        // The editor's onDestroy releases the presentation model; tests sharing a JVM start from that state.
        com.jalvetec.laihuabase.illustrate.IllustrateModelMgr.release()
        TestBackend.start()
        StartScreens.startSeen()
        if (login) {
            AccountUtils.clearAccountInfo()
            TestBackend.newAccount()
            AccountUtils.saveUserId(0L)
        }
        prepare()
        val main = StartScreens.start(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)) as FragmentActivity
        if (login) assertTrue("session refreshed", StartScreens.idle(30000) { AccountUtils.getUserId() != 0L })
        return main
    }

    /**
     * Taps the first wonderful case of the Create tab's list (the home row of type 3, bound by the tab's adapter)
     * and returns the intent the app started (ComVideoPlayActivity with the case).
     */
    fun tapFirstCase(main: FragmentActivity): Intent {
        val create = main.supportFragmentManager.findFragmentByTag("CreateFragment")!!
        val cases = androidx.lifecycle.ViewModelProvider(create, com.jalvetec.video.vm.Injection.provideViewModelFactory())
            .get(com.jalvetec.video.find.vm.FindViewModel::class.java).mFindListObserver
        assertTrue("cases listed", StartScreens.idle(30000) { cases.value?.isNotEmpty() == true })
        val rcv = main.findViewById<androidx.recyclerview.widget.RecyclerView>(com.jalvetec.video.R.id.rcv)
        val adapter = rcv.adapter!!
        val holder = adapter.createViewHolder(rcv, 3)
        adapter.bindViewHolder(holder, 2)
        val row = holder.itemView
        row.measure(android.view.View.MeasureSpec.makeMeasureSpec(rcv.width.coerceAtLeast(720), android.view.View.MeasureSpec.EXACTLY),
            android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED))
        row.layout(0, 0, row.measuredWidth, row.measuredHeight)
        val grid = row.findViewById<androidx.recyclerview.widget.RecyclerView>(com.jalvetec.video.R.id.rcvCase)
        assertTrue("case grid laid out", grid.childCount > 0)
        com.jalvetec.video.account.AccountScreens.drain()
        grid.getChildAt(0).performClick()
        return StartScreens.nextStarted() ?: throw AssertionError("no screen started from the case")
    }

    /** A one-scene animation draft (as the animation app saves it) showing the server image [image]. */
    private fun animation(optimized: String, image: String) = """{"title":"动画","optimized":"$optimized",
        "resolution":{"width":1280,"height":720},"scenes":[{"index":0,"id":"s1","duration":3,"sprites":[
        {"type":"Image","url":"$image","fileType":1,"zIndex":1,"outward":{"x":100,"y":100,"width":320,"height":180},
         "stayEffect":{"type":"none","duration":3}}]}]}"""

    /**
     * Saves a one-image cloud animation draft of the signed-in account as the animation app does (platform 2 is the
     * app, 1 the web; direction 2 is vertical) and returns its image's URL.
     */
    fun saveAnimDraft(title: String, platform: Int = 2, direction: Int = 0, optimized: String = "Horizontal"): String {
        val image = TestBackend.server.baseUrl + "files/res/finder/801.png"
        com.jalvetec.laihuabase.http.RetrofitMgr.commonRetrofit.create(com.jalvetec.business.http.JalveTecApi.DraftApi::class.java)
            .loadUploadDraft(hashMapOf("title" to title, "data" to animation(optimized, image), "platform" to platform,
                "direction" to direction, "time" to 3, "style" to 0)).blockingGet()
        return image
    }

    /**
     * Create tab: start (permissions granted) -> creative dialog -> import: the import sheet, once its list holds
     * [count] drafts, and its first row.
     */
    fun openAnimDraftSheet(main: FragmentActivity, count: Int): Pair<AnimDraftExportDialogFragment, View> {
        tapStartCreating(main)
        grantRequestedPermissions(main)
        creativeDialog().findViewById<View>(R.id.vExportAnimDraft).performClick()
        idle()
        val create = main.supportFragmentManager.findFragmentByTag("CreateFragment")!!
        val sheet = create.childFragmentManager.fragments.filterIsInstance<AnimDraftExportDialogFragment>().single()
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.rcv)
        assertTrue("listed", idle(30000) { list.adapter?.itemCount == count })
        val row = list.adapter!!.createViewHolder(list, 0)
        list.adapter!!.bindViewHolder(row, 0)
        return sheet to row.itemView
    }

    /** Taps 开始创作 on the Create tab's create row (type 2, bound on its own), with the effect resources in place. */
    fun tapStartCreating(main: FragmentActivity) {
        File(ByteDanceEffectProxy.resourceHashFile).apply { parentFile!!.mkdirs(); createNewFile() }
        val rcv = main.findViewById<RecyclerView>(R.id.rcv)
        val holder = rcv.adapter!!.createViewHolder(rcv, 2)
        rcv.adapter!!.bindViewHolder(holder, 1)
        holder.itemView.findViewById<View>(R.id.clStartCreative).performClick()
        idle()
    }

    /**
     * Answers the system's permission request [activity] made (RxPermissions' fragment asks through it) as the
     * user granting all; returns the permissions asked, or null when nothing was asked.
     */
    fun grantRequestedPermissions(activity: Activity): List<String>? {
        val request = shadowOf(activity).peekNextStartedActivityForResult()
            ?.takeIf { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" } ?: return null
        shadowOf(activity).nextStartedActivityForResult
        StartScreens.nextStarted()
        val names = request.intent.getStringArrayExtra(PERMISSION_NAMES)!!
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*names)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(PERMISSION_NAMES, names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size)))
        idle()
        return names.toList()
    }
    private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"

    /** The creative dialog (开始创作's choice of new draft, PPT or animation draft), once shown. */
    fun creativeDialog(): Dialog {
        assertTrue("creative dialog", idle(30000) { StartScreens.showingDialog() is IllustrateCreativeDialog })
        return StartScreens.showingDialog()!!
    }

    /**
     * Robolectric's SurfaceView never makes its surface: tells the editor's preview its surface was created
     * (or destroyed), as the window does when the screen shows (or hides); waits for the preview to report it ready.
     */
    fun surface(editor: Activity, created: Boolean) {
        val view = editor.findViewById<IllustrateLayout>(R.id.illustrate_edit_layout)
        val ready = java.util.concurrent.atomic.AtomicBoolean(!created)
        if (created) view.setOnSurfaceReadyCallback { ready.set(true) }
        val holder = shadowOf((0 until view.childCount).map { view.getChildAt(it) }.filterIsInstance<SurfaceView>().single()).fakeSurfaceHolder
        holder.callbacks.toList().forEach { if (created) it.surfaceCreated(holder) else it.surfaceDestroyed(holder) }
        assertTrue("surface ready", idle(30000) { ready.get() })
    }

    /**
     * From [main]'s Create tab: 开始创作 (permissions granted), option 1, IllustrateEditActivity on a new draft with
     * its preview shown, over MainActivity (stopped).
     */
    fun openNewDraft(main: FragmentActivity = openMain()): IllustrateEditActivity {
        tapStartCreating(main)
        grantRequestedPermissions(main)
        creativeDialog().findViewById<View>(R.id.ivCreative).performClick()
        val editor = StartScreens.start(StartScreens.started(IllustrateEditActivity::class.java)) as IllustrateEditActivity
        StartScreens.lifecycle(main).pause().stop()
        surface(editor, true)
        return editor
    }

    /** The list row at adapter [position] once laid out. */
    fun row(list: RecyclerView, position: Int): View {
        assertTrue("row $position", idle(30000) { list.findViewHolderForAdapterPosition(position) != null })
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps template [id] in the editor's template panel. */
    fun tapTemplate(editor: Activity, id: String) {
        val list = editor.findViewById<RecyclerView>(R.id.rcv)
        assertTrue("templates listed", idle(30000) { (list.adapter?.itemCount ?: 0) > 0 })
        row(list, (list.adapter as IllustrateTemplateAdapter).getData().indexOfFirst { it.id == id }).performClick()
        idle()
    }

    /** Long-presses scene row [position] of the editor's strip and taps [operation] in its popup. */
    fun operate(strip: RecyclerView, position: Int, operation: Int) {
        row(strip, position).performLongClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(operation).performClick()
        idle()
    }

    /** Picks the free template [id], waits for its scenes in the strip and starts making (the panel's confirm). */
    fun useTemplate(editor: Activity, id: String) {
        tapTemplate(editor, id)
        val scenes = editor.findViewById<RecyclerView>(R.id.rcvIllustrate)
        val applied = idle(30000) {
            IllustrateModelMgr.getTemplateId() == id && IllustrateModelMgr.getSceneCount() > 0 && scenes.adapter!!.itemCount >= IllustrateModelMgr.getSceneCount() }
        assertTrue("template $id applied: ${IllustrateModelMgr.getTemplateId()}, ${IllustrateModelMgr.getSceneCount()} scenes, ${scenes.adapter!!.itemCount} in the strip", applied)
        editor.findViewById<View>(R.id.tvConfirm).performClick()
        idle()
    }

    /** Types [text] for the selected scene: the editor's text box opens TextInputDialog, confirmed. */
    fun typeText(editor: Activity, text: String) {
        editor.findViewById<View>(R.id.tvText).performClick()
        idle()
        val dialog = StartScreens.showingDialog()!!
        dialog.findViewById<android.widget.EditText>(R.id.et).setText(text)
        dialog.findViewById<View>(R.id.tvConfirm).performClick()
        idle()
    }
}
