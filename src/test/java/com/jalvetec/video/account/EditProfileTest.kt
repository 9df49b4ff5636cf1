/*
 * A logged-in user edits the profile through UserInfoActivity. A nickname that is too short is
 * refused with a toast and the screen stays open. A padded one is trimmed and saved both on the
 * server and locally. The work-type list is loaded from the server. A sideways 400 x 300 photo is
 * served through a fake MediaStore provider, picked and uploaded. Robolectric does not hand
 * activity results back on its own, so each result is passed to UserInfoActivity by receiveResult.
 */
package com.jalvetec.video.account

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.imgselector.PictureSelector
import com.jalvetec.imgselector.model.LocalMediaLoaderTest.FakeMediaProvider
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
import org.robolectric.Robolectric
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
        // UserInfoActivity shows the server's nickname.
        assertEquals(AccountScreens.serverUser().nickname, name.text.toString())

        // Nickname: too short is refused by the screen, a good one goes back and is saved.
        info.findViewById<View>(R.id.tvNameKey).performClick()
        val toEdit = AccountScreens.nextOf(EditUserInfoActivity::class.java)
        val edit = StartScreens.start(toEdit)
        // Two characters is below the screen's length limit, so it shows the size toast and stays
        // open.
        edit.findViewById<EditText>(R.id.etName).setText("ab")
        edit.findViewById<View>(R.id.tvFinish).performClick()
        assertEquals(ViewUtils.getString(R.string.mine_edit_control_name_size), AccountScreens.awaitToast())
        assertFalse(edit.isFinishing)
        // The spaces around the name are trimmed before saving: the assertions expect "新的名字".
        edit.findViewById<EditText>(R.id.etName).setText("  新的名字 ")
        edit.findViewById<View>(R.id.tvFinish).performClick()
        assertTrue(edit.isFinishing)
        // Passes the edit screen's result to UserInfoActivity, which sends the new nickname to the
        // server and updates tvName.
        shadowOf(info).receiveResult(toEdit, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        assertTrue("nickname saved", idle(30000) { name.text.toString() == "新的名字" })
        assertEquals("新的名字", AccountScreens.serverUser().nickname)
        // The saved nickname is also written to the locally kept account.
        assertEquals("新的名字", AccountMgr.getAccountInfo()!!.nickname)

        // Work type: the choices come from the server.
        info.findViewById<View>(R.id.tvWorkKey).performClick()
        val work = StartScreens.start(AccountScreens.nextOf(EditUserInfoActivity::class.java))
        // The list is filled asynchronously from the server's answer, so the test waits for at
        // least one item.
        assertTrue("work list", idle(30000) { (work.findViewById<RecyclerView>(R.id.rcv).adapter?.itemCount ?: 0) > 0 })

        // Avatar: a 400 x 300 photo taken sideways is picked; the picker sends an upright copy that fits the
        // avatar's size, which is uploaded and set.
        val before = AccountScreens.serverUser().headImgUrl
        info.findViewById<View>(R.id.ivAvatar).performClick()
        // The picker's intent is taken before the photo and provider exist; the picker only
        // queries media when it starts.
        val toPicker = StartScreens.nextStarted()!!
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "photo.jpg")
        // A 400 x 300 JPEG, landscape as stored.
        FileOutputStream(photo).use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // EXIF rotate-90 makes the upright picture 300 wide and 400 high.
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        // Registers FakeMediaProvider under the MediaStore authority so the picker's media query
        // returns its rows.
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        FakeMediaProvider.rows = listOf(mapOf(MediaStore.MediaColumns._ID to 1L, MediaStore.MediaColumns.DATA to photo.path,
            MediaStore.MediaColumns.MIME_TYPE to "image/jpeg", MediaStore.MediaColumns.SIZE to photo.length()))
        val picker = StartScreens.start(toPicker)
        // The grid is the second child of the picker's root layout, so this depends on that
        // layout's order.
        val grid = (picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1) as GridView
        assertTrue("photo listed", idle(30000) { grid.adapter.count == 1 })
        grid.performItemClick(null, 0, 0)
        assertTrue("picked", idle(30000) { picker.isFinishing })
        // Decodes only the bounds of the picker's compressed output to read its size.
        val sent = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(PictureSelector.obtainMultipleResult(shadowOf(picker).resultIntent).single().compressPath, sent)
        val side = ViewUtils.getDimenPx(R.dimen.edit_icon_h)
        // The upright 300 x 400 image is scaled to a height of side px with its 3:4 width, for
        // example side 200 gives 150 x 200.
        assertEquals(listOf(side * 3 / 4, side), listOf(sent.outWidth, sent.outHeight))
        // Passes the picker's result to UserInfoActivity, which uploads the file and sets the
        // avatar.
        shadowOf(info).receiveResult(toPicker, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The server's avatar URL must become non-empty and differ from the one before the upload.
        assertTrue("avatar saved", idle(30000) { AccountScreens.serverUser().headImgUrl.let { !it.isNullOrEmpty() && it != before } })
    }
}
