package com.jalvetec.video.mine

import android.os.Handler
import android.os.Looper

import com.jalvetec.business.data.DraftEntity
import com.jalvetec.business.data.DraftUploadData
import com.jalvetec.business.data.UploadData
import com.jalvetec.business.draft.DraftBusiness
import com.jalvetec.business.file.uploadFileOnResult
import com.jalvetec.framework.utils.file.isExistFile
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.model.isSuccess
import com.jalvetec.laihuabase.utils.schedule

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

import java.io.File

/**
 * Uploads a work's local material to the cloud. uploadDraftResource uploads every local file a
 * template json names and hands back the json with the files' cloud names; uploadDraft uploads a
 * saved draft (its material first) and hands back the cloud draft's id. Callbacks run on the main
 * thread.
 */
class UploadDraftMgr {

    /** The uploaded draft: [id] is its id in the cloud. */
    class Result(val id: String)

    private val mDisposable = CompositeDisposable()
    private val mHandler = Handler(Looper.getMainLooper())
    private val mDraftBusiness by lazy { DraftBusiness() }

    private var mResourceSuccess: (String) -> Unit = {}
    private var mResourceError: (Throwable) -> Unit = {}

    private var mStart: () -> Unit = {}
    private var mProgress: (Int, Int) -> Unit = { _, _ -> }
    private var mSuccess: (Result) -> Unit = {}
    private var mError: (Throwable) -> Unit = {}

    /** Callbacks of uploadDraftResource: the rewritten json, or the error. */
    fun bindEvnet(success: (String) -> Unit, error: (Throwable) -> Unit): UploadDraftMgr {
        mResourceSuccess = success
        mResourceError = error
        return this
    }

    /** Callbacks of uploadDraft: start, progress (current, max), the cloud draft, or the error. */
    fun bindEvent(start: () -> Unit, progress: (Int, Int) -> Unit, success: (Result) -> Unit,
                  error: (Throwable) -> Unit): UploadDraftMgr {
        mStart = start
        mProgress = progress
        mSuccess = success
        mError = error
        return this
    }

    /**
     * Every quoted string of [json] that names an existing local file is uploaded once and every
     * occurrence replaced by the name the server gives it. A json without local files comes back
     * unchanged.
     */
    fun uploadDraftResource(json: String) {
        val paths = LinkedHashSet<String>()
        json.split("\"").forEach { token ->
            if (token.isNotEmpty() && token.startsWith("/") && isExistFile(token)) paths.add(token)
        }
        mDisposable.add(Observable.fromIterable(paths)
            .concatMap { path: String ->
                uploadFileOnResult(File(path)).toObservable().map { result: ResultData<UploadData> ->
                    val name = result.data?.filename
                    if (!result.isSuccess() || name.isNullOrEmpty()) {
                        throw Exception("上传资源失败 ${result.msg}")
                    }
                    Pair(path, name)
                }
            }
            .reduce(json) { acc: String, pair: Pair<String, String> -> acc.replace(pair.first, pair.second) }
            .schedule()
            .subscribe({ newJson: String -> mResourceSuccess(newJson) }, { e: Throwable -> mResourceError(e) }))
    }

    /** Uploads [draft] (its material, then the draft itself); [isHiddenCloud] keeps it out of the cloud list. */
    fun uploadDraft(draft: DraftEntity, isHiddenCloud: Boolean) {
        mStart()
        mDisposable.add(mDraftBusiness.loadUploadDraft(draft.templateId ?: draft.id, isHiddenCloud) { current, max ->
            mHandler.post { mProgress(current, max) }
        }.subscribe({ data: DraftUploadData ->
            val id = data.id
            if (id.isNullOrEmpty()) {
                mError(Throwable(data.message ?: "上传草稿失败"))
            } else {
                mSuccess(Result(id))
            }
        }, { e: Throwable -> mError(e) }))
    }

    fun release() {
        mDisposable.clear()
        mHandler.removeCallbacksAndMessages(null)
    }
}
