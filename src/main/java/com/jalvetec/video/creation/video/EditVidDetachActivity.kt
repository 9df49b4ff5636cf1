/*
 * Shows the device's local videos in a four-column grid, lets the user pick at most one, and
 * extracts that video's audio to a file. Loading, extraction and file copying each run through an
 * RxJava Single whose subscription goes into mDisposables, while a loading dialog covers the wait.
 * mSelectIndex is the one shared selection state: the item click handler writes it, updateButton
 * reads it to enable the detach button, and detachAudio reads it to find the chosen video. After a
 * successful extraction, a launch whose intent has a "source" extra moves the audio into the
 * public Music directory and shows a dialog; any other launch returns the path to the caller as
 * the activity result.
 */
package com.jalvetec.video.creation.video

import android.app.Activity
import android.graphics.Color
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager

import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.business.data.VideoImportEntity
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.getHMSFormat
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.file.notifyGallery
import com.jalvetec.imgselector.entity.LocalMediaFolder
import com.jalvetec.imgselector.model.LocalMediaLoader
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.base.EmptyViewModel
import com.jalvetec.laihuabase.render.util.detachVideo
import com.jalvetec.laihuabase.utils.getAudioPath
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.utils.plusAssign
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.utils.setVisible
import com.jalvetec.laihuabase.widget.dialog.DetachAudioDialog
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.laihuabase.widget.itemdecoration.DividerGridItemDecoration
import com.jalvetec.video.R
import com.jalvetec.video.vm.Injection

import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_video_edit_detach_video.*
import kotlinx.android.synthetic.main.layout_video_thumb.view.*

import java.io.File

class EditVidDetachActivity : BaseVMActivity<EmptyViewModel>(), View.OnClickListener {

    /**
     * Only whether the "source" extra is present matters, not its value; it decides between
     * showDetachSuccess and goBack after extraction.
     */
    private val fromTools by lazy { intent.hasExtra("source") }
    private lateinit var mLocalMediaLoader: LocalMediaLoader
    /**
     * Built while the activity is constructed; the click listener inside getAdapter reads mAdapter
     * only when an item is tapped, by which point this field is set.
     */
    private var mAdapter: AcrobatAdapter<VideoImportEntity> = getAdapter()
    private val mDisposables = CompositeDisposable()
    /**
     * Index into mAdapter.data of the single selected video, or -1 when nothing is selected.
     */
    private var mSelectIndex = -1

    override fun getLayoutResId(): Int = R.layout.activity_video_edit_detach_video

    override fun initVM(): EmptyViewModel = ViewModelProvider(this, Injection.provideViewModelFactory())
        .get(EmptyViewModel::class.java)

    private fun isFromTools(): Boolean {
        return fromTools
    }

    override fun initView() {
        with(ImmersionBar.with(this)) {
            titleBar(R.id.cl_topbar)
            statusBarColor("#1f1f1f")
            statusBarDarkFont(false)
            init()
        }
        mLocalMediaLoader = LocalMediaLoader(contentResolver, 2, false, 0, 0)
        tv_detach_video.round(22f, Color.parseColor("#42ccff"))
        tv_detach_video.setOnClickListener(this)
        iv_close.setOnClickListener(this)
        rv_video_list.layoutManager = GridLayoutManager(this, 4)
        rv_video_list.addItemDecoration(DividerGridItemDecoration(5))
        rv_video_list.adapter = mAdapter
        loadLocalVideo()
        updateButton()
    }

    override fun initData() {
    }

    override fun initObserve() {
    }

    override fun onDestroy() {
        // Disposing stops pending loads, extractions or copies from calling back into views after
        // the activity is gone.
        mDisposables.dispose()
        super.onDestroy()
    }

    private fun loadLocalVideo() {
        showLoadingDialog()
        // The loader runs inside the Single, so it works wherever schedule() places the work, and
        // the UI is updated in the subscriber.
        mDisposables += Single.create<List<LocalMediaFolder>> {
            mLocalMediaLoader.loadAllMedia()
            it.onSuccess(mLocalMediaLoader.imageFolders)
        }.schedule()
                .subscribe({
                    dismissLoadingDialog()
                    val list = arrayListOf<VideoImportEntity>()
                    // Only the first folder the loader returns is listed; an empty result leaves
                    // the grid empty rather than failing.
                    if (it.isNotEmpty()) {
                        it[0].run {
                            // Each entry uses availablePath as both its path fields, stores the
                            // loader's duration divided by 1000, and starts unselected.
                            images.forEach { image ->
                                list.add(VideoImportEntity(image.availablePath, image.availablePath, image.duration / 1000, false, true))
                            }
                        }
                    }
                    mAdapter.setData(list)
                    mAdapter.notifyDataSetChanged()
                }, {
                    dismissLoadingDialog()
                    ToastUtils.show(it.localizedMessage)
                    it.printStackTrace()
                })
    }

    private fun getAdapter(): AcrobatAdapter<VideoImportEntity> {
        return AcrobatAdapter {
            itemDSL {
                resId(R.layout.layout_video_thumb)
                // Writing the position into the view's tag lets the one click listener set in
                // onViewCreate know which row a recycled view is showing now.
                showItem { t, position, view ->
                    loadImage(this@EditVidDetachActivity, t.path, view.iv_thumb,
                            0, 0, true)
                    view.iv_select.setImageResource(if (t.isSelect) R.drawable.icon_import_select_selected
                    else R.drawable.icon_import_select_none)
                    view.view_thumb_mask.setVisible(t.isSelect)
                    view.tv_video_duration.text = getHMSFormat(t.duration)
                    view.tag = position
                }
                onViewCreate { _, view, _ ->
                    view.round(5f, Color.TRANSPARENT)
                    // The item layout's select-count badge is hidden because this screen allows
                    // only a single selection.
                    view.findViewById<TextView>(R.id.tv_select_count).setVisible(false)
                    view.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            val index = v.tag as Int
                            val list = mAdapter.data
                            val t = list[index]
                            // Selection works like a radio button that can be cleared: with 2
                            // selected, tapping 5 clears 2 and selects 5, and tapping 5 again
                            // clears it and sets mSelectIndex back to -1.
                            if (mSelectIndex != -1) {
                                val lastEntity = list[mSelectIndex]
                                lastEntity.isSelect = false
                                // The old row is redrawn here, and the tapped row below, so both
                                // checkmarks and masks match their isSelect flags.
                                mAdapter.notifyItemChanged(mSelectIndex)
                                if (mSelectIndex != index) {
                                    t.isSelect = true
                                    mSelectIndex = index
                                } else {
                                    mSelectIndex = -1
                                }
                            } else {
                                t.isSelect = true
                                mSelectIndex = index
                            }
                            mAdapter.notifyItemChanged(index)
                            updateButton()
                        }
                    })
                }
            }
        }
    }

    private fun updateButton() {
        val enable = mSelectIndex != -1
        if (enable) {
            tv_detach_video.alpha = 1f
            tv_detach_video.round(22f, Color.parseColor("#42ccff"))
        } else {
            tv_detach_video.alpha = 0.4f
            tv_detach_video.round(22f, Color.parseColor("#343437"))
        }
        // Disabling the button when nothing is selected keeps detachAudio from indexing the list
        // with -1.
        tv_detach_video.isEnabled = enable
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_close -> {
                goBack(null)
            }
            R.id.tv_detach_video -> {
                //执行抽离
                detachAudio()
            }
        }
    }

    private fun detachAudio() {
        // Assumes a valid selection, which updateButton enforces by enabling the button only when
        // mSelectIndex is not -1.
        val entity = mAdapter.data[mSelectIndex]
        val videoPath = entity.path
        val dstPath = videoPath.getAudioPath()
        showLoadingDialog()
        // The audio file goes to the path that getAudioPath derives from the video path, and the
        // same dstPath is then moved or returned on success.
        val d = detachVideo(videoPath, dstPath)
                .schedule()
                .subscribe({
                    dismissLoadingDialog()
                    if (isFromTools()) {
                        showDetachSuccess(dstPath)
                    } else {
                        goBack(dstPath)
                    }
                }, {
                    // showFailure also dismisses the loading dialog, so failure paths need no
                    // separate dismiss call.
                    showFailure()
                    it.printStackTrace()
                })
        mDisposables.add(d)
    }

    private fun showDetachSuccess(path: String) {
        // A second loading dialog covers the copy, because detachAudio dismissed the first one
        // before calling here.
        showLoadingDialog()
        // move the extracted audio into the public Music directory
        val d = Single.create<File> {
            val file = File(path)
            val targetDir = "${Environment.getExternalStorageDirectory().absolutePath}/${Environment.DIRECTORY_MUSIC}"
            val targetFile = File("$targetDir/${file.name}")
            // Creates the Music directory if it does not exist yet, so the copy has a place to
            // write to.
            targetFile.parentFile.mkdirs()
            FileTools.copyFile(file, targetFile)
            // The extracted file is deleted after copying, so the copy in Music is the only one
            // left.
            FileTools.delete(file)
            it.onSuccess(targetFile)
        }.schedule()
                .subscribe({
                    dismissLoadingDialog()
                    // notifyGallery receives the moved file's path, so it is the Music copy, not
                    // the deleted original, that gets announced.
                    notifyGallery(it.absolutePath)
                    val dialog = DetachAudioDialog()
                    dialog.setFileName(it.name)
                    // The first callback plays the moved file; the second closes the dialog and
                    // leaves the screen without setting a result.
                    dialog.setCallback({
                        playAudio(it)
                    }, {
                        dialog.dismissAllowingStateLoss()
                        onBackPressed()
                    })
                    dialog.show(supportFragmentManager, "dialog")
                }, {
                    showFailure()
                    it.printStackTrace()
                })
        mDisposables.add(d)
    }

    private fun showFailure() {
        dismissLoadingDialog()
        val dialog = getDialogInstance(getString(R.string.detach_video_failure_ok),
                getString(R.string.detach_video_failure_title))
        dialog.show(supportFragmentManager, "failure")
    }

    fun playAudio(fp: File){
        val intent = Intent()
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        val authority = packageName + ".provider"
        val uri = FileProvider.getUriForFile(this, authority, fp)
        intent.action = Intent.ACTION_VIEW
        // The read grant lets the external player open the content URI without storage permission
        // of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(uri, "audio/*")
        startActivity(intent)
        ToastUtils.show("使用外部播放器播放音频")
    }

    private fun goBack(path: String?) {
        // A non-null path means a successful extraction and is returned under "AUDIO_PATH" with
        // RESULT_OK; null, as from the close button, reports RESULT_CANCELED.
        if (path != null) {
            val intent = Intent()
            intent.putExtra("AUDIO_PATH", path)
            setResult(Activity.RESULT_OK, intent)
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
        // The result is set before onBackPressed so that it is in place when the activity
        // finishes.
        onBackPressed()
    }
}
