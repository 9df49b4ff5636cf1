package com.jalvetec.video.account

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.imgselector.PictureSelector
import com.jalvetec.imgselector.entity.LocalMedia
import com.jalvetec.video.MainActivity
import com.jalvetec.video.R
import com.jalvetec.video.mine.activity.EditUserInfoActivity
import com.jalvetec.video.mine.activity.UserInfoActivity
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.start.StartScreens.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

/** Edit the profile from the Mine tab: nickname checked locally and saved, work list, avatar uploaded. */
@RunWith(RobolectricTestRunner::class)
class EditProfileTest {

    @Test
    fun nicknameAndAvatarAreSavedOnTheServer() {
        AccountScreens.loggedIn()
        val main = StartScreens.start(AccountScreens.mainIntent()) as MainActivity
        AccountScreens.drain()
        main.findViewById<View>(R.id.tvMine).performClick()
        AccountScreens.fragmentView(main, "MineFragment").findViewById<View>(R.id.ivAvatar).performClick()
        val info = StartScreens.start(AccountScreens.nextOf(UserInfoActivity::class.java))
        val name = info.findViewById<TextView>(R.id.tvName)
        assertEquals(AccountScreens.serverUser().nickname, name.text.toString())

        // Nickname: too short is refused by the screen, a good one goes back and is saved.
        info.findViewById<View>(R.id.tvNameKey).performClick()
        val toEdit = AccountScreens.nextOf(EditUserInfoActivity::class.java)
        val edit = StartScreens.start(toEdit)
        edit.findViewById<EditText>(R.id.etName).setText("ab")
        edit.findViewById<View>(R.id.tvFinish).performClick()
        assertEquals(ViewUtils.getString(R.string.mine_edit_control_name_size), AccountScreens.awaitToast())
        assertFalse(edit.isFinishing)
        edit.findViewById<EditText>(R.id.etName).setText("  新的名字 ")
        edit.findViewById<View>(R.id.tvFinish).performClick()
        assertTrue(edit.isFinishing)
        shadowOf(info).receiveResult(toEdit, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        assertTrue("nickname saved", idle(30000) { name.text.toString() == "新的名字" })
        assertEquals("新的名字", AccountScreens.serverUser().nickname)
        assertEquals("新的名字", AccountMgr.getAccountInfo()!!.nickname)

        // Work type: the choices come from the server.
        info.findViewById<View>(R.id.tvWorkKey).performClick()
        val work = StartScreens.start(AccountScreens.nextOf(EditUserInfoActivity::class.java))
        assertTrue("work list", idle(30000) { (work.findViewById<RecyclerView>(R.id.rcv).adapter?.itemCount ?: 0) > 0 })

        // Avatar: the picker's result is uploaded and set.
        val before = AccountScreens.serverUser().headImgUrl
        info.findViewById<View>(R.id.ivAvatar).performClick()
        val toPicker = StartScreens.nextStarted()!!
        val png = File(RuntimeEnvironment.getApplication().cacheDir, "avatar.png")
        FileOutputStream(png).use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val picked = LocalMedia(png.path, "image/png").apply { compressPath = png.path; isCompressed = true }
        shadowOf(info).receiveResult(toPicker, Activity.RESULT_OK, PictureSelector.putIntentResult(listOf(picked)))
        assertTrue("avatar saved", idle(30000) { AccountScreens.serverUser().headImgUrl.let { !it.isNullOrEmpty() && it != before } })
    }
}
