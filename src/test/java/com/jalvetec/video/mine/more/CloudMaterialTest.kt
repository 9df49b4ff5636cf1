/*
 * Uploads two pictures for the account straight through the API, then opens the cloud materials
 * screen from the Mine tab. It checks that the picture fragment lists both, that the multi-select
 * button selects all, and that deleting from the bottom bar empties both the server list and the
 * adapter. The uploads finish before the screen opens, so its first load already sees them.
 */
package com.jalvetec.video.mine.more

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.widget.dialog.CommonDialog
import com.jalvetec.video.R
import com.jalvetec.video.mine.activity.MineCloudMaterialActivity
import com.jalvetec.video.mine.fragment.CloudVideoPictureFragment
import com.jalvetec.video.start.StartScreens.idle
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The cloud materials screen (from the Mine tab): its picture tab lists the account's cloud pictures; multi-select, select all, delete. */
@RunWith(RobolectricTestRunner::class)
class CloudMaterialTest {

    @Test
    fun picturesAreListedSelectedAndDeleted() {
        val (mine, _) = PayScreens.mineTab()
        val common = RetrofitMgr.commonRetrofit.create(JalveTecApi.CommonApi::class.java)
        // Each upload is a 16-byte part named p0.png or p1.png with type pic. blockingFirst waits
        // for each one.
        repeat(2) { i ->
            val part = MultipartBody.Part.createFormData("filename", "p$i.png", RequestBody.create(MediaType.parse("image/png"), ByteArray(16)))
            common.uploadFileWithUser(part, hashMapOf("type" to "pic")).build().blockingFirst()
        }

        mine.requireView().findViewById<View>(R.id.ivMineMaterial).performClick()
        val activity = PayScreens.open(MineCloudMaterialActivity::class.java)
        // mediaType 2 picks one of the screen's CloudVideoPictureFragment instances. first throws
        // if none matches.
        val pictures = activity.supportFragmentManager.fragments.filterIsInstance<CloudVideoPictureFragment>().first { it.mediaType == 2 }
        assertTrue("pictures listed", idle(30000) { pictures.mAdapter.itemCount == 2 })

        // Multi-select, then "select all" on the same button.
        val multi = activity.findViewById<TextView>(R.id.tvMultiSelect)
        multi.performClick()
        idle()
        // The second click on the same view, now in multi-select mode, selects all, so the counter
        // then contains 2.
        multi.performClick()
        idle()
        assertTrue(activity.findViewById<TextView>(R.id.tvSelectedNum).text.toString().contains("2"))

        // Delete from the bottom bar, confirm in the dialog.
        val bar = activity.findViewById<LinearLayout>(R.id.shareBtmView)
        // Takes child index 1 of the bottom bar as delete, so this depends on the bar's child
        // order.
        bar.getChildAt(1).performClick()
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("delete_material") as CommonDialog
        // Invokes the dialog's rightClick action directly instead of pressing a button.
        dialog.rightClick!!.invoke()
        val materials = RetrofitMgr.commonRetrofit.create(JalveTecApi.MediaMaterialApi::class.java)
        // Polls the server until page 1 of cloud pictures is empty, then polls the adapter. After
        // the delete, the button text returns to the multi-select label.
        assertTrue("deleted on the server", idle(30000) { materials.loadCloudPicture(1).blockingGet().data!!.isEmpty() })
        assertTrue("list reloaded empty", idle(30000) { pictures.mAdapter.itemCount == 0 })
        assertEquals(activity.getString(R.string.multi_select), multi.text.toString())
    }
}
