/*
 * Uploads a local file in chunks and then publishes a video with a cover. requestBlockUploadFile
 * splits the file once, then sends one chunk per pass: after each upload, map throws
 * FileBlockUploadNotFinishException until every chunk is sent, and retryWhen resubscribes from
 * requestFileBlock to send the next one. After the last chunk it asks the server to merge, deletes
 * the chunks and fills the result with local details. The chunk list, index and busy flag are
 * instance state shared by these steps and reset in doFinally, so only one upload runs per
 * presenter at a time. requestPublishVideo uploads the cover, publishes the video, then deletes a
 * local draft row.
 */
package com.jalvetec.business.file

import com.jalvetec.business.data.dao.DaoManager
import com.jalvetec.business.data.dao.VideoEditEntityDao
import com.jalvetec.business.data.mine.FileMergeBean
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.time.DateTools
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.UploadFileRequestBody
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.xlog.JalvetecLogger
import com.linx.mediakit.VideoDemuxer
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * 来画资源文件上传接口类
 */
class ResourceFileUploadPresenter : BasePresenter(){

    companion object {
        const val STEP_1 = 1//等待上传
        const val STEP_2 = 2//合并文件
        const val STEP_3 = 3
        /**
         * Sent to the server with each chunk as the maximum chunk size, in bytes.
         */
        private const val MAX_FILE_BLOCK_SIZE = 5 * 1024 * 1024
    }

    /**
     * Filled once by requestFileBlock and reused across retries; cleared in doFinally.
     */
    private var mFileBlockFile : MutableList<File> = mutableListOf()//文件分片列表
    /**
     * Index of the next chunk to send; advanced in map after each successful chunk upload.
     */
    private var mIndex = 0//已上传的分片索引
    /**
     * Set before the chain is built and cleared in doFinally, so a call made during an upload gets
     * an immediate error.
     */
    private var isUploading = false

    //分片上传文件
    fun requestBlockUploadFile(filePath: String, fileType: String = "mp4",
                               blockListener: UploadFileRequestBody.BlockUploadListener,
                               stepListener: ((Int) -> Unit)? = null): Single<ResultData<FileMergeBean>> {
        if (isUploading) {
            return Single.error(Throwable("正在上传中"))
        }
        val file = File(filePath)
        isUploading = true
        // The name gets a prefix from DateTools.formatTimeLimit, giving the path "<prefix>/<name>"
        // that all chunks and the merge request share.
        val mEnableUploadNameVer = DateTools.formatTimeLimit(System.currentTimeMillis())
        val mFileName = "$mEnableUploadNameVer/${file.name}"
        return requestFileBlock(file)
            .observeOn(Schedulers.io())
            .flatMap {
                //开始上传分片文件
                stepListener?.invoke(STEP_1)
                // Each resubscription reaches this point with a higher mIndex, so each pass sends
                // exactly one chunk.
                val mBlockFile = mFileBlockFile[mIndex]
                val mRequestFile = RequestBody.create(
                    MediaType.parse("application/octet-stream"),
                    mBlockFile
                )
                // Takes the chunk index and total count together with blockListener.
                val mUploadFileRequest = UploadFileRequestBody(
                    mRequestFile, null, blockListener, mIndex, mFileBlockFile.size
                )

                val mPart = MultipartBody.Part.createFormData("filename", mFileName, mUploadFileRequest)
                // The chunk's own length is cast to Int, which fits because it is a single chunk.
                RetrofitMgr.commonRetrofit.create(JalveTecApi.FileApi::class.java).requestUploadFileBlock(
                    mPart, MAX_FILE_BLOCK_SIZE, mFileBlockFile.size, mBlockFile.length().toInt(),
                    mIndex, fileType
                )
            }.map {
                // With 3 chunks: after the first upload mIndex is 1 and 1 < 3 throws; after the
                // third it is 3 and the chain goes on to merging.
                mIndex = mIndex.plus(1)
                if (mIndex < mFileBlockFile.size) {
                    throw FileBlockUploadNotFinishException("文件分片上传未完成")
                }
                return@map
            }.retryWhen { it ->
                it.flatMap {
                    // A zero-delay timer makes retryWhen resubscribe at once. Any other error is
                    // logged and rethrown, which ends the upload.
                    if (it is FileBlockUploadNotFinishException) {
                        //启动下一轮上传
                        return@flatMap Flowable.timer(0, TimeUnit.MILLISECONDS)
                    } else {
                        JalvetecLogger.d(TAG, it.message)
                        throw it
                    }
                }
            }.observeOn(Schedulers.io()).flatMap {
                //开始合并文件
                stepListener?.invoke(STEP_2)
                // The merge needs the same file name and the chunk count used during upload.
                val mHashMap = HashMap<String, Any>()
                mHashMap["filename"] = mFileName//文件名
                mHashMap["chunkNumber"] = mFileBlockFile.size//多片数量
                RetrofitMgr.commonRetrofit.create(JalveTecApi.FileApi::class.java).requestMergeFileBlock(mHashMap)
            }.observeOn(Schedulers.io()).flatMap {
                stepListener?.invoke(STEP_3)
                //删除文件分片
                if (mFileBlockFile.size > 1) {
                    for (mDeleteFile in mFileBlockFile) {
                        FileTools.delete(mDeleteFile)
                    }
                }
                //完成合并文件
                if (it.code == 200) {
                    // Local path, size, title and type are added to the server's merge data so
                    // callers can use the result in requestPublishVideo.
                    it.data.localPath = filePath
                    it.data.fileSize = file.length()
                    it.data.fileTitle = file.name
                    it.data.fileType = fileType
                    Single.create<ResultData<FileMergeBean>> { emitter ->
                        emitter.onSuccess(it)
                    }
                }else{
                    // Any code other than 200 becomes an error, after the chunks have already been
                    // deleted.
                    Single.create<ResultData<FileMergeBean>> { emitter ->
                        emitter.onError(Throwable("合并文件出错"))
                    }
                }
            }.doFinally {
                // Runs on success, error or dispose, so the next call re-splits the file and
                // starts from chunk 0.
                isUploading = false
                mFileBlockFile.clear()
                mIndex = 0
            }.schedule()
    }

    /**
     * 文件分片
     */
    private fun requestFileBlock(file: File): Single<ResultData<MutableList<File>>>{
        return Single.create<ResultData<MutableList<File>>> {
            // The file is only cut when the list is empty. Retries find it filled and skip the
            // split.
            if (mFileBlockFile.isEmpty()) {
                val mFileBlockList = FileTools.cutFile(file, StorageConstants.FILE_CACHE_PATH)
                if (mFileBlockList != null) {
                    mFileBlockFile.addAll(mFileBlockList)
                }else{
                    it.onError(Throwable("文件分片出错"))
                }
            }
            // The list is passed on, but the upload step reads the shared field rather than this
            // result.
            it.onSuccess(ResultData(200, "", mFileBlockFile, 0))
        }
    }


    //上传封面并发布视频
    fun requestPublishVideo(bean: FileMergeBean, dbId: String? = null,
                            videoType: Int = 0, toSquare: Int = 1,
                            //本地封面
                            cover: String?, videoTitle: String?): Single<ResultData<HashMap<String, Any>>> {
        // A cover path is required, since publishing needs the uploaded cover's file name.
        if (cover == null) {
            return Single.error(Throwable("封面不存在"))
        }
        // Upload progress for the cover is ignored.
        return uploadFileOnResult(File(cover)){_: Int, _: Long -> }
            .observeOn(Schedulers.io())
            .flatMap {
                val mFile = File(bean.localPath)
                // The local video must still exist, because its duration is read from it below.
                if (mFile.exists() && mFile.isFile) {
                    //拼装请求参数
                    val params = HashMap<String, Any>()
                    params["url"] = bean.filename
                    // Current time in whole seconds.
                    params["projectId"] = System.currentTimeMillis() / 1000
                    params["times"] = VideoDemuxer.getVideoDurationSec(bean.localPath).toInt()
                    params["isTmp"] = 0
                    params["shareToSquare"] = toSquare
                    // An empty title falls back to a seconds-based name, e.g.
                    // JalveTecVideo1700000000.
                    params["title"] = if (videoTitle.isNullOrEmpty()) {
                        "JalveTecVideo${System.currentTimeMillis() / 1000}"
                    }else{
                        videoTitle
                    }
                    params["size"] = bean.fileSize
                    params["type"] = videoType
                    // The cover upload's returned file name becomes the thumbnail.
                    params["thumbnailUrl"] = it.data.filename
                    RetrofitMgr.commonRetrofit.create(JalveTecApi.FileApi::class.java).requestPublishVideo(params)
                }else {
                    Single.error(Throwable("文件不存在"))
                }
            }.observeOn(Schedulers.io()).flatMap {
                //直接发布本地缓存设置
                dbId?.let { localId ->
                    DaoManager.getInstance().clearSession()
                    // When a draft id is given, its row is deleted by id after a successful
                    // publish. The session is cleared first.
                    DaoManager.getInstance().session.videoEditEntityDao
                        .queryBuilder()
                        .where(VideoEditEntityDao.Properties.Id.eq(localId)).buildDelete()
                        .executeDeleteWithoutDetachingEntities()
                }
                // The publish response is passed through unchanged.
                Single.just(it)
            }.schedule()
    }

    /**
     * Used only as a signal inside retryWhen to trigger the next chunk upload.
     */
    class FileBlockUploadNotFinishException(errorMsg: String) : IllegalStateException(errorMsg)

}
