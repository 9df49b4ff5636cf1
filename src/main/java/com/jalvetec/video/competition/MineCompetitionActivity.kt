/*
 * Shows the user's own competition entries in a ViewPager whose pages are CompetitionFragment,
 * each given the competition id from the launching intent. If the user is not logged in, init
 * starts LoginActivity with REQUEST_CODE. onActivityResult then closes the screen if the user is
 * still logged out, or reloads the current page. deleteMineWork asks for confirmation, calls the
 * delete API and, on code 200, reloads the visible page through refreshFragment.
 */
package com.jalvetec.video.competition

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.viewpager.widget.ViewPager
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.ViewPagerAdapter
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.base.AbsRefreshFragment
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.model.EmptyData
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.video.R
import com.jalvetec.video.account.LoginActivity
import io.reactivex.functions.Consumer

class MineCompetitionActivity : BaseActivity<BasePresenter>() {

    override fun getResId()= R.layout.activity_mine_competition

    companion object {
        /**
         * Intent extra key for the competition id. It is also reused as the key in each page's
         * argument Bundle.
         */
        val KEY_ID = "key_id"
    }
    /**
     * Deferred until first use in init, after the Activity has its intent. The value is null if
     * the extra is absent.
     */
    private val competitionIdLazy = lazy { intent.getStringExtra(KEY_ID) }

    override fun init(savedInstanceState: Bundle?) {
        // Builds one argument Bundle per entry in name, each carrying the same competition id.
        val map = ArrayList<Bundle>().apply {
            name.forEach {
                add(Bundle().apply {
                    putString(KEY_ID, getCompetitionId())
                })
            }
        }
        findViewById<ViewPager>(R.id.competition_viewpager).adapter = ViewPagerAdapter(supportFragmentManager, name, arrayListOf(CompetitionFragment::class.java), map)
        // The adapter is already set before this check, so refreshFragment can cast it when the
        // login result comes back.
        if (!AccountUtils.hasLogined()) {
            ToastUtils.show(R.string.please_login)
            startActivityForResult(Intent(this, LoginActivity::class.java).apply {
                putExtras(bundleOf("source" to "我的参赛"))
            }, REQUEST_CODE)
        }
        initTopbar()
    }

    fun initTopbar() {
        findViewById<TextView>(R.id.title_bar_title_tv).text = R.string.mine_competition.getS()
        findViewById<TextView>(R.id.title_bar_title_tv).setTextColor(Color.WHITE)
        findViewById<ImageView>(R.id.title_bar_back_img).setImageResource(R.drawable.btn_back_normal)
        findViewById<ConstraintLayout>(R.id.toolbarLayout).background = getDrawable(R.color.color_compentition_bg)
    }

    private fun getCompetitionId(): String? {
        return competitionIdLazy.value
    }

    fun deleteMineWork(id: String) {
        // Nothing is sent until the user confirms. Only the second lambda given to dialog.callback
        // issues the delete request for id.
        supportFragmentManager?.apply {
            val dialog = getDialogInstance(R.string.cancel.getS(), R.string.delete.getS(), R.string.delete_mine_competition.getS(), false)
            dialog.callback({}, {
                schedule(RetrofitMgr.commonRetrofit.create(JalveTecApi.CompetitionApi::class.java).deleteMineCompetitionActivity(id)).subscribe(Consumer<EmptyData> {
                    // Only code 200 counts as success. Other codes show msg when it is non-null,
                    // and a request error shows its localizedMessage.
                    if (it.code == 200) {
                        refreshFragment()
                        ToastUtils.show(R.string.delete_success)
                    } else {
                        it.msg?.let {ToastUtils.show(it)}
                    }
                }, Consumer {
                    ToastUtils.show(it.localizedMessage)
                })
            })
            dialog.show(supportFragmentManager, "AskDialog")
        }
    }

    fun refreshFragment() {
        // Reloads only the page the adapter reports as current, and only if it is an
        // AbsRefreshFragment. Otherwise nothing happens.
        val adapter = findViewById<ViewPager>(R.id.competition_viewpager).adapter as ViewPagerAdapter
        val currentFragment = adapter.getCurFragment()
        if (currentFragment is AbsRefreshFragment<*>) {
            currentFragment.getSimplePresenter().doLoadData(true)
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only the login request. It rechecks the login state instead of reading
        // resultCode, so a cancelled login leaves the screen.
        if (requestCode == REQUEST_CODE) {
            if (!AccountUtils.hasLogined()) {
                ToastUtils.show(R.string.need_login)
                onBackPressed()
            } else {
                refreshFragment()
            }
        }
    }

    /**
     * Pairs the login launch in init with the check in onActivityResult.
     */
    val REQUEST_CODE = 309
    /**
     * Tab titles; init builds one argument Bundle per entry, and there is a single entry.
     */
    val name = arrayListOf(R.string.competition_in_working.getS())
}
