/*
 * Edits an illustrated video project one scene at a time: a horizontal strip of scene thumbnails
 * picks the scene shown on a preview surface, and a panel below edits that scene's image, gif or
 * video and its text. Scene data lives in IllustrateModelMgr; each edit is written there, then the
 * preview layout is asked to refresh its content and the view model is asked to redraw thumbnails.
 * Template choice happens in a fragment inside frameLayout, and its confirm or cancel comes back
 * through view-model observers. Media picked in AddImgVideoActivity is held in mActivityData until
 * the preview surface reports ready, then copied or downloaded to a local file before it is
 * applied. Edits set a dirty flag that back navigation checks before offering to save a draft.
 */
package com.jalvetec.video.illustrate

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.view.View
import android.view.animation.AnimationUtils

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.business.http.download
import com.jalvetec.framework.utils.ScreenUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.function.getResColor
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.getS
import com.jalvetec.kotlin.view.setVisible
import com.jalvetec.laihuabase.base.ActivityConfig
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.extension.dp2px
import com.jalvetec.laihuabase.illustrate.IllustrateMgr
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.model.getCachePath
import com.jalvetec.laihuabase.model.illustrate.IllustrateScene
import com.jalvetec.laihuabase.poolmanager.MatrixManagerPool
import com.jalvetec.laihuabase.poolmanager.RectManagerPool
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.statics.StatisHelper
import com.jalvetec.laihuabase.utils.isFileExists
import com.jalvetec.laihuabase.utils.isGif
import com.jalvetec.laihuabase.utils.isImage
import com.jalvetec.laihuabase.utils.isLocalPath
import com.jalvetec.laihuabase.utils.loadCommonImgReturnDimensionRatio
import com.jalvetec.laihuabase.utils.realUrl
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.adapter.IllustrateAdapter
import com.jalvetec.video.illustrate.vm.IllustrateDraftViewModel
import com.jalvetec.video.illustrate.vm.IllustrateOperateViewModel
import com.jalvetec.video.illustrate.widget.IllustrateTemplateSelectFragment
import com.jalvetec.video.illustrate.widget.TextInputDialog
import com.jalvetec.video.vm.Injection
import com.jalvetec.xlog.JalvetecLogger
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

import io.reactivex.Single

import kotlinx.android.synthetic.main.activity_illustrate_edit.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Implements the adapter's operate listener, so adding, copying, moving and removing scenes in the
 * strip are forwarded straight to IllustrateModelMgr by position.
 */
class IllustrateEditActivity : BaseVMActivity<IllustrateOperateViewModel>(), View.OnClickListener, IllustrateAdapter.IIllustrateOperateListener {

    /**
     * Entry modes read from KEY_INTO_TYPE; in this class only INTO_TYPE_DRAFT changes behavior, in
     * initIllustrate and in whether opening the preview saves first.
     */
    companion object {
        const val INTO_TYPE_EMPTY = 1
        const val INTO_TYPE_DRAFT = 2
        const val INTO_TYPE_PPT = 3
        const val KEY_INTO_TYPE = "KEY_INTO_TYPE"
        const val KEY_PPT_DATA = "KEY_PPT_DATA"

    }

    /**
     * Falls back to INTO_TYPE_EMPTY when the starting intent carries no mode.
     */
    private val mIntoType by lazy { intent.getIntExtra(KEY_INTO_TYPE, INTO_TYPE_EMPTY) }

    private lateinit var mAdapter: IllustrateAdapter

    /**
     * Measured width of vImgBg, set once after the first layout pass; it stays 0 until then and is
     * used as the longest side when fitting the scene image.
     */
    internal var mImgWidth = 0

    /**
     * Scene selected in the strip, set by the adapter's select callback; while it is null,
     * showSelectedImgText leaves the edit panel unchanged.
     */
    internal var mBean: IllustrateScene? = null

    /**
     * Index of the scene on the preview; showIllustrateView compares the requested index with it,
     * so it has to be updated after that call, not before.
     */
    internal var mPosition: Int = 0

    /**
     * Pending picker result; non-null means a media replacement is waiting. It is cleared once the
     * value is applied or when copy or download fails.
     */
    internal var mActivityData: Intent?= null

    /**
     * True after any edit and false again once a draft save reports back; back navigation uses it
     * to decide whether to ask about saving.
     */
    private var mDraftHasBeenChanged = false

    private lateinit var mIllustrateDraftViewModel: IllustrateDraftViewModel

    /**
     * Draws under the status bar and keeps the screen awake while editing.
     */
    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.run {
            isSteep = true
            keepScreenOn = true
        }
    }

    override fun initView() {
        ImmersionBar.with(this)
                .titleBar(R.id.cl_topbar)
                .statusBarColor(R.color.colorIllustrateBg)
                .statusBarDarkFont(false)
                .init()
        // Draft saving has its own view model from the same factory, separate from mViewModel,
        // which initVM creates.
        mIllustrateDraftViewModel = ViewModelProvider(this, Injection.provideViewModelFactory()).get(IllustrateDraftViewModel::class.java)
        // The camera starts off; its selected state is read later by every thumbnail request and
        // by onStart.
        ivLens.isSelected = false
        initViewBg()
        ivBack.setOnClickListener(this)
        tvSoomIllustrate.setOnClickListener(this)
        ivImg.setOnClickListener(this)
        tvText.setOnClickListener(this)
        ivDeleteImg.setOnClickListener(this)
        tvSaveDraft.setOnClickListener(this)
        ivDeleteText.setOnClickListener(this)
        tvChangeTemplate.setOnClickListener(this)
        frameLayout.setOnClickListener(this)
        // Toggling the camera redraws every thumbnail at 90x50 dp with the new camera state and
        // switches the camera on the preview, so thumbnails and preview stay in step.
        ivLens.setOnClickListener {
            val enable = !ivLens.isSelected
            ivLens.isSelected = enable
            mViewModel.requestCreateAllSceneBitmap(this, dp2px(90f), dp2px(50f), enable)
            illustrate_edit_layout.enableCamera(enable)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        initPreviewsView()
        initIllustrate()
        // Posted so measuredWidth is read after layout; read directly here it would still be 0.
        vImgBg.post { mImgWidth = vImgBg.measuredWidth }
    }

    /**
     * Passes the index through to the preview layout (-1 by default) and turns the watermark off
     * after every content update, before the caller's callback runs.
     */
    private fun requestUpdateContent(index: Int = -1, cb: ()->Unit) {
        illustrate_edit_layout.requestUpdateContent(index) {
            illustrate_edit_layout.setWatermarkEnable(false)
            cb()
        }
    }

    private fun initPreviewsView() {
        illustrate_edit_layout.setViewTag(0)
        illustrate_edit_layout.setMattingEnable(false)
        // Runs each time the preview surface becomes ready: the camera state is applied again,
        // then a pending picker result is applied on the main thread, or else the content is
        // refreshed and the current scene shown.
        illustrate_edit_layout.setOnSurfaceReadyCallback {
            illustrate_edit_layout.enableCamera(ivLens.isSelected)
            if (mActivityData != null) {
                GlobalScope.launch(Dispatchers.Main) {
                    handleActivityResult()
                }
            } else {
                requestUpdateContent {
                    showIllustrateView(mPosition)
                }
            }
            illustrate_edit_layout.setFillType(2, false)
            illustrate_edit_layout.setEnableContentController(false)
        }
        // The swipe callback's boolean picks the direction: true steps to the previous scene,
        // false to the next.
        illustrate_edit_layout.bindSwipeCallback {
            if (it) {
                mAdapter.previous()
            } else {
                mAdapter.next()
            }
        }
        // A user click stops playback and waits for a content refresh before showing the scene; a
        // selection made in code shows the new index at once, while mPosition still holds the old
        // one, so showIllustrateView moves from the old scene to the new.
        mAdapter = IllustrateAdapter(this, { bean, index, click ->
            if (click) {
                illustrate_edit_layout.stopAnimation()
                requestUpdateContent {
                    showIllustrateView(index)
                }
            } else {
                showIllustrateView(index)
            }
            mBean = bean
            mPosition = index
            showSelectedImgText()
        }, { bean, index, isCurrent ->
            if (index >= 0) {
                mViewModel.requestCreateSceneBitmap(this, bean, index, dp2px(90f), dp2px(50f), isCurrent, ivLens.isSelected)
            }
        }, this)
        val rcvParams = rcvIllustrate.itemAnimator
        (rcvParams as SimpleItemAnimator).supportsChangeAnimations = false
        rcvIllustrate.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rcvIllustrate.adapter = mAdapter
    }

    /**
     * Switches scenes with changeIndex when the index differs from mPosition; for the same index
     * it only shows that scene again.
     */
    internal fun showIllustrateView(position: Int) {
        if (mPosition != position)
            illustrate_edit_layout.changeIndex(mPosition, position)
        else
            illustrate_edit_layout.showScene(position)
    }

    private fun initViewBg() {
        tvSaveDraft.round(13f, ViewUtils.getColor(R.color.colorThemeLightColor))
        tvChangeTemplate.round(12f, Color.TRANSPARENT, 1f, Color.WHITE)
        tvSoomIllustrate.round(22f,borderColor = getResColor(R.color.colorThemeLightColor),borderWidth = 1f)
        vImgBg.round(4f, borderColor = Color.parseColor("#DBDBDB"),borderWidth = 1f)
        tvText.round(4f, borderColor = Color.parseColor("#DBDBDB"),borderWidth = 1f)
        tvReplaceImg.round(12f, Color.parseColor("#CCFFFFFF"))
        // Top margin of the template panel. For a 1080 px wide screen at density 3: 1080*0.5625 =
        // 607.5, plus (1080-607.5)/2 = 236.25, plus 75 px for 25 dp, gives 918.75, truncated to
        // 918.
        val topGap = (ScreenUtils.getScreenWidth(this) * 0.5625f + (ScreenUtils.getScreenWidth(this) - ScreenUtils.getScreenWidth(this) * 0.5625f) / 2 + dp2px(25f)).toInt()
        frameLayout.run {
            val layoutParams = layoutParams as ConstraintLayout.LayoutParams
            layoutParams.setMargins(0, topGap, 0, 0)
            this.layoutParams = layoutParams
        }
        // Adds the template fragment only when none is attached, so a fragment restored after
        // recreation is not added a second time.
        if (supportFragmentManager.findFragmentById(R.id.frameLayout) == null) supportFragmentManager.beginTransaction().apply {
            add(R.id.frameLayout, IllustrateTemplateSelectFragment())
        }.commit()
        // Scales 120 by the ratio of (screen width - 56 dp) to 318. For 1080 px at density 3:
        // (1080-168)/318*120 = 344.15, truncated to 344; both delete buttons sit 14 dp below that.
        val bottomGap = ((ScreenUtils.getScreenWidth(this) - dp2px(56f)).toFloat() / 318 * 120).toInt()
        ivDeleteImg.run {
            val layoutParams = layoutParams as ConstraintLayout.LayoutParams
            layoutParams.setMargins(0, 0, dp2px(3f), bottomGap - dp2px(14f))
            this.layoutParams = layoutParams
        }
        ivDeleteText.run {
            val layoutParams = layoutParams as ConstraintLayout.LayoutParams
            layoutParams.setMargins(0, 0, dp2px(10f), bottomGap - dp2px(14f))
            this.layoutParams = layoutParams
        }
    }

    /**
     * A draft with a saved template id marks the close control visible and selects that template
     * with the flag true; any other entry, or a draft with no template id, opens the template
     * panel.
     */
    private fun initIllustrate() {
        if (mIntoType != INTO_TYPE_DRAFT) {
            setIllustrateTemplateShown(true)
        } else {
            val templateId = IllustrateModelMgr.getTemplateId()
            if (templateId.isNotEmpty()) {
                mViewModel.mIllustrateTemplateSelectedCloseVisibleObserver.value = true
                mViewModel.mSelectedTemplateIdObserver.value = Pair(templateId, true)
            } else {
                setIllustrateTemplateShown(true)
            }
        }
    }

    /**
     * While the panel is shown, back and save are hidden and the scroll hint is visible; hiding
     * the panel reverses this and makes the close control visible from then on.
     */
    internal fun setIllustrateTemplateShown(shown: Boolean) {
        if (shown) {
            ivBack.visibility = View.GONE
            tvSaveDraft.visibility = View.GONE
            tvScrollAndLook.visibility = View.VISIBLE
            frameLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.dialog_bottom_up_in))
            frameLayout.visibility = View.VISIBLE
        } else {
            frameLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.dialog_bottom_down_out))
            frameLayout.visibility = View.GONE
            // Writes only when the value is false, because LiveData notifies observers on every
            // set, even when the value is unchanged.
            if (!mViewModel.mIllustrateTemplateSelectedCloseVisibleObserver.value!!)
                mViewModel.mIllustrateTemplateSelectedCloseVisibleObserver.value = true
            ivBack.visibility = View.VISIBLE
            tvSaveDraft.visibility = View.VISIBLE
            tvScrollAndLook.visibility = View.GONE
        }
    }

    override fun initObserve() {
        mViewModel.mUiState.observe(this, Observer { uiState ->
            uiState.let {
                // Any state without loading dismisses both the loading and the progress dialog.
                when (it.showLoading) {
                    true -> showLoadingDialog()
                    else -> {
                        dismissLoadingDialog()
                        dismissProgressDialog()
                    }
                }
                it.showError?.let{ msg ->
                    ToastUtils.show(msg)
                }
            }
        })
        // Confirm marks the draft dirty and commits the template. Cancel restores the previous
        // template; if one was restored, the scenes are rebuilt and its id is selected again with
        // the flag false. Both paths close the panel.
        mViewModel.mIllustrateTemplateConfirmObserver.observe(this, Observer {
            if (it) {
                onDraftDataChange()
                IllustrateModelMgr.confirmTemplateModel()
            } else {
                if (IllustrateModelMgr.returnTemplateModel()) {
                    updateScenes()
                    mViewModel.mSelectedTemplateIdObserver.value = Pair(IllustrateModelMgr.getTemplateId(), false)
                }
            }
            setIllustrateTemplateShown(false)
        })
        mViewModel.mIllustrateTemplateLoadFinishObserver.observe(this, Observer {
            updateScenes()
        })
        // The scene limit is set before new data is added, then the whole strip is redrawn.
        mViewModel.mIllustrateSceneListObserver.observe(this, Observer {
            mAdapter.setMaxSize(IllustrateModelMgr.getMaxSceneLimit())
            mAdapter.addData(it)
            mAdapter.notifyDataSetChanged()
        })
        // The pair's first value chooses the target: true stores the bitmap on the selected scene
        // and redraws only its item, false hands it to the adapter as the selected cover.
        mViewModel.mIllustrateSceneCoverObserver.observe(this, Observer {
            if (it.first) {
                mBean?.localJudgeBean?.bitmap = it.second
                mAdapter.notifyItemChanged(mPosition)
            } else {
                mAdapter.setSelectedSceneCover(it.second)
            }
        })
        mIllustrateDraftViewModel.mIllustrateDraftTitleObserver.observe(this, Observer {
            track(it.second)
        })
        // After a save is reported, the draft is clean again; the boolean says whether the
        // activity should close as well.
        mIllustrateDraftViewModel.mSaveAndCloseObserver.observe(this, Observer {
            RxBus.getDefault().send(24576)
            mDraftHasBeenChanged = false
            ToastUtils.show(R.string.illustrate_draft_saved)
            if (it) {
                finish()
            }
        })
        mIllustrateDraftViewModel.mSelectedSceneCover.observe(this, Observer {
            mAdapter.setSelectedSceneCover(it)
        })
    }

    /**
     * Rebuilds scenes from the model, then redraws all thumbnails once the preview content has
     * refreshed; the scene count is published right away, without waiting for that refresh.
     */
    internal fun updateScenes() {
        IllustrateModelMgr.initScenes()
        requestUpdateContent {
            mViewModel.requestCreateAllSceneBitmap(this, dp2px(90f), dp2px(50f), ivLens.isSelected)
        }
        mViewModel.mIllustrateSceneCurrentSize.value = IllustrateModelMgr.getSceneCount()
    }

    override fun initData() {
    }

    /**
     * Tears down the preview and releases the model managers and both object pools, which are
     * reached through static access and would otherwise keep state from this edit.
     */
    override fun onDestroy() {
        super.onDestroy()
        illustrate_edit_layout.stopAnimation()
        illustrate_edit_layout.onDestroy()
        IllustrateMgr.release()
        IllustrateModelMgr.release()
        MatrixManagerPool.newInstance()?.destroy()
        RectManagerPool.newInstance()?.destroy()
    }

     /**
      * Fits vImgBg to the loaded image within a square of side mImgWidth. With mImgWidth 300,
      * ratio 2 gives 300x150, ratio 0.5 gives 150x300 and ratio 1 gives 300x300; a ratio of 0 or
      * below leaves the size as it is.
      */
     internal fun showSelectedImgText() {
         mBean?.let { bean ->
             val imgUrl = getIllustrateSceneImg(bean)
             val textStr = getIllustrateSceneText(bean)
             loadCommonImgReturnDimensionRatio(this@IllustrateEditActivity, imgUrl, ivImg, 0, 0, imgUrl.isLocalPath()) { success, ratio ->
                 if (ratio > 0) {
                     vImgBg.run {
                         val layoutParams = layoutParams as ConstraintLayout.LayoutParams
                         layoutParams.width = if (ratio > 1) mImgWidth else (mImgWidth * ratio).toInt()
                         layoutParams.height = if (ratio < 1) mImgWidth else (mImgWidth / ratio).toInt()
                         this.layoutParams = layoutParams
                     }
                 }
                 // A loaded gif is stopped, so the panel shows a still frame instead of playing.
                 if (success && imgUrl.isGif()) {
                    ivImg.post {
                        (ivImg.drawable as? Animatable)?.let {
                            if (it.isRunning) {
                                it.stop()
                            }
                        }
                    }
                }
            }
             // Missing text shows as an empty string; the visibility toggles below choose add or
             // replace/delete controls by whether each value is empty.
             tvText.text = if (textStr.isNullOrEmpty()) { "" } else { textStr }
             ivAddImgGifVideo.setVisible(imgUrl.isNullOrEmpty())
             tvAddImgGifVideo.setVisible(imgUrl.isNullOrEmpty())
             tvReplaceImg.setVisible(!imgUrl.isNullOrEmpty())
             ivDeleteImg.setVisible(!imgUrl.isNullOrEmpty())
             ivDeleteText.setVisible(!textStr.isNullOrEmpty())
         }
    }

     /**
      * Returns the url of the first image, video or gif element, or null if the scene has none.
      */
     private fun getIllustrateSceneImg(bean: IllustrateScene): String? {
         bean.elements.forEach {
             if (it.type == "image" || it.type == "video" || it.type == "gif") {
                 return it.url
             }
         }
        return null
     }

     /**
      * Scene text is kept in the url field of the first text element; null when the scene has no
      * text element.
      */
     private fun getIllustrateSceneText(bean: IllustrateScene): String? {
         bean.elements.forEach {
             if (it.type == "text") {
                 return it.url
             }
         }
         return null
    }

    /**
     * Playback is stopped and the loading dialog dismissed even when the type is null or empty, as
     * for deleting an image from a scene with no media type; in that case nothing is written.
     */
    private fun setIllustrateSceneValue(value: String, type: String? = null) {
        illustrate_edit_layout.stopAnimation()
        dismissLoadingDialog()
        if (type.isNullOrEmpty()) {
            return
        }
        onDraftDataChange()
        // Writes at the adapter's trulyIndex, redraws that thumbnail and copies the updated
        // elements into mBean so the edit panel shows the new state.
        val index = mAdapter.trulyIndex
        IllustrateModelMgr.setIllustrateSceneValue(index, value, type)?.let {
            JalvetecLogger.d(TAG, it.toString())
            mViewModel.requestCreateSceneBitmap(this, it, index, dp2px(90f), dp2px(50f), false, ivLens.isSelected)
            mBean?.elements?.let { elements ->
                elements.clear()
                elements.addAll(it.elements)
            }
        }
        showSelectedImgText()
        // Must be computed before mActivityData is cleared below: a picker result refreshes with
        // -1, an in-place edit refreshes only its own index.
        val updateIndex = if (mActivityData != null) {
            -1
        } else {
            index
        }
        JalvetecLogger.d("刷新界面$updateIndex ${mActivityData == null}")
        requestUpdateContent(updateIndex) {
            illustrate_edit_layout.showScene(mAdapter.trulyIndex)
        }
        mActivityData = null
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            // Back asks about saving only if something changed since the last save.
            R.id.ivBack -> if (mDraftHasBeenChanged) {
                    exitSaveDraftDialog()
                } else {
                    finish()
                }
            R.id.tvSaveDraft -> saveIllustrateDraft()
            R.id.tvChangeTemplate -> {
                illustrate_edit_layout.stopAnimation(mAdapter.trulyIndex)
                mViewModel.mIllustrateSceneCurrentSize.value = IllustrateModelMgr.getSceneCount()
                setIllustrateTemplateShown(true)
            }
            R.id.tvText -> {
                TextInputDialog(this, tvText.text.toString()) {
                    setIllustrateSceneValue(it, "text")
                }.show()
            }
            R.id.ivDeleteText -> setIllustrateSceneValue("", "text")
            R.id.ivDeleteImg -> setIllustrateSceneValue("", mBean?.imgVideoType)
            // The picked media returns through onActivityResult and is applied when the preview
            // surface is ready.
            R.id.ivImg -> startActivityForResult(Intent(this, AddImgVideoActivity::class.java), AddImgVideoActivity.CHOOSE_REQUEST_IMG_VIDEO)
            R.id.tvSoomIllustrate -> {
                // Opening the preview saves first when there are changes or when the activity was
                // not entered from a draft.
                if (mDraftHasBeenChanged || mIntoType != INTO_TYPE_DRAFT)
                    saveIllustrateDraft(goPreview = true)
                illustrate_edit_layout.stopAnimation()
                startActivity(Intent(this, IllustratePreviewActivity::class.java))
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    /**
     * The type is decided in order: image, then gif, and anything else is treated as video. Local
     * files are copied into the cache path and remote ones downloaded to their cache path, unless
     * a file is already there.
     */
    internal fun handleActivityResult() {
        mActivityData?.let {
            // Expects the picker to have put a MediaMaterial under "data".
            val media = it.getSerializableExtra("data") as MediaMaterial
            val url = media.url
            val type = if (url.isImage()) {
                "image"
            } else if (url.isGif()) {
                "gif"
            } else {
                "video"
            }
            if (url.isLocalPath()) {
                val path = CacheMgr.getFileLocalFilePath(url)
                if (path.isFileExists()) {
                    setIllustrateSceneValue(path, type)
                } else {
                    copyResource(url, path, type)
                }
            } else {
                if (url.getCachePath().isFileExists()) {
                    setIllustrateSceneValue(url.getCachePath(), type)
                } else {
                    downLoadResource(url, url.getCachePath(), type)
                }
            }
        }
    }

    /**
     * Only a successful pick is stored here; the surface-ready callback in initPreviewsView
     * applies it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == AddImgVideoActivity.CHOOSE_REQUEST_IMG_VIDEO) {
            mActivityData = data
        }
    }

    /**
     * The copy runs inside a Single on the schedule() threads, and the subscription is handed to
     * the view model so it is tied to that model's disposables.
     */
    private fun copyResource(url: String, path: String, type: String) {
        val single = Single.create<Boolean> { emitter ->
            emitter.onSuccess(FileTools.copyFile(url, path))
        }
        showLoadingDialog("正在更换资源", false)
        // copyFile's boolean decides the outcome. False shows a failure toast. An exception
        // dismisses the loading dialog. Both failures drop the pending result.
        val disposable = single.schedule().subscribe({
            if (it) {
                setIllustrateSceneValue(path, type)
            } else {
                mActivityData = null
                dismissLoadingDialog()
                ToastUtils.show("资源更换失败")
            }
        }, {
            mActivityData = null
            dismissLoadingDialog()
        })
        mViewModel.addDisposable(disposable)
    }

    /**
     * doFinally runs after the error handler below, so failed is already set when it checks; after
     * a successful download the file is applied.
     */
    private fun downLoadResource(url: String, filePath: String, type: String) {
        showLoadingDialog("正在更换资源")
        var failed = false
        val disposable = download(url.realUrl(), filePath)
            .schedule()
            .doFinally{
                if (!failed) {
                    setIllustrateSceneValue(filePath, type)
                }
            }.subscribe({
            }, {
                failed = true
                mActivityData = null
                // The partial file must not pass as a cached copy next time.
                FileTools.delete(filePath)
                dismissLoadingDialog()
            })
        mViewModel.addDisposable(disposable)
    }

    /**
     * Pauses the preview whenever the activity is no longer visible; onStart resumes it.
     */
    override fun onStop() {
        super.onStop()
        illustrate_edit_layout.onPause()
    }

    /**
     * Any change the adapter reports marks the draft dirty.
     */
    override fun onChange() {
        onDraftDataChange()
    }

    /**
     * newScene may return null, in which case nothing is added; otherwise the scene is inserted
     * and its thumbnail drawn at the same position.
     */
    override fun onAdd(position: Int) {
        IllustrateModelMgr.newScene()?.let { scene ->
            IllustrateModelMgr.addScene(position, scene)
            mViewModel.requestCreateSceneBitmap(this, scene, position, dp2px(90f), dp2px(50f), false, ivLens.isSelected)
        }
    }

    override fun onCopy(position: Int) {
        IllustrateModelMgr.copyScene(position)
    }

    /**
     * Moves in either direction are plain swaps of the two positions in the model.
     */
    override fun onLeftMove(fromPosition: Int, toPosition: Int) {
        IllustrateModelMgr.swapScene(fromPosition, toPosition)
    }

    override fun onRightMove(fromPosition: Int, toPosition: Int) {
        IllustrateModelMgr.swapScene(fromPosition, toPosition)
    }

    override fun onRemove(position: Int) {
        IllustrateModelMgr.removeScene(position)
    }

    /**
     * Copies the current camera state into setting bean 0 before resuming, so the preview comes
     * back with the camera as the toggle shows it.
     */
    override fun onStart() {
        super.onStart()
        val bean = IllustrateMgr.getSettingBean(0)
        bean.enableCamera = ivLens.isSelected
        illustrate_edit_layout.onResume()
    }

    /**
     * A template must be chosen first; it is written into the first body, and the draft id, close
     * flag, first scene cover and preview flag go to the draft view model, whose result arrives
     * through mSaveAndCloseObserver. When there is no draft model, nothing is saved.
     */
    private fun saveIllustrateDraft(close: Boolean = false, goPreview: Boolean = false) {
        if (IllustrateModelMgr.getTemplateId().isEmpty()) {
            ToastUtils.show(R.string.please_choose_template)
            return
        }
        IllustrateModelMgr.getDraftModel()?.let {
            if (it.bodys.isNotEmpty()) {
                it.bodys.first().templateId = IllustrateModelMgr.getTemplateId()
            }
            val id = IllustrateModelMgr.getDraftId()
            mIllustrateDraftViewModel.requestSaveIllustrateDraft(id, it, close,mAdapter.getFirstSceneCover(), goPreview)
        }
    }

    /**
     * Back is ignored while the template panel is visible; otherwise unsaved changes trigger the
     * exit dialog.
     */
    override fun onBackPressed() {
        if (frameLayout.visibility != View.VISIBLE) {
            if (mDraftHasBeenChanged) {
                exitSaveDraftDialog()
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Cancel keeps editing, the negative button leaves without saving, and save passes close=true,
     * so the activity finishes only when the save is reported.
     */
    private fun exitSaveDraftDialog() {
        AlertDialog.Builder(this).setTitle(getS(R.string.tips))
            .setMessage(getS(R.string.illustrate_draft_no_saved))
            .setNeutralButton(getS(R.string.cancel)) { dialog, which ->
                dialog.dismiss()
                SensorsDataAutoTrackHelper.trackDialog(dialog, which)
            }
            .setNegativeButton(getS(R.string.must_exit)) { dialog, which ->
                dialog.dismiss()
                finish()
                SensorsDataAutoTrackHelper.trackDialog(dialog, which)
            }
            .setPositiveButton(getS(R.string.save_and_exit)) { dialog, which ->
                saveIllustrateDraft(close = true)
                dialog.dismiss()
                SensorsDataAutoTrackHelper.trackDialog(dialog, which)
            }.show()
            .run {
                // getButton returns the positive button only after show(), which is why the color
                // is set here.
                getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResColor(R.color.colorThemeLightColor))
            }
    }

    internal fun onDraftDataChange() {
        mDraftHasBeenChanged = true
    }

    /**
     * Sends the start-show event with template id, camera state, draft title and scene count; it
     * is triggered by the draft title observer.
     */
    private fun track(title: String) {
        JSONObject().apply {
            put("soomvideo_template_id", IllustrateModelMgr.getTemplateId())
            put("is_camera", ivLens.isSelected)
            put("title", title)
            put("drafts_number", IllustrateModelMgr.getSceneCount())
        }.also {
            StatisHelper.trackEvent("startSoomVideoShow", it)
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_illustrate_edit
    }

    /**
     * Built with the same factory as the draft view model.
     */
    override fun initVM(): IllustrateOperateViewModel {
        return ViewModelProvider(this, Injection.provideViewModelFactory()).get(IllustrateOperateViewModel::class.java)
    }

}
