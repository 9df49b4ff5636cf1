/*
 * Checks the My works screen opened from the Mine tab, where two rows are listed together: one
 * work published through the file API and one local edited-video row inserted into the DAO. The
 * test reads the total count from CreationViewModel and favourites the first row. It then deletes
 * one row through the ViewModel and the other through the row's operation dialog. Each step waits
 * for the adapter or a LiveData value, then checks the backend and the local table.
 */
package com.jalvetec.video.mine.works

import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.VideoEditEntity
import com.jalvetec.business.data.dao.DaoManager
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.http.TestBackend
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.video.R
import com.jalvetec.video.creation.CreationListFragment
import com.jalvetec.video.creation.MineWorksActivity
import com.jalvetec.video.creation.CreationViewModel
import com.jalvetec.video.start.StartScreens
import com.jalvetec.video.vm.Injection
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** My works (from the Mine tab) lists the cloud work and the local edited video; favourite, count, delete. */
@RunWith(RobolectricTestRunner::class)
class MineWorksTest {

    @Test
    fun worksScreenMergesCloudAndLocalRowsAndManagesThem() {
        loginAsUser()
        val creation = RetrofitMgr.commonRetrofit.create(JalveTecApi.CreationApi::class.java)
        val params = hashMapOf<String, Any>("url" to "video/a.mp4", "title" to "云端作品", "times" to 12, "thumbnailUrl" to "upload/c.png", "type" to 0)
        // The publish response's data map carries the new work's id as a String.
        val cloudId = RetrofitMgr.commonRetrofit.create(JalveTecApi.FileApi::class.java).requestPublishVideo(params).blockingGet().data!!["id"] as String
        // The local row points at a file under WORK_MAIN_PATH and is dated one minute back.
        DaoManager.getInstance().session.videoEditEntityDao.insertOrReplace(
            VideoEditEntity("local-1", System.currentTimeMillis() - 60_000, StorageConstants.WORK_MAIN_PATH + "/v.mp4", "", "本地作品", 3000, 0, ""))

        val (activity, row) = myWorks(2)
        val fragment = activity.supportFragmentManager.fragments.single() as CreationListFragment
        val rcv = activity.findViewById<RecyclerView>(R.id.rcvCreation)

        val vm = ViewModelProvider(fragment, Injection.provideViewModelFactory()).get(CreationViewModel::class.java)
        vm.requestWorksTotalNum()
        waitUntil { vm.mWorksTotalNum.value != null }
        // The total counts both sources: 1 cloud plus 1 local gives 2.
        assertEquals(2, vm.mWorksTotalNum.value)

        row(0).findViewById<View>(R.id.ivCollect).performClick()
        waitUntil { vm.mCollectPosition.value == 0 }
        assertEquals(1, creation.loadCollectCreationList(hashMapOf("pIndex" to 1)).blockingGet().data!!.size)
        // Unfavouriting through the API right away must answer code 200, which confirms the
        // favourite existed.
        assertEquals(200, creation.loadUnCollectCreation(cloudId).blockingGet().code)

        // Removing the cloud work drops the adapter from 2 rows to 1.
        vm.loadDeleteCreation(cloudId, false, 0)
        waitUntil { rcv.adapter!!.itemCount == 1 }
        row(0).findViewById<View>(R.id.ivOperate).performClick()
        StartScreens.showingDialog()!!.findViewById<View>(R.id.tvDelete).performClick()
        waitUntil { rcv.adapter!!.itemCount == 0 }
        // Both the cloud list and the local table end empty, so the row removed through the dialog
        // was the local one.
        assertEquals(0, creation.loadRecentCreationList(hashMapOf("pIndex" to 1)).blockingGet().data!!.size)
        assertEquals(0L, DaoManager.getInstance().session.videoEditEntityDao.count())
    }
}
