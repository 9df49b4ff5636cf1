/*
 * Lets the user edit the text of a list of subtitle lines and play back each line's slice of the
 * recorded voice track. The incoming Subtitle is copied line by line into a working list. Edits go
 * only into that copy, and the copy is compared with the originals on exit. The scrolling subtitle
 * view reports taps and index changes, which open an overlaid EditText. Closing the EditText
 * commits its text and rebuilds the view. The result Intent always carries the current index, and
 * carries the written-back Subtitle only when applying with changes.
 */
package com.jalvetec.video.subtitle

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import com.jalvetec.framework.utils.KeyboardUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.toastS
import com.jalvetec.kotlin.view.setVisible
import com.jalvetec.laihuabase.base.ActivityConfig
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.model.Subtitle
import com.jalvetec.laihuabase.model.SubtitleItemData
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.video.R
import com.jalvetec.video.account.LoginActivity
import com.jalvetec.video.subtitle.widgets.BTN_TYPE_PLAY
import com.jalvetec.video.vip.VipCenterActivity
import com.jalvetec.xlog.JalvetecLogger
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_subtitle_edit.*
import java.util.concurrent.TimeUnit

class SubtitleEditActivity : BaseActivity<BasePresenter>(), View.OnClickListener {

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.apply {
            isHideNavigation = false
            isStatusBarTransparent = true
            isPortraitScreenOrientation = true
        }
    }

    /**
     * Working copies of each subtitle line; edits land here so mSubtitleData.contents keeps the
     * original texts for isChangeText.
     */
    private var mSubtitleListData = ArrayList<SubtitleItemData>()
    /**
     * 监听播放间隔
     */
    var mDisposed: Disposable? = null
    /**
     * 变化的index
     */
    var mIndex = 0
    /**
     * 点击按钮后，不调用OnIndexChangeCallback
     */
    var mIsClickBtn = false
    /**
     * 播放的配音
     */
    lateinit var mMediaPlayer: MediaPlayer

    /**
     * Set only after the voice file was prepared; playRecord refuses to play while false.
     */
    private var mIsPrepared = false

    /**
     * Must arrive under the "Data" extra, because the first layout pass reads it unconditionally.
     */
    private lateinit var mSubtitleData: Subtitle

    /**
     * Reads the starting index and subtitle from the launch extras before wiring the views, since
     * the layout listener and the player depend on them.
     */
    override fun init(savedInstanceState: Bundle?) {
        intent.extras?.run {
            if (containsKey("Index")) {
                mIndex = getInt("Index")
            }
            if (containsKey("Data")) {
                mSubtitleData = getSerializable("Data") as Subtitle
            }
        }
        tv_discard.setOnClickListener(this)
        tv_apply.setOnClickListener(this)
        initEditLayout()
        initSubtitleScrollView()
        initMediaPlayer()
    }

    private fun initEditLayout() {
        view_edit_mask_view.setOnClickListener(this)
        ed_fake_subtitle_edit.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE)
        // Returns true for every action, so the keyboard never gets default handling; only DONE
        // closes the editor and commits.
        ed_fake_subtitle_edit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideEditText()
            }
            true
        }
    }

    /**
     * Prepares synchronously on the calling thread; with no recorded sound the player stays
     * unprepared and playback shows a toast instead.
     */
    private fun initMediaPlayer() {
        mMediaPlayer = MediaPlayer()
        SceneEntitySetMgr.getRecordSound()?.let {
            val recordFile = CacheMgr.getAudioFilePath(it.url)
            JalvetecLogger.d("加载音频$recordFile")
            mMediaPlayer.setDataSource(recordFile)
            mMediaPlayer.prepare()
            mIsPrepared = true
        }
    }

    private fun initSubtitleScrollView() {
        // Runs once after the first layout, when the scroll view has a size, then removes itself
        // at the end.
        subtitle_edit_scroll.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                /**
                 * 设置固定的开始偏移
                 */
                subtitle_edit_scroll.setStartOffsetY(ViewUtils.dip2pxReal(70F))
                // copy() gives independent items so text edits don't touch the originals used for
                // comparison.
                mSubtitleData.contents.forEach {
                    mSubtitleListData.add(it.copy())
                }
                subtitle_edit_scroll.setIndexChangeCallback { index, isFirst ->
                    if (!isFirst && !mIsClickBtn) {
                        mIndex = index
                        editText()
                    }
                }
                subtitle_edit_scroll.setDataset(mSubtitleData.contents, BTN_TYPE_PLAY)
                subtitle_edit_scroll.setSubtitleClickCallbackFromEdit { index, isPlay ->
                    mIsClickBtn = isPlay
                    if (isPlay) {
                        val startTime = mSubtitleData.contents[index].getStartTime()
                        val endTime = mSubtitleData.contents[index].getEndTime()
                        playRecord(startTime, endTime)
                    } else {
                        // Tapping the line that is already current opens the editor; tapping
                        // another line only moves mIndex.
                        if (mIndex == index) {
                            editText()
                        }
                        mIndex = index
                    }
                }
                // VIP taps send a logged-out user to login, and others to the VIP center tagged
                // with a source; this screen closes in both cases.
                subtitle_edit_scroll.setVIPClickCallback {
                    if (!AccountUtils.hasLogined()) {
                        toastS(R.string.vip_function_please_login)
                        startActivity(Intent(this@SubtitleEditActivity, LoginActivity::class.java))
                    } else {
                        //跳转到VIP
                        val vipIntent = Intent(this@SubtitleEditActivity, VipCenterActivity::class.java)
                        vipIntent.putExtras(bundleOf("source" to "语音转字幕"))
                        startActivity(vipIntent)
                    }
                    finish()
                }
                subtitle_edit_scroll.setCurrIndex(mIndex)
                subtitle_edit_scroll.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    /**
     * 开始播放
     */
    internal fun playRecord(startTime: Long, endTime: Long) {
        // Plays the voice between two millisecond offsets, seeking first and starting only when
        // the seek completes.
        if (this::mMediaPlayer.isInitialized && mIsPrepared) {
            if (mMediaPlayer.isPlaying) {
                mMediaPlayer.pause()
            }
            // Cancels a pending stop timer from an earlier line so it can't pause this new
            // playback early.
            if (mDisposed?.isDisposed == false) {
                mDisposed?.dispose()
            }
            mMediaPlayer.setOnSeekCompleteListener {
                mMediaPlayer.start()
                //监听播放间隔
                val diff = endTime - startTime
                mDisposed = Observable.just(diff)
                        .delay(diff, TimeUnit.MILLISECONDS)
                        .subscribe {
                            // RxJava's delay emits on a background scheduler, so the pause is
                            // posted to the main thread and skipped once the activity is
                            // destroyed.
                            runOnUiThread {
                                if (!isDestroyed) {
                                    mMediaPlayer.pause()
                                    //播放结束后重置点击标志
                                    mIsClickBtn = false
                                }
                            }
                        }
            }
            mMediaPlayer.seekTo(startTime.toInt())
        } else {
            ToastUtils.show("无法播放")
        }
    }

    /**
     * Loads the working text of mIndex into the overlay editor with the cursor at the end, then
     * shows it.
     */
    internal fun editText() {
        val subtitleText = mSubtitleListData[mIndex].text
        ed_fake_subtitle_edit.setText(subtitleText)
        ed_fake_subtitle_edit.setSelection(subtitleText.length)
        showEditText()
    }

    /**
     * True as soon as any working line's text differs from the original at the same index; an
     * empty list gives false.
     */
    private fun isChangeText(): Boolean {
        mSubtitleListData.forEachIndexed { index, subtitleItemData ->
            if (mSubtitleData.contents[index].text != subtitleItemData.text) {
                return true
            }
        }
        return false
    }

    private fun isInEdit(): Boolean {
        return ed_fake_subtitle_edit.visibility == View.VISIBLE
    }

    override fun onBackPressed() {
        handleBack()
    }

    /**
     * Back first closes an open editor. Otherwise a result with only the index is set, and the
     * user confirms discarding when texts changed.
     */
    private fun handleBack() {
        if (isInEdit()) {
            hideEditText()
            return
        }
        setResultData(false)
        if (isChangeText()) {
            val commonDialog = getDialogInstance(getS(R.string.cancel), getS(R.string.confirm), getS(R.string.subtitle_edit_discard))
            // The second callback is the confirm action, which leaves the screen.
            commonDialog.callback({}, {
                finish()
            })
            commonDialog.show(supportFragmentManager, "discard")
        } else {
            finish()
        }
    }

    /**
     * Always reports RESULT_OK. With isChange the working texts are written back into
     * mSubtitleData, which is then attached as "Data".
     */
    private fun setResultData(isChange: Boolean) {
        val data = Intent()
        val bundle = Bundle()
        if (isChange) {
            mSubtitleListData.forEachIndexed { index, subtitleItemData ->
                mSubtitleData.contents[index].text = subtitleItemData.text
            }
            bundle.putSerializable("Data", mSubtitleData)
        }
        bundle.putInt("Index", subtitle_edit_scroll.getCurrIndex())
        data.putExtras(bundle)
        setResult(Activity.RESULT_OK, data)

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_discard -> handleBack()
            R.id.tv_apply -> {
                // Closing the editor first commits any pending text, so the following comparison
                // sees it.
                if (isInEdit()) {
                    hideEditText()
                }
                val isChange = isChangeText()
                JalvetecLogger.d("是否有修改？$isChange")
                setResultData(isChange)
                finish()
            }
            R.id.view_edit_mask_view -> hideEditText()
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    override fun getStatusBarColor(): Int {
        return Color.WHITE
    }

    override fun getResId(): Int {
        return R.layout.activity_subtitle_edit
    }

    /**
     *  magic，数据更新无法解决，使用标志位防止多次改变高度
     */
    private var mIsUpdateLayout = false

    /**
     * Sizes the editor over the highlighted line once. It lifts the top margin by the highlight
     * height plus 8dp, e.g. 300 - 60 - 24 = 216 px at density 3, and matches the height. A
     * zero-height highlight leaves the flag unset so a later call retries.
     */
    fun showEditText() {
        if (!mIsUpdateLayout) {
            val params: ConstraintLayout.LayoutParams = ed_fake_subtitle_edit.layoutParams as ConstraintLayout.LayoutParams
            val bounds = subtitle_edit_scroll.getHightLineBounds()
            if (bounds.height() != 0F) {
                params.topMargin = (params.topMargin - bounds.height() - ViewUtils.dip2px(8F)).toInt()

                params.height =     bounds.height().toInt()
                mIsUpdateLayout = true
            }
        }


        subtitle_edit_scroll.setIsDrawBtn(false)
        subtitle_edit_scroll.setIsDrawHighlightBg(false)
        view_edit_mask_view.setVisible(true)
        ed_fake_subtitle_edit.setVisible(true)
        // Focus and keyboard wait 100 ms, after the editor has become visible.
        ed_fake_subtitle_edit.postDelayed({
            ed_fake_subtitle_edit.requestFocus()
            KeyboardUtils.showKeyboard(this, ed_fake_subtitle_edit)
        }, 100L)
    }

    /**
     * Restores the scroll view's buttons and highlight, hides the overlay and keyboard, then
     * commits the edited text.
     */
    fun hideEditText() {
        subtitle_edit_scroll.setIsDrawBtn(true)
        subtitle_edit_scroll.setIsDrawHighlightBg(true)
        view_edit_mask_view.setVisible(false)
        ed_fake_subtitle_edit.setVisible(false)
        KeyboardUtils.hideKeyboard(this, ed_fake_subtitle_edit)
        handleTextChange()
    }

    /**
     * Does nothing when the text is unchanged. Otherwise it stores the text and rebuilds the
     * scroll view from the working copies, restoring the fixed offset and the current index.
     */
    fun handleTextChange() {
        val subtitleText = ed_fake_subtitle_edit.editableText.toString()
        if (mSubtitleListData[mIndex].text == subtitleText) {
            return
        }
        mSubtitleListData[mIndex].text = subtitleText
        /**
         * 设置固定的开始偏移
         */
        subtitle_edit_scroll.setStartOffsetY(ViewUtils.dip2pxReal(70F))
        subtitle_edit_scroll.reset()
        subtitle_edit_scroll.setDataset(mSubtitleListData, BTN_TYPE_PLAY)
        subtitle_edit_scroll.setCurrIndex(mIndex)
    }

    /**
     * Releases the player and cancels any pending pause timer so it can't fire after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (this::mMediaPlayer.isInitialized) {
            mMediaPlayer.release()
        }
        if (mDisposed?.isDisposed == false) {
            mDisposed?.dispose()
        }
    }
}
