/*
 * Shows one tab of the user's creations (recent, shared or collected) as a paged list whose rows
 * live in mList, which is handed to CreationAdapter once, so each change to mList here is followed
 * by an adapter notify call. Refresh resets mPageNum to 1 and load-more increments it; loadData
 * then asks CreationViewModel for 10 items, and the result observer clears the list only on page
 * 1. Row clicks go through onItemOperateClick into view-model requests, and their LiveData results
 * (delete, collect toggle, downloaded work path) edit mList or open editing screens. RxBus
 * handlers keep the list in step with changes made on other screens.
 */
package com.jalvetec.video.creation

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalvetec.business.data.DraftEntity
import com.jalvetec.business.data.VideoData
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.data.rxevent.CreationOperationEvent
import com.jalvetec.framework.utils.AppUtils
import com.jalvetec.framework.utils.NetworkUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.closeDefAnim
import com.jalvetec.framework.utils.file.notifyGallery
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.base.AppConfig
import com.jalvetec.laihuabase.base.BaseVMFragment
import com.jalvetec.laihuabase.creative.EditVideoInfoMgr
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.executor.ExecutorServiceManager
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.model.Sound
import com.jalvetec.laihuabase.render.util.VideoInfoModel
import com.jalvetec.laihuabase.render.util.detachVideo
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.laihuabase.utils.getAudioPath
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.isLocalPath
import com.jalvetec.laihuabase.utils.saveVideoToGallery
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.widget.dialog.getDescDialogInstance
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.video.R
import com.jalvetec.video.creation.adapter.CreationAdapter
import com.jalvetec.video.creation.video.CreationOperateDialog
import com.jalvetec.video.draft.DraftViewModel
import com.jalvetec.video.illustrate.widget.SynCloudDialog
import com.jalvetec.video.play.ComVideoPlayActivity
import com.jalvetec.video.service.FileBlockUploadService
import com.jalvetec.video.share.ShareActivity
import com.jalvetec.video.share.ShareBean
import com.jalvetec.video.subtitle.SubtitleMainActivity
import com.jalvetec.video.template.TemplateFactory
import com.jalvetec.video.vc.VideoEditActivity
import com.jalvetec.video.vm.Injection
import com.jalvetec.xlog.JalvetecLogger
import com.linx.mediakit.VideoDemuxer
import kotlinx.android.synthetic.main.fragment_creation_list.*

class CreationListFragment : BaseVMFragment<CreationViewModel>() {
    private lateinit var mAdapter: CreationAdapter
    private lateinit var mDraftViewModel: DraftViewModel
    // Selected tab, one of RECENT, SHARED or COLLECT; it decides which request loadData sends and
    // which actions a row allows.
    private var mType: Int = RECENT
    private var mList = arrayListOf<VideoData>()
    // One-based page counter; a value of 1 makes the next result replace the list instead of
    // appending to it.
    private var mPageNum = 1
    // Never changed here; it is passed as is to loadRecentCreationList.
    private var mPlatformType = 1

    companion object {
        const val CREATION_TYPE = "creation_type"
        const val RECENT = 0 //最近作品
        const val SHARED = 1//与我共享
        const val COLLECT = 2//收藏

        /**
         * Stores the tab type in the fragment arguments, where initView reads it back.
         */
        fun getInstance(creationType: Int): CreationListFragment {
            val fragment = CreationListFragment()
            val bundle = Bundle()
            bundle.putInt(CREATION_TYPE, creationType)
            fragment.arguments = bundle
            return fragment
        }
    }

    // The view model is scoped to this fragment, so each tab instance gets its own.
    override fun initVM(): CreationViewModel = ViewModelProvider(this, Injection.provideViewModelFactory())[CreationViewModel::class.java]

    // Turns on the base fragment's permission and RxBus options, which go with mRxPermissions in
    // download2Album and with the @Subscribe handlers below.
    override fun initFragmentConfig(config: AppConfig) {
        super.initFragmentConfig(config)
        config.isPermissions = true
        config.isApplyRxBus = true
    }

    override fun getLayoutResId(): Int = R.layout.fragment_creation_list

    override fun initData() {
        mPageNum = 1
        loadData()
    }

    override fun initView() {
        mDraftViewModel = ViewModelProvider(this, Injection.provideViewModelFactory())[DraftViewModel::class.java]

        // Without arguments, mType keeps its RECENT default.
        arguments?.let {
            mType = it.getInt(CREATION_TYPE, 0)
        }
        JalvetecLogger.d(TAG, "type = $mType")

        smartRefreshLayout.setOnRefreshListener {
            mPageNum = 1
            loadData()
            // loadData sends no request for SHARED, so no result arrives to stop the spinner; it
            // is stopped right away instead.
            if (mType == SHARED) smartRefreshLayout.finishRefresh()
        }
        smartRefreshLayout.setOnLoadMoreListener {
            // The page number is raised before the request, so the next result is appended rather
            // than replacing the list.
            mPageNum++
            loadData()
        }
        // The first callback is a plain row tap mapped to opt 0, which reaches the else branch of
        // onItemOperateClick (play); the second passes the id of the tapped child view.
        mAdapter = CreationAdapter(context!!, mType, mList, { pos, bean ->
            onItemOperateClick(pos, bean, 0)
        }, { pos, bean, opt ->
            onItemOperateClick(pos, bean, opt)
        })
        rcvCreation.closeDefAnim()
        rcvCreation.layoutManager = LinearLayoutManager(context)
        rcvCreation.adapter = mAdapter
    }

    override fun initObserve() {
        mViewModel.run {
            mUiState.observe(this@CreationListFragment, Observer {
                if (it.showLoading) showLoadingDialog() else hideLoadingDialog()
                it.showError?.let { error ->
                    ToastUtils.show(error)
                }
            })
            mCreationListResult.observe(this@CreationListFragment, Observer {
                // Both indicators are finished, because either a refresh or a load-more may have
                // sent the request.
                smartRefreshLayout.finishRefresh()
                smartRefreshLayout.finishLoadMore()
                if (mPageNum == 1) {
                    mList.clear()
                }
                mList.addAll(it.data)
                mAdapter.notifyDataSetChanged()
                showEmpty()

            })
            // The value is the adapter position sent back by loadDeleteCreation. The loop removes
            // the first element equal to mList[it]. notifyItemRangeChanged then rebinds the rows
            // after it so they show their shifted positions. Event 24580 reaches onWorksNumChange,
            // which reloads page 1.
            mDeletePositionObserver.observe(this@CreationListFragment, Observer {
                for (bean in mList) {
                    if (bean == mList[it]) {
                        mList.remove(bean)
                        break
                    }
                }
                mAdapter.notifyItemRemoved(it)
                mAdapter.notifyItemRangeChanged(it, mList.size)
                RxBus.getDefault().send(24580)
            })
            // The value is the position passed to loadCreationCollect; mList still holds the
            // collectTime from before the toggle, because only this observer changes it.
            mCollectPosition.observe(this@CreationListFragment, Observer {
                when (mType) {
                    RECENT -> {
                        //变更收藏状态
                        mList[it].collectTime = if (mList[it].collectTime == 0L) System.currentTimeMillis() / 1000 else 0
                        mAdapter.notifyItemChanged(it)
                    }
                    COLLECT -> {
                        // A nonzero time here means the item was just uncollected, so the
                        // collected tab drops the row instead of flipping it.
                        if (mList[it].collectTime != 0L) {
                            for (bean in mList) {
                                if (bean == mList[it]) {
                                    mList.remove(bean)
                                    break
                                }
                            }
                            mAdapter.notifyItemRemoved(it)
                            mAdapter.notifyItemRangeChanged(it, mList.size)
                        } else {
                            //变更收藏状态
                            mList[it].collectTime = System.currentTimeMillis() / 1000
                            mAdapter.notifyItemChanged(it)
                        }
                    }
                }
            })
            // The first value is the code passed to requestWorksDownloadAndEdit (6 from the edit
            // button, 9 from the voice/subtitle option); the second is the path of the work.
            mWorkPathObserver.observe(this@CreationListFragment, Observer<Pair<Int, String>> {
                when(it.first){
                    6 -> {
                        // The video is queued in EditVideoInfoMgr before the editor opens, with
                        // TOOLS_ID -1.
                        EditVideoInfoMgr.addVideoList(arrayListOf(VideoInfoModel(it.second, false, 1f)))
                        val intent = Intent(activity, VideoEditActivity::class.java)
                        intent.putExtras(bundleOf("TOOLS_ID" to -1))
                        startActivity(intent)
                    }
                    9 -> {
                        val videoPath = it.second
                        // The duration is read before switching threads and passed to VideoData
                        // with toInt.
                        val duration = VideoDemuxer.getVideoDurationSec(videoPath).toInt()
                        // Template creation and audio extraction run on the common executor, not
                        // on the main thread.
                        ExecutorServiceManager.newInstance().getCommonExecutor().execute {
                            val data = VideoData(
                                null,videoPath, "", "", "", 1, 0, duration,
                                null,0, false, false, 0, 0, 0, null)
                            //视频工程初始化失败
                            if (!TemplateFactory.createTemplateModel(videoPath,data)) {
                                ToastUtils.show(R.string.material_add_failure)
                                return@execute
                            }
                            // Runs only after createTemplateModel succeeded. The audio goes to
                            // videoPath.getAudioPath(). On success the track is added as a common
                            // Sound and SubtitleMainActivity opens with source view_from_work. If
                            // the template's sound list is null, the sound is skipped but the
                            // screen still opens. Extraction errors go to
                            // AudioExtractErrorConsumer.
                            schedule(detachVideo(videoPath, videoPath.getAudioPath()))
                                .subscribe({ audioPath ->
                                    SceneEntitySetMgr.mTemplateModel.sound?.add(Sound(relativeUrl = audioPath, type = ValueOf.SoundType.common))
                                    val intent = Intent(activity, SubtitleMainActivity::class.java)
                                    intent.putExtras(bundleOf(
                                        "source" to "view_from_work"))
                                    startActivity(intent)
                                }, AudioExtractErrorConsumer)
                        }
                    }
                }
            })
        }
        mDraftViewModel.run {
            mUiState.observe(this@CreationListFragment, Observer {
                // Leaving the loading state also closes the progress dialog opened by uploadDraft,
                // so it closes whether the upload succeeds or fails.
                if (it.showLoading) showLoadingDialog() else {
                    hideLoadingDialog()
                    dismissProgressDialog()
                }
                it.showError?.let { error ->
                    ToastUtils.show(error)
                }
            })
            mDraftUploadData.observe(this@CreationListFragment, UploadSuccessObserver)
            mDraftDeletePosition.observe(this@CreationListFragment, Observer {
                // Positions at or past the end are ignored, e.g. when the list shrank before the
                // result arrived.
                if (it >= mList.size) {
                    return@Observer
                }
                mList.removeAt(it)
                mAdapter.notifyItemRemoved(it)
                mAdapter.notifyItemRangeChanged(it, mList.size)
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // Checked on each resume, so a login made on another screen enables paging when the user
        // comes back.
        smartRefreshLayout.setEnableLoadMore(AccountUtils.hasLogined())
    }

    // The cursor is the last item's createTime (recent) or collectTime (collected), or 0 when the
    // list is empty. On refresh mList is not cleared until the result arrives, so the cursor still
    // comes from the current last item. SHARED sends no request.
    private fun loadData() {
        when (mType) {
            RECENT -> {
                mViewModel.loadRecentCreationList(mPlatformType,mPageNum, 10, if (mList.isNotEmpty()) mList[mList.size - 1].createTime else 0)
            }
            COLLECT -> {
                mViewModel.loadCollectCreationList(mPageNum, 10, if (mList.isNotEmpty()) mList[mList.size - 1].collectTime else 0)
            }
        }
    }

    private fun showEmpty() {
        if (mList.isNotEmpty()) {
            stateLayout.hide()
        } else {
            when (mType) {
                RECENT -> stateLayout.showEmptyView(if (AccountUtils.hasLogined()) getS(R.string.no_creation) else getS(R.string.login_and_find_more_info))
                SHARED -> stateLayout.showEmptyView(if (AccountUtils.hasLogined()) getS(R.string.cooperate_with_me_web_draft_visible_in_where) else getS(R.string.login_and_find_more_info))
                // The collected tab hides the whole state layout instead of showing an empty
                // message.
                COLLECT -> stateLayout.visibility = View.GONE
            }

        }
    }

    // opt is either a child view id from the adapter or 0 for a plain row tap.
    private fun onItemOperateClick(position: Int, bean: VideoData, opt: Int) {
        when (opt) {
            R.id.ivCollect -> {
                val item = mList[position]
                // Draft entries are identified by their draft id and other entries by their own
                // id; both must be non-null or the !! throws.
                val creationId = if (item.isDraft) item.draft!!.id else item.id!!
                // The current collectTime is sent so the view model can tell which way to toggle;
                // the result returns through mCollectPosition.
                mViewModel.loadCreationCollect(creationId, item.collectTime, position, item.isDraft)
            }
            R.id.ivOperate -> {
                // Remote works open the share screen. Local works get the operation dialog with
                // upload, delete and voice/subtitle options; in that branch isLocalPath() is
                // always true.
                if (!bean.url.isLocalPath()) {
                    val share = ShareBean.Builder()
                        .setUrl(bean.url)
                        .setId(bean.id!!)
                        .setTitle(bean.title)
                        .setDes(getS(R.string.person_works_share))
                        .setCover(getRealUrl(bean.realThumbnail))
                        .setNeedOperation(true)
                        .setUserName(AccountMgr.getUserInfo().nickname)
                        .setAvatarUrl(AccountMgr.getUserInfo().headImgUrl)
                        .setSource("我的作品")
                        .creative()
                    ShareActivity.goShareActivity(activity, 2, share)
                } else {
                    CreationOperateDialog(context!!, position, bean.url.isLocalPath()) { pos, operate ->
                        when (operate) {
                            CreationOperateDialog.UPLOAD -> synVideoToCloud(bean)
                            // The position from the dialog comes back through
                            // mDeletePositionObserver.
                            CreationOperateDialog.DELETE -> mViewModel.loadDeleteCreation(bean.id!!, bean.isVideoEdit, pos)
                            CreationOperateDialog.VOICE_X_SUBTITLE -> mViewModel.requestWorksDownloadAndEdit(bean.url, 9)
                        }
                    }.show()
                }
            }
            R.id.tvEditVideo -> {
                mViewModel.requestWorksDownloadAndEdit(bean.url, 6)
            }
            else -> {
                // Plain taps play the video only on the recent and collected tabs.
                if (mType == RECENT || mType == COLLECT) {
                    playVideo(bean)
                }
            }
        }
    }

    private fun openDraft(draftId: String, local: Boolean = true) {
        mDraftViewModel.loadOpenDraft(draftId, local)
    }

    private fun openWebCreation(draftId: String) {
        mDraftViewModel.loadOpenWebDraft(draftId)
    }

    private fun uploadDraft(draftId: String) {
        // The progress dialog is closed by the mDraftViewModel mUiState observer.
        showProgressDialog(getS(R.string.uploading_draft))
        mDraftViewModel.loadUploadDraft(draftId) { progress, _ ->
            updateProgressDialog(progress)
        }
    }

    private fun deleteDraft(draftId: String, position: Int) {
        getDialogInstance(getS(R.string.cancel), getS(R.string.sure), getS(R.string.del_draft), true)
            .callback(null, {
                mDraftViewModel.loadDeleteDraft(draftId, position, -1)
            }).show(childFragmentManager, "deleteDraft")
    }

    private fun playVideo(bean: VideoData) {
        ComVideoPlayActivity.start(context!!, 4, bean, "我的作品")
    }

    // Requires data.draft to be non-null. Platform 1 opens the web draft; any other value opens
    // the draft with local set to false.
    private fun editVideo(position: Int) {
        val data = mList[position]
        val draft = DraftEntity()
        draft.id = data.draft!!.id
        if (data.platform == 1) {
            openWebCreation(data.draft!!.id)
        } else {
            openDraft(data.draft!!.id, false)
        }

    }

    private fun shareVideo(position: Int) {
        val data = mList[position]

    }

    internal fun download2Album(position: Int) {
        val data = mList[position]
        // The item id names the saved file; a null or empty id falls back to the current time in
        // milliseconds.
        val name = if (data.id.isNullOrEmpty()) System.currentTimeMillis().toString() else data.id!!
        // If mRxPermissions is null, nothing is requested and nothing is shown.
        mRxPermissions?.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)?.subscribe {
            if (it) {
                showProgressDialog(getS(R.string.downloading))
                saveVideoToGallery(context!!, getRealUrl(data.url), data.title, name, {
                    dismissProgressDialog()
                    ToastUtils.show(R.string.publish_save_to_gallery)
                    it?.let { pair -> context?.let { ctx -> ctx.notifyGallery(pair.first) } }
                }, { cur, total -> updateProgressDialog((cur.toFloat() / total * 100).toInt()) }, {
                    dismissProgressDialog()
                    ToastUtils.show("保存到相册失败")
                    it.printStackTrace()
                })
            } else {
                // The retry button calls download2Album again, which asks for the permission
                // again.
                getDescDialogInstance(getS(R.string.cancel), getS(R.string.permission_deny_retry),
                    getS(R.string.permission_deny_save_to_gallery),
                    getS(R.string.permission_deny_title), false).apply { rightClick = {
                    download2Album(position)
                } }.show(childFragmentManager, "deny")
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun creationOperation(event: CreationOperationEvent) {
        // Deletions apply only to the tab whose type matches the event, while title and cover
        // changes apply in any tab; each case updates only the first item with a matching id.
        when (event.operateType) {
            "delete_creation" -> {
                if (mType == event.creationType) {
                    for ((index, item) in mList.withIndex()) {
                        if (item.id == event.id) {
                            mList.removeAt(index)
                            mAdapter.notifyItemRemoved(index)
                            mAdapter.notifyItemRangeChanged(index, mList.size)
                            break
                        }
                    }
                }
            }
            "modify_title" -> {
                for ((index, item) in mList.withIndex()) {
                    if (item.id == event.id) {
                        mList[index].title = event.operateVale
                        mAdapter.notifyItemChanged(index)
                        break
                    }
                }
            }
            "modify_cover" -> {
                for ((index, item) in mList.withIndex()) {
                    if (item.id == event.id) {
                        // A new cover replaces both thumbnailUrl and screen.
                        mList[index].thumbnailUrl = event.operateVale
                        mList[index].screen = event.operateVale
                        mAdapter.notifyItemChanged(index)
                        break
                    }
                }
            }
        }
    }

    private fun synVideoToCloud(data: VideoData) {
        // Only one cloud sync runs at a time, detected by whether FileBlockUploadService is
        // running.
        if (AppUtils.isServiceRunning(context!!, FileBlockUploadService::class.java.name)) {
            ToastUtils.show("请稍后，已有视频正在同步云端")
            return
        }
        // Off Wi-Fi the user must confirm before the sync starts; on Wi-Fi it starts at once.
        if (!NetworkUtils.isWifiConnected()) {
            AlertDialog.Builder(context!!)
                .setTitle(getS(R.string.tips))
                .setMessage(getS(R.string.suggest_start_translate_in_wifi))
                .setPositiveButton(getS(R.string.confirm)) { dialog, which ->
                    startSyn(data)
                }
                .setNegativeButton(getS(R.string.cancel), null)
                .show()
        } else {
            startSyn(data)
        }
    }

    private fun startSyn(data: VideoData) {
        SynCloudDialog(context!!) {
            // The boolean from SynCloudDialog is passed to the service as 1 or 0.
            FileBlockUploadService.startFileUploadService(context!!, data.url, data.id, data.videoType, if (it) 1 else 0, data.thumbnailUrl, data.title)
        }.show()
    }

    // Bus code 24578: after a sync succeeds, only the recent tab reloads from page 1.
    @Subscribe(code = 24578, threadMode = ThreadMode.MAIN)
    fun onCreationUploadFinishRefresh() {
        ToastUtils.show(R.string.syn_video_success)
        if (mType == RECENT) {
            //同步成功后刷新列表
            mPageNum = 1
            loadData()
        }
    }

    // Bus code 24580 reloads page 1 in any tab; the delete observer in this class sends it.
    @Subscribe(code = 24580)
    fun onWorksNumChange() {
        mPageNum = 1
        loadData()
    }


}
