/*
 * Logs in, opens UserInfoActivity and taps its work-use entry. Instead of driving
 * EditUserInfoActivity, it hands UserInfoActivity a RESULT_OK result carrying two picked
 * SelectorBeans, ids 1 and 3. It then polls the server's copy of the user until that copy lists
 * uses, and checks the ids in order.
 */
package com.jalvetec.video.mine.works

import android.app.Activity
import android.content.Intent
import android.view.View
import com.jalvetec.business.data.common.SelectorBean
import com.jalvetec.video.R
import com.jalvetec.video.account.AccountScreens
import com.jalvetec.video.mine.activity.EditUserInfoActivity
import com.jalvetec.video.mine.activity.UserInfoActivity
import com.jalvetec.video.start.StartScreens
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The profile's work-use list: the uses picked in EditUserInfoActivity are saved on the server. */
@RunWith(RobolectricTestRunner::class)
class WorkUseListTest {

    @Test
    fun pickedUsesAreSaved() {
        AccountScreens.loggedIn()
        val info = StartScreens.start(Intent(org.robolectric.RuntimeEnvironment.getApplication(), UserInfoActivity::class.java))
        info.findViewById<View>(R.id.tvUseKey).performClick()
        // The intent that the tap started is kept so that receiveResult can answer that very
        // request.
        val toEdit = AccountScreens.nextOf(EditUserInfoActivity::class.java)
        // The extras name the use edit (EDIT_USER_INFO_USE) and carry the picked beans, both
        // marked selected.
        val picked = Intent().putExtra(UserInfoActivity.KEY_EDIT_USER_INFO, UserInfoActivity.EDIT_USER_INFO_USE)
            .putParcelableArrayListExtra(UserInfoActivity.KEY_USER_VALUE, arrayListOf(SelectorBean(1, "课程讲解", true), SelectorBean(3, "产品介绍", true)))
        shadowOf(info).receiveResult(toEdit, Activity.RESULT_OK, picked)
        // orEmpty makes a null list count as not yet saved while waiting up to 30000 ms.
        waitUntil(30000, { "uses saved: ${AccountScreens.serverUser().videoUsageName}" }) { AccountScreens.serverUser().videoUsageName.orEmpty().isNotEmpty() }
        assertEquals(listOf(1, 3), AccountScreens.serverUser().videoUsageName!!.map { it.id })
    }
}
