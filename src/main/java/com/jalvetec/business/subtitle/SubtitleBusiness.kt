/*
 * Uploads a local file in pieces to a speech-to-subtitle service, then polls until the subtitle
 * list is ready and returns it as a Single. requestVoiceXSubtitle splits the file through
 * requestFileBlock, prepares a task to get a task id, and uploads one piece per pass. It
 * re-subscribes through retryWhen until every piece is sent, then asks for the result every three
 * seconds while the server reports code 20000. The task id, piece list, piece index and running
 * flag are fields shared by all passes and are reset in doFinally.
 */
package com.jalvetec.business.subtitle

import com.jalvetec.business.data.SubtitleBean
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.ibusiness.BaseBusiness
import com.jalvetec.business.ibusiness.ISubtitleBusiness
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.UploadFileRequestBody
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.xlog.JalvetecLogger
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class SubtitleBusiness : BaseBusiness(), ISubtitleBusiness {

    companion object {
        private const val MAX_FILE_BLOCK_SIZE = 5 * 1024 * 1024
        /**
         * Step values passed to stepListener: STEP_1 before prepare, STEP_2 once the task id is
         * stored, STEP_3 before every result request.
         */
        const val STEP_1 = 1
        const val STEP_2 = 2
        const val STEP_3 = 3
    }

    //语音转字幕任务id
    private var mTaskId: String? = null
    private val api: JalveTecApi.FileApi = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.FileApi::class.java)
    /**
     * Set at the start of a call and cleared in doFinally; a second call made meanwhile gets an
     * error Single instead.
     */
    private var isRunning = false
    /**
     * Filled once per call, so re-subscriptions reuse the same pieces instead of cutting the file
     * again.
     */
    private var mFileBlockFile: MutableList<File> = mutableListOf()
    /**
     * Index of the next piece to upload; it advances only after an upload succeeds.
     */
    private var mIndex = 0

    override fun requestVoiceXSubtitle(path: String, pickUp: Boolean, blockListener: UploadFileRequestBody.BlockUploadListener, stepListener: ((Int) -> Unit)?): Single<ResultData<List<SubtitleBean>>> {
        if (isRunning) {
            return Single.error(Throwable("正在上传中"))
        }
        val file = File(path)
        isRunning = true
        val text = MediaType.parse("text/plain")
        return requestFileBlock(file).observeOn(Schedulers.io())
                .flatMap {
                    // Only the first pass prepares the task, sending the file length, name and
                    // piece count.
                    if (mTaskId.isNullOrEmpty()) {
                        stepListener?.invoke(STEP_1)
                        api.requestFileBlockPrepare(file.length(), file.name, mFileBlockFile.size)
                    } else {
                        // Once a task id exists, prepare is skipped. The id is wrapped in a
                        // code-200 result so jalveTecApiTransformer passes it through unchanged.
                        Single.create { emitter ->
                            emitter.onSuccess(ResultData(200, "", mTaskId!!, 0))
                        }
                    }
                }.compose(jalveTecApiTransformer())
                .observeOn(Schedulers.io())
                .flatMap {
                    // The id is stored and STEP_2 is signalled only once; later passes reuse the
                    // stored id.
                    if (mTaskId.isNullOrEmpty()) {
                        mTaskId = it.data
                        stepListener?.invoke(STEP_2)
                    }
                    val indexBody = RequestBody.create(text, mIndex.toString())
                    val taskBody = RequestBody.create(text, mTaskId!!)
                    val countBody = RequestBody.create(text, mFileBlockFile.size.toString())
                    // mIndex picks the piece. The index, task id and piece count are sent as
                    // plain-text parts beside it.
                    val subFile = mFileBlockFile[mIndex]
                    val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), subFile)
                    val body = MultipartBody.Part.createFormData("content", subFile.name, requestFile)
                    api.requestFileBlockUpload(indexBody, taskBody, countBody, body)
                }
                .compose(jalveTecApiTransformer())
                .map {
                    // With 3 pieces, the first upload makes mIndex 1, and 1 < 3 throws. The chain
                    // then re-subscribes and uploads piece 1, then piece 2. After that mIndex is
                    // 3, so no exception is thrown and the chain moves on to polling.
                    mIndex++
                    if (mIndex < mFileBlockFile.size) {
                        throw FileBlockUploadNotFinishException("文件分片上传未完成")
                    }
                }
                .retryWhen { throwableFlowable ->
                    throwableFlowable.flatMap {
                        when (it) {
                            is FileBlockUploadNotFinishException -> {
                                // A zero delay re-subscribes at once, running the whole upload
                                // chain from requestFileBlock again.
                                Flowable.timer(0, TimeUnit.MILLISECONDS)
                            }
                            else -> {
                                JalvetecLogger.d(TAG, it.message)
                                // Any other error is rethrown and ends the call with that error.
                                throw it
                            }
                        }
                    }
                }
                .cache()
                .observeOn(Schedulers.io())
                .flatMap {
                    stepListener?.invoke(STEP_3)
                    api.requestFileBlockResult(mTaskId!!)
                }
                .map { resultData ->
                    when (resultData.code) {
                        // Code 20000 means conversion is still running; the retryWhen below asks
                        // again after 3000 ms.
                        20000 -> throw FileXRepeatAskException("语音转换字幕中")
                        200 -> {
                            // Pieces are deleted only when there is more than one; a single piece
                            // is left on disk.
                            if (mFileBlockFile.size > 1) {
                                mFileBlockFile.forEach {
                                    FileTools.delete(it)
                                }
                            }
                        }
                        else -> {
                            throw Throwable(resultData.msg)
                        }
                    }
                    resultData
                }
                .retryWhen { throwable ->
                    throwable.flatMap {
                        when (it) {
                            is FileXRepeatAskException -> {
                                Flowable.timer(3000, TimeUnit.MILLISECONDS)
                            }
                            else -> {
                                JalvetecLogger.d(TAG, it.message)
                                throw it
                            }
                        }
                    }
                }
        .doFinally {
            // doFinally runs on success, error or dispose. It clears all shared state so the next
            // call cuts the file and prepares a new task.
            isRunning = false
            if (mFileBlockFile.size > 1) {
                mFileBlockFile.forEach {
                    FileTools.delete(it)
                }
            }
            mFileBlockFile.clear()
            mIndex = 0
            mTaskId = null
        }.schedule()
    }


    private fun requestFileBlock(file: File): Single<ResultData<List<File>>> {
        return Single.create { emitter ->
            if (mFileBlockFile.isEmpty()) {
                // The cut happens only when the list is empty. A null result from cutFile fails
                // the Single and leaves the list unchanged.
                FileTools.cutFile(file, StorageConstants.FILE_CACHE_PATH, 2)?.let {
                    mFileBlockFile.addAll(it)
                } ?: kotlin.run {
                    return@create emitter.onError(Throwable("文件分片出错"))
                }
            }
            emitter.onSuccess(ResultData(200, "", mFileBlockFile, 0))
        }
    }

    class FileXRepeatAskException(errorMsg: String) : IllegalStateException(errorMsg)
    class FileBlockUploadNotFinishException(errorMsg: String) : IllegalStateException(errorMsg)

}
