/*
 * Shows the comment list for one video as a bottom drawer that attaches itself to an activity's
 * content view. Construction inflates a DrawerCommentLayout, wires the edit, close and mask
 * clicks, sets up the adapter and requests page 1. show() adds the view and opens the drawer after
 * its first layout; the drawer's dismiss callback detaches it again. Posting and deleting adjust
 * mCommentCount, broadcast UpdateCommentData on RxBus, then reload from page 1 through
 * refreshList. Every request subscription goes into one CompositeDisposable, which onDestroy
 * disposes.
 */
package com.jalvetec.video.find.comment

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ContentFrameLayout
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager

import com.jalvetec.business.data.CommentItemData
import com.jalvetec.business.data.UpdateCommentData
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.time.parsetLHTime
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.extension.setVisible
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.isSuccess
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.video.R
import com.jalvetec.video.account.BindPhoneActivity
import com.jalvetec.video.account.LoginActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.item_comment_item_layout.view.*
import kotlinx.android.synthetic.main.popup_comment_list.view.*

class CommentView @JvmOverloads constructor(private val videoId: String, private val authorId: Long, context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): FrameLayout(context, attrs, defStyleAttr){

    // The content view this was added to in show(), kept so removeView can detach from the same
    // parent.
    private var decorView: ContentFrameLayout? = null
    // When true, the next successful load replaces the list instead of appending to it and scrolls
    // to the top. It is cleared at the end of the success callback only; the error callback leaves
    // it as it is.
    var isRefresh = false
    lateinit var mAdapter: AcrobatAdapter<CommentItemData>
    // Set to the server's total after each successful load. Post and delete change it by one
    // locally before reloading, so the RxBus event carries the new count straight away.
    var mCommentCount = 0
    lateinit var mRefreshView: SmartRefreshLayout
    private val mDisposable = CompositeDisposable()
    // Receives true when the drawer opens after its first layout and false when it is dismissed.
    var stateChangeListener: ((Boolean)->Unit)? = null
    var drawerLayout: DrawerCommentLayout
    // Created on first use; the popup hands the entered text to postComment.
    private val editPopup: EditCommentPopupWindow by lazy {
        EditCommentPopupWindow(context){postComment(it)}
    }
    // The 1-based page the next getFinderCommentList call asks for.
    var mPage: Int = 0
    set(value) {
        field = value
    }
    init {
        // The synthetic view accessors used below are looked up among this view's children, so
        // they only resolve once drawerLayout has been added.
        drawerLayout = LayoutInflater.from(context).inflate(R.layout.popup_comment_list, null, false) as DrawerCommentLayout
        addView(drawerLayout, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        cl_edit_comment.setOnClickListener {
            showEditComment()
        }

        iv_comment_close.setOnClickListener {
            hide()
        }

        view_mask.setOnClickListener {
            hide()
        }

        // The adapter must exist before loadDatas, because its callbacks read mAdapter.getData();
        // they also use mRefreshView, which initRefresh assigns later in this block.
        initCommentRecyclerView()
        mPage = 1
        loadDatas()
        initRefresh()
        mPage = 1
    }

    fun onDestroy(){
        if(!mDisposable.isDisposed){
            mDisposable.dispose()
        }
    }

    // On code 200 the count goes up, the event is posted and the list reloads. Other codes show
    // the server's msg if there is one, and a request error shows a generic failure toast.
    private fun postComment(message: String){
        showLoadingView()
        val disposable = RetrofitMgr.commonRetrofit.create(JalveTecApi.CommentApi::class.java)
            .postComment(videoId, message)
            .schedule()
            .subscribe({
                hideLoadingView()
                if(it.code == 200){
                    mCommentCount++
                    RxBus.getDefault().post(UpdateCommentData(videoId, mCommentCount))
                    ToastUtils.show("评论成功！")
                    refreshList()
                }else{
                    it.msg?.let { msg -> ToastUtils.show(msg) }
                }
            }, {
                hideLoadingView()
                ToastUtils.show("评论失败")
            })
        mDisposable.add(disposable)
    }

    // Sets isRefresh so that the page 1 result replaces the current items instead of being
    // appended to them.
    private fun refreshList() {
        isRefresh = true
        mPage = 1
        loadDatas()
    }

    // Guards posting: a user who is not logged in goes to login, and one without a bound phone
    // goes to binding. Each case returns without opening the editor.
    private fun showEditComment() {
        if(!AccountUtils.hasLogined()){
            ToastUtils.show(R.string.please_login)
            val intent = Intent(context, LoginActivity::class.java)
            intent.putExtras(bundleOf("pageId" to "comment", "source" to "发现页评论"))
            context.startActivity(intent)
            return
        }

        if (!AccountMgr.isBindPhone()) {
            ToastUtils.show(R.string.please_bind_phone)
            context.startActivity(Intent(context,BindPhoneActivity::class.java))
            return
        }
        // Anchors the popup at the bottom of parentView, then raises the soft keyboard for it.
        editPopup.showAtLocation(parentView, Gravity.BOTTOM, 0,0)
        editPopup.popupSoftInput()
    }

    private fun initCommentRecyclerView() {
        rv_comment_list.layoutManager = LinearLayoutManager(context)
        mAdapter = getCommentAdapter()
        rv_comment_list.adapter = mAdapter
    }

    private fun initRefresh() {
        mRefreshView = sl_comment_layout
        // With pull-down turned off, the only way back to page 1 is refreshList, which is why
        // onRefresh is left empty.
        mRefreshView.setEnableRefresh(false)
        mRefreshView.setEnableLoadMore(true)
        mRefreshView.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener{
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The page is advanced before the request; the error handler steps it back if the
                // request fails.
                mPage++
                loadDatas()
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {

            }
        })
    }

    private fun loadDatas() {
        val disposable = RetrofitMgr.commonRetrofit.create(JalveTecApi.CommentApi::class.java)
            .getFinderCommentList(videoId, mPage, 10, 10)
            .schedule()
            .subscribe({

                mRefreshView.finishLoadMore()
                if(it.isSuccess()){
                    // Edits the adapter's own list in place, then hands it back and redraws all
                    // rows.
                    val items = mAdapter.getData()
                    if(isRefresh){
                        items.clear()
                    }
                    items.addAll(it.data)
                    mAdapter.setData(items)
                    mAdapter.notifyDataSetChanged()
                    // The header shows the server total, not items.size; for example, 10 items
                    // loaded with a total of 37 shows 37.
                    mCommentCount = it.total

                    if(items.isEmpty()){
                        showEmptyView()
                    }else{
                        hideEmptyView()
                    }

                    tv_comment_count.text = String.format("%d条留言", mCommentCount)
                    if(isRefresh){
                        rv_comment_list.smoothScrollToPosition(0)
                    }
                }else if(mAdapter.getData().isEmpty()){
                    showEmptyView()
                }

                isRefresh = false
            }, {
                mRefreshView.finishLoadMore(false)
                // Rolls back the failed load-more. For example, if moving from page 2 to 3 fails,
                // mPage returns to 2, so the next load-more asks for 3 again. Page 1 is never
                // decremented.
                if(mPage > 1) mPage--
                if(mAdapter.getData().isEmpty()) showEmptyView() else hideLoadingView()
                ToastUtils.show(it.localizedMessage)
            })
        mDisposable.add(disposable)
    }

    // Rows keep their bound CommentItemData in the view tag. The long-click listener, which is set
    // once when the view is created, reads the tag so that it acts on whatever item the recycled
    // row currently shows.
    fun getCommentAdapter(): AcrobatAdapter<CommentItemData> = AcrobatAdapter {
        itemDSL {
            resId(R.layout.item_comment_item_layout)
            onViewCreate { parent, item, holder ->
                item.setOnLongClickListener {
                    val item = it.tag as CommentItemData
                    handleLongClick(item)
                    return@setOnLongClickListener true
                }
            }
            showItem { data, position, item ->
                item.tag = data

                // createTime is in seconds
                item.tv_comment_time.text = (data.createTime * 1000).parsetLHTime()
                data.from?.run {
                    loadImage(context, headImgUrl, item.iv_comment_user_face, R.drawable.def_user_icon)
                    item.tv_comment_user_name.text = nickname
                }
                item.tv_comment_content.text = data.message
            }
        }
    }

    // Nothing happens unless the activity's content view is a ContentFrameLayout. The view is
    // added at the bottom with wrap-content height.
    fun show(activity: AppCompatActivity) {
        val decorView = activity.window?.decorView?.findViewById<View>(android.R.id.content)
        if(decorView is ContentFrameLayout){
            this.decorView = decorView
            val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.gravity = Gravity.BOTTOM
            this.decorView?.addView(this, params)
            this.decorView?.run {
                // On dismiss, listeners are told first and then the view detaches itself from
                // decorView.
                drawerLayout.setOnDismissListener {
                    stateChangeListener?.invoke(false)
                    removeView()
                }

                // This is a one-shot listener: it opens the drawer only after it has been laid
                // out, then unregisters so that later layouts do not toggle it again.
                drawerLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
                    override fun onGlobalLayout() {
                        stateChangeListener?.invoke(true)
                        drawerLayout.toggleState()
                        drawerLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
            }
        }
    }

    fun setOnStateChangeListener(listener: ((Boolean)->Unit)?){
        stateChangeListener = listener
    }

    private fun showEmptyView(){
        tv_comment_empty.setVisible(true)
        rv_comment_list.setVisible(false)
        hideLoadingView()
    }

    private fun showLoadingView(){
        loading.setVisible(true)
    }

    private fun hideLoadingView(){
        loading.setVisible(false)
    }

    private fun hideEmptyView(){
        tv_comment_empty.setVisible(false)
        rv_comment_list.setVisible(true)
        hideLoadingView()
    }

    // Toggles the drawer closed; removal from the parent happens in the dismiss listener set in
    // show().
    fun hide(){
        drawerLayout.toggleState()
    }

    private fun removeView() {
        decorView?.removeView(this)
    }

    // Only the comment's author or the video's author (authorId) gets the delete dialog;
    // long-clicks from anyone else do nothing. The second of the three dialog callbacks runs the
    // delete.
    fun handleLongClick(data: CommentItemData){
        val from = data.from
        if(from != null && (from.userId == AccountUtils.userId || authorId == AccountUtils.userId)){
            val dialog = getDialogInstance("取消","删除", "删除评论吗？")
            dialog.callback({},{

                showLoadingView()
                val disposable = RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.CommentApi::class.java)
                    .deleteComment(videoId, data.id)
                    .schedule()
                    .subscribe({
                        hideLoadingView()
                        // This response exposes code() and message() methods, unlike the body
                        // fields read in postComment.
                        if(it.code() == 200){
                            ToastUtils.show("删除成功")
                            mCommentCount --

                            RxBus.getDefault().post(UpdateCommentData(videoId, mCommentCount))
                            refreshList()
                        }else{
                            ToastUtils.show(it.message())
                        }
                    }, {
                        hideLoadingView()
                        it.printStackTrace()
                    })
                mDisposable.add(disposable)
            },{})
            // The dialog needs a fragment manager, so this requires the view's context to be a
            // BaseVMActivity.
            dialog.show((context as BaseVMActivity<*>).supportFragmentManager, "")
        }
    }

    // Open means the drawer has reached its OPEN state, not merely that the view is attached.
    fun isShowing(): Boolean {
        return drawerLayout.state == DrawerCommentLayout.State.OPEN
    }
}
