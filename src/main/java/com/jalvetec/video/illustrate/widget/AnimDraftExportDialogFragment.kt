/*
 * Shows a bottom-sheet dialog that pages through drafts from DraftViewModel and opens a chosen one
 * in IllustratePreviewActivity. initView wires the list and refresh controls, then refreshData
 * calls loadData, which asks the view model for a page; results come back through
 * mDraftListObserver into addData. Tapping a draft calls openDraft, which asks the view model to
 * load it. A horizontal template then has its resources downloaded with a progress dialog, and the
 * finished model goes to IllustrateMgr before the preview starts. mPageNum is the shared state: it
 * picks both the paging cursor and whether addData replaces or appends.
 */
package com.jalvetec.video.illustrate.widget

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalvetec.business.data.DraftEntity
import com.jalvetec.framework.utils.AppUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.Utils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.base.BaseVMDialogFragment
import com.jalvetec.laihuabase.illustrate.IllustrateMgr
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.utils.goJalvetecAnim
import com.jalvetec.video.R
import com.jalvetec.video.creation.adapter.DraftAdapter
import com.jalvetec.video.draft.DraftViewModel
import com.jalvetec.video.illustrate.IllustratePreviewActivity
import com.jalvetec.video.vm.Injection
import kotlinx.android.synthetic.main.fragment_anim_draft_export.*
import kotlin.math.roundToInt

class AnimDraftExportDialogFragment : BaseVMDialogFragment<DraftViewModel>() {

    override fun initData() {
    }

    override val backgroundDrawableResource: Int
        get() = R.drawable.bg_white_top_14

    /**
     * Converts 500 dp to pixels, so density 3.0 gives 1500 px.
     */
    override val windowHeight: Int
        get() = (Utils.getApplication().resources.displayMetrics.density * 500f).roundToInt()

    override val windowWidth: Int
        get() = ViewGroup.LayoutParams.MATCH_PARENT

    override val windowGravity: Int
        get() = Gravity.BOTTOM

    override val windowAnimationStyle: Int
        get() = R.style.Animation_Bottom_dialog

    override val layoutResId: Int
        get() = R.layout.fragment_anim_draft_export

    private lateinit var mAdapter: DraftAdapter

    /**
     * One-based page index. refreshData resets it and load-more raises it before loadData runs,
     * because getCurrentEndTime and addData both read it.
     */
    private var mPageNum = 1

    /**
     * Lazy, so getString runs on first use in initView, when the fragment is attached to a
     * context.
     */
    private val clickSpan by lazy {
        SpannableString(getString(R.string.export_anim_draft_tips)).apply {
            // The span covers characters 5 to 11 of the tips string, since the end index 12 is
            // exclusive; setSpan throws if the string is shorter than that.
            setSpan(
                object : ClickableSpan() {
                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = Color.parseColor("#4276fe")
                    }

                    override fun onClick(widget: View) {
                        // The negative button's label depends on AppUtils.isClientAvailable.
                        // Tapping that button calls goJalvetecAnim and also dismisses this
                        // fragment.
                        AlertDialog.Builder(context!!).setView(R.layout.dialog_download_jalvetec_anim)
                            .setCancelable(true)
                            .setNegativeButton(getS(
                                if (AppUtils.isClientAvailable(context!!, "com.jalvetec.standard")) {
                                    R.string.open_app
                                } else {
                                    R.string.download_app
                                }
                            ), object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    goJalvetecAnim(context!!)
                                    dismiss()
                                }
                            })
                            .setPositiveButton(getS(R.string.close), null).show().getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                                ContextCompat.getColor(Utils.getApplication(), R.color.colorThemeLightColor)
                            )
                    }
                }, 5, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    override fun initView() {
        // Only the first callback is used: it opens the tapped draft by realId and platform. The
        // second callback does nothing.
        mAdapter = DraftAdapter(context!!, { _, bean ->
            openDraft(bean.realId, bean.platform)
        }, { _, _, _ ->

        }, false)
        tvTips.text = clickSpan
        // Without LinkMovementMethod the ClickableSpan gets no taps. The transparent highlight
        // stops a tint on press.
        tvTips.movementMethod = LinkMovementMethod.getInstance()
        tvTips.highlightColor = ViewUtils.getColor(android.R.color.transparent)

        rcv.layoutManager = LinearLayoutManager(rcv.context)
        rcv.adapter = mAdapter

        smartRefreshLayout.setOnRefreshListener {
            refreshData()
        }
        smartRefreshLayout.setOnLoadMoreListener {
            // Incremented before loadData, so the cursor becomes the last shown item's date.
            mPageNum++
            loadData()
        }
        ivClose.setOnClickListener {
            dismiss()
        }
        refreshData()
    }

    private fun refreshData() {
        mPageNum = 1
        loadData()
    }

    override fun initObserve() {
        // While loading, the dialog shows the state's message if one is given. Otherwise both the
        // loading and progress dialogs close. The error toast is checked separately from loading.
        mViewModel.mUiState.observe(this, Observer {
            if (it.showLoading) {
                if (it.msg != null) {
                    showLoadingDialog(it.msg!!)
                } else {
                    showLoadingDialog()
                }
            } else {
                hideLoadingDialog()
                dismissProgressDialog()
            }
            if (it.showError != null) {
                ToastUtils.show(it.showError!!)
            }
        })
        mViewModel.mDraftListObserver.observe(this, Observer {
            // One observer serves both refresh and load-more, so it finishes both indicators.
            smartRefreshLayout.finishRefresh()
            smartRefreshLayout.finishLoadMore()
            addData(it)
        })
        mViewModel.mTemplateModel.observe(this, Observer {
            // Only templates whose optimized value is "Horizontal" go on to download; any other
            // value just shows a toast.
            if (it.optimized == "Horizontal") {
                //横版动画
                requestDownloadModel(it)
            } else {
                ToastUtils.show("草稿不是16:9")
            }
        })
        mViewModel.mTemplateModelFinishObserver.observe(this, Observer {
            // Turns sound on and stores the model in IllustrateMgr, then starts the preview with
            // KEY_INTO_TYPE 2 and closes this dialog.
            it.setSoundEnable()
            IllustrateMgr.setTemplateModel(it)
            val intent = Intent(activity, IllustratePreviewActivity::class.java)
            intent.putExtras(bundleOf("KEY_INTO_TYPE" to 2))
            startActivity(intent)
            dismiss()
        })
    }

    private fun requestDownloadModel(bean: TemplateModel) {
        showProgressDialog()
        mViewModel.requestOpenDraftDownloadResource(bean) { progress, max ->
            val p = (progress.toFloat() / max * 100).toInt()
            updateProgressDialog(p)
        }
    }

    private fun loadData() {
        mViewModel.loadDraftList(2, mPageNum, getCurrentEndTime(), 1)
    }

    /**
     * The paging cursor is 0 for page 1. For later pages it is the last adapter item's date, or 0
     * if the adapter is empty.
     */
    private fun getCurrentEndTime(): Long {
        if (mPageNum != 1) {
            return mAdapter.getLastData()?.date ?: 0L
        }
        return 0
    }

    private fun addData(data: List<DraftEntity>) {
        // Page 1 clears the list, so a refresh replaces it; later pages append to it.
        if (mPageNum == 1) {
            mAdapter.clearData()
        }
        mAdapter.addData(data)
        mAdapter.notifyDataSetChanged()
        //处理数据
        if (mAdapter.itemCount <= 0) {
            stateLayout.showEmptyView("未找到符合条件的草稿\n先用[动画创作]制作一个吧", R.drawable.ic_draft_no_data, "", false)
        } else {
            stateLayout.hide()
        }
    }

    private fun openDraft(value: String, platform: Int) {
        // Platform 0 loads with true and platform 2 with false. Any other platform shows an error
        // toast and loads nothing.
        if (platform == 0) {
            mViewModel.loadOpenDraft(value, true)
        } else if (platform == 2) {
            mViewModel.loadOpenDraft(value, false)
        } else {
            ToastUtils.show("草稿类型错误")
        }
    }

    override fun initVM(): DraftViewModel {
        // The view model is scoped to this fragment and built with the factory from Injection.
        val factory = Injection.provideViewModelFactory()
        return ViewModelProvider(this, factory).get(DraftViewModel::class.java)
    }

}
