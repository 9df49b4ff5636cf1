/*
 * Shows one category of illustration templates in a two-column grid, loading pages through a
 * fragment-scoped view model and reporting the chosen template to a view model shared across the
 * host activity. Picking an item publishes its id to that shared model, and the shared model's
 * selection and scene size are mirrored back into the adapter. When the first page arrives and no
 * template id is stored, the first item is selected automatically. VIP status is read when the
 * adapter is built and again on every resume.
 */
package com.jalvetec.video.illustrate.widget

import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.dao.VIPMgr
import com.jalvetec.framework.utils.toastS
import com.jalvetec.framework.utils.Utils
import com.jalvetec.laihuabase.base.AbsListFragment
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr
import com.jalvetec.video.R
import com.jalvetec.video.account.LoginActivity
import com.jalvetec.video.illustrate.adapter.IllustrateTemplateAdapter
import com.jalvetec.video.illustrate.adapter.vh.IllustrateTemplateViewHolder
import com.jalvetec.video.illustrate.vm.IllustrateOperateViewModel
import com.jalvetec.video.illustrate.vm.IllustrateTemplateViewModel
import com.jalvetec.video.vip.VipCenterActivity
import com.jalvetec.video.vm.Injection
import com.jalvetec.xlog.JalvetecLogger
import kotlin.math.roundToInt

class IllustrateTemplateListFragment : AbsListFragment<IllustrateTemplateViewModel, TemplateData, IllustrateTemplateViewHolder>() {

    /**
     * Read once, on first use, from the arguments that getInstance sets; 0 is used when the key is
     * absent.
     */
    private val mCategory by lazy {
        arguments!!.getInt(CATEGORY, 0)
    }

    /**
     * Scoped to the activity rather than this fragment, so every fragment in the same activity
     * shares one instance and its selection. It is lateinit, so any access before initData assigns
     * it throws.
     */
    private lateinit var mIllustrateOperateViewModel: IllustrateOperateViewModel

    override fun getLayoutManager(): GridLayoutManager {
        return GridLayoutManager(context, 2)
    }

    override fun setRcvLayoutParams(recyclerView: RecyclerView) {
        super.setRcvLayoutParams(recyclerView)
        // 11dp horizontal padding
        recyclerView.setPadding(
            (Utils.getApplication().resources.displayMetrics.density * 11f).roundToInt(), 0,
            (Utils.getApplication().resources.displayMetrics.density * 11f).roundToInt(), 0
        )
    }

    /**
     * The VIP flag is captured here and refreshed in onResume. The first callback handles a
     * non-VIP click: guests go to login, logged-in users go to the VIP center.
     */
    override fun getAdapter() = IllustrateTemplateAdapter(context!!, VIPMgr.instance.isVideoVip(AccountUtils.getUserId()), {
        //非VIP点击进入VIP会员购买页面
        if (!AccountUtils.hasLogined()) {
            toastS(R.string.vip_function_please_login)
            val intent = Intent(activity, LoginActivity::class.java)
            intent.putExtras(bundleOf("source" to "演示模板选择"))
            startActivity(intent)
        } else {
            val intent = Intent(activity, VipCenterActivity::class.java)
            intent.putExtras(bundleOf("source" to "演示模板选择"))
            startActivity(intent)
        }
    }, { bean, _ ->
        mIllustrateOperateViewModel.mSelectedTemplateIdObserver.value = Pair(bean.id, true)
    })

    override fun initData() {
        mIllustrateOperateViewModel = ViewModelProvider(activity as ViewModelStoreOwner, Injection.provideViewModelFactory())[IllustrateOperateViewModel::class.java]
    }

    override fun initObserve() {
        mViewModel.mIllustrateTemplateListObserver.observe(this, Observer {
            finishRefreshLoad()
            var firstTemplateId: String? = null
            //如果模板编号为空，则默认选中第一项
            if (this.mAdapter.itemCount == 0 && IllustrateModelMgr.getTemplateId().isEmpty()) {
                if (it.isNotEmpty()) {
                    firstTemplateId = it.first().id
                    mIllustrateOperateViewModel.mSelectedTemplateIdObserver.value = Pair(it.first().id, true)
                }
            }
            super.addData(it)
            //适配器默认选中第一个
            if (firstTemplateId != null) {
                (mAdapter as IllustrateTemplateAdapter).setCurrentTemplateId(firstTemplateId)
            }
        })
        // Keeps the highlight in step when the selection changes anywhere in the activity.
        mIllustrateOperateViewModel.mSelectedTemplateIdObserver.observe(this, Observer {
            (mAdapter as IllustrateTemplateAdapter).setCurrentTemplateId(it.first)
        })

        mIllustrateOperateViewModel.mIllustrateSceneCurrentSize.observe(this, Observer {
            (mAdapter as IllustrateTemplateAdapter).setCurrentSceneSize(it)
        })
    }

    override fun onResume() {
        super.onResume()
        (mAdapter as IllustrateTemplateAdapter).isVip = (VIPMgr.instance.isVideoVip(AccountUtils.getUserId()))
        // Loads only when the list is empty, so returning to this screen keeps the pages already
        // loaded.
        if (mAdapter.itemCount == 0) {
            refreshData()
        }
    }

    override fun loadData() {
        JalvetecLogger.d(TAG,"category = $mCategory")
        mViewModel.requestIllustrateTemplateList(mCategory, mPageNum)
    }

    override fun initVM(): IllustrateTemplateViewModel {
        // Scoped to this fragment, so each category keeps its own list state.
        return ViewModelProvider(this, Injection.provideViewModelFactory())[IllustrateTemplateViewModel::class.java]
    }

    companion object {
        private const val CATEGORY = "CATEGORY"
        fun getInstance(category: Int = 0): IllustrateTemplateListFragment {
            val fragment = IllustrateTemplateListFragment()
            val bundle = Bundle()
            bundle.putInt(CATEGORY, category)
            fragment.arguments = bundle
            return fragment
        }
    }
}
