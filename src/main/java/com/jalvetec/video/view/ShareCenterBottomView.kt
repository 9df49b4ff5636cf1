/*
 * Two equal-width buttons both go through onOperate. Deleting asks for confirmation, then sends
 * one request per material, in list order. Saving downloads each material into the cache, one at a
 * time, then copies the files by media type. Both bracket their work with the loading callback.
 * mMaterials and mMediaType must be set before either runs. mDisposable holds the requests until
 * onDestroy clears them.
 */
package com.jalvetec.video.view

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Environment
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.http.download
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.model.isSuccess
import com.jalvetec.laihuabase.utils.realUrl
import com.jalvetec.laihuabase.utils.saveVideoToGalleryAndroidQ
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.laihuabase.constants.StorageConstants

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

import java.io.File

/**
 * Bottom bar of cloud materials: save the chosen materials to the phone, or delete them from the
 * cloud. Media types: 0 music, 1 recording, 2 picture, 3 video. With an operate-data callback set
 * (the material list screen), a tap only reports the operation (5 save, 4 delete) so the screen can
 * hand over the chosen items first, then calls saveOperate or deleteOperate; without one (a
 * single material's card) the tap acts on the data set at once.
 */
class ShareCenterBottomView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /**
     * Holds the list passed to setMaterialData, the same list object rather than a copy.
     */
    private var mMaterials = ArrayList<MediaMaterial>()
    /**
     * Defaults to video.
     */
    private var mMediaType = 3
    private var mDeleteCallback: (() -> Unit)? = null
    private var mSaveFinishCallback: (() -> Unit)? = null
    private var mOperateDataCallback: ((Int) -> Unit)? = null
    private var mLoadingCallback: ((Boolean) -> Unit)? = null
    private val mDisposable = CompositeDisposable()

    /**
     * The buttons are built during field setup, before init adds them.
     */
    private val mDownloadBtn = button("保存到本地") { onOperate(OPERATE_SAVE) }
    private val mDeleteBtn = button("删除") { onOperate(OPERATE_DELETE) }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(mDownloadBtn, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(mDeleteBtn, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    fun setDeleteBtnEnable(enable: Boolean) {
        mDeleteBtn.isEnabled = enable
        // A disabled button is shown at 40% alpha.
        mDeleteBtn.alpha = if (enable) 1f else 0.4f
    }

    fun setDownloadBtnEnable(enable: Boolean) {
        mDownloadBtn.isEnabled = enable
        mDownloadBtn.alpha = if (enable) 1f else 0.4f
    }

    private fun button(text: String, click: () -> Unit): TextView = TextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
        textSize = 14f
        val pad = (12 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        setOnClickListener { click() }
    }

    fun setMaterialData(list: ArrayList<MediaMaterial>) {
        mMaterials = list
    }

    fun setMediaType(type: Int) {
        mMediaType = type
    }

    fun setDeleteCallback(callback: () -> Unit) {
        mDeleteCallback = callback
    }

    fun setSaveFinishCallback(callback: () -> Unit) {
        mSaveFinishCallback = callback
    }

    fun setOperateDataCallback(callback: (Int) -> Unit) {
        mOperateDataCallback = callback
    }

    fun setLoadingDialogCallback(callback: (Boolean) -> Unit) {
        mLoadingCallback = callback
    }

    private fun onOperate(operate: Int) {
        val callback = mOperateDataCallback
        if (callback != null) {
            // On this path nothing is saved or deleted here; the screen must then call saveOperate
            // or deleteOperate.
            callback(operate)
        } else if (operate == OPERATE_SAVE) {
            saveOperate()
        } else {
            deleteOperate()
        }
    }

    /** Asks first, then deletes every chosen material from the cloud. */
    fun deleteOperate() {
        if (mMaterials.isEmpty()) {
            ToastUtils.show("请选择素材")
            return
        }
        // Nothing happens when the context is not a FragmentActivity.
        val activity = context as? FragmentActivity ?: return
        getDialogInstance("取消", "删除", "确定删除选中的${mMaterials.size}个素材吗？", true)
            .callback({}, { delete() })
            .show(activity.supportFragmentManager, "delete_material")
    }

    private fun deleteRequest(id: String): Observable<ResultData<ArrayList<Int>>> {
        val retrofit = RetrofitMgr.commonRetrofit
        // Music and recordings share deleteMusic, pictures use deletePic, and any other type, 3
        // included, goes to deleteVideo.
        return when (mMediaType) {
            0, 1 -> retrofit.create(JalveTecApi.ElementApi::class.java).deleteMusic(id).build()
            2 -> retrofit.create(JalveTecApi.ElementApi::class.java).deletePic(id).build()
            else -> retrofit.create(JalveTecApi.MineApi::class.java).deleteVideo(id).build()
        }
    }

    private fun delete() {
        mLoadingCallback?.invoke(true)
        val ids = mMaterials.map { it.id }
        // concatMap sends one request at a time, in order, and toList waits for all of them. A
        // request that throws goes to the error branch and stops the rest; the delete callback
        // runs only in the success branch.
        mDisposable.add(Observable.fromIterable(ids)
            .concatMap { id -> deleteRequest(id) }
            .toList()
            .schedule()
            .subscribe({ results ->
                mLoadingCallback?.invoke(false)
                // A failed result from any request gives the partial-failure toast, but the delete
                // callback still runs.
                if (results.all { it.isSuccess() }) {
                    ToastUtils.show("删除成功")
                } else {
                    ToastUtils.show("部分素材删除失败")
                }
                mDeleteCallback?.invoke()
            }, {
                mLoadingCallback?.invoke(false)
                ToastUtils.show("删除失败")
                it.printStackTrace()
            }))
    }

    /**
     * Downloads every chosen material: pictures go to the gallery, videos to the gallery's video
     * collection, sounds to the public Music folder.
     */
    fun saveOperate() {
        if (mMaterials.isEmpty()) {
            ToastUtils.show("请选择素材")
            return
        }
        mLoadingCallback?.invoke(true)
        // A copy, so changes to the chosen list during the downloads don't affect this run.
        val items = ArrayList(mMaterials)
        mDisposable.add(Observable.fromIterable(items)
            .concatMap { item ->
                val name = item.url.substringAfterLast('/').ifEmpty { item.id }
                val file = File(StorageConstants.MAIN_CACHE_PATH + "/save/" + name)
                // lastElement keeps only the download's final emission, so each item maps to its
                // file once the download ends; a download that emits nothing adds no file.
                download(item.url.realUrl(), file).lastElement().toObservable().map { file }
            }
            .toList()
            .schedule()
            .subscribe({ files ->
                files.forEach { saveToPhone(it) }
                mLoadingCallback?.invoke(false)
                ToastUtils.show("已保存")
                mSaveFinishCallback?.invoke()
            }, {
                mLoadingCallback?.invoke(false)
                ToastUtils.show("保存失败")
                it.printStackTrace()
            }))
    }

    private fun saveToPhone(file: File) {
        when (mMediaType) {
            // A file that doesn't decode as a bitmap is skipped.
            2 -> BitmapFactory.decodeFile(file.absolutePath)?.let {
                FileTools.saveImageToGallery(context,
                    it, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath)
            }
            // Asks the media scanner to index the saved video at the URI that comes back.
            3 -> saveVideoToGalleryAndroidQ(file.absolutePath, file.nameWithoutExtension, context, { pair ->
                context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, pair.first))
            }, { it.printStackTrace() })
            else -> {
                val music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                music.mkdirs()
                // The overwrite flag is true, so a file with the same name in Music is replaced.
                file.copyTo(File(music, file.name), true)
            }
        }
    }

    fun onDestroy() {
        // Drops any downloads or deletions still in flight.
        mDisposable.clear()
    }

    companion object {
        const val OPERATE_DELETE = 4
        const val OPERATE_SAVE = 5
    }
}
