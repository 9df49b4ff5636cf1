/*
 * Wraps the network calls for turning a PPT into images. These calls upload the file with progress
 * callbacks, start, cancel and query translation, fetch image data, and poll the produced image
 * URLs. Each request method builds a CreationApi or IllustrateApi from the shared commonRetrofit.
 * Some apply schedule() or jalveTecApiTransformer(), while uploadPPT and loadPPTTranslating return
 * the raw Single. Polling keeps isPolling and index as presenter state, so a second poll started
 * while one is active fails at once.
 */
package com.jalvetec.business.creation.ppt

import com.jalvetec.business.data.DraftData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.UploadFileRequestBody
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.Flowable
import io.reactivex.Single

import java.io.File
import java.util.HashMap
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class PPTPresenter : BasePresenter() {
    fun uploadPPT(file: File, listener: UploadFileRequestBody.UploadListener): Single<ResultData<MutableMap<Any, Any>>> {
        val requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file)
        JalvetecLogger.t("uploadPPT")
        JalvetecLogger.d("getName : ${file.name}")
        // Wrapping the body lets the listener see upload progress while the multipart part is
        // written.
        val uploadFileRequestBody = try { UploadFileRequestBody(requestBody, listener) } catch (e: Exception) { e.printStackTrace();null}
        // The server reads the file from the form field "filename", with the local file name as
        // the part's file name.
        val multipartBody = MultipartBody.Part.createFormData("filename", file.name, uploadFileRequestBody)

        val creationApi = RetrofitMgr.commonRetrofit.create(JalveTecApi.CreationApi::class.java)
        return creationApi.uploadPPT(multipartBody)
    }

    fun loadPPTTranslate(filename: String, pptName: String): Single<ResultData<HashMap<String, Any>>> {
        return RetrofitMgr.commonRetrofit.create(JalveTecApi.CreationApi::class.java)
            .loadPPTTranslate(filename, pptName)
            .schedule()
    }

    fun loadCancelPPTTranslate(draftId: String): Single<ResultData<Any>> {
        return RetrofitMgr.commonRetrofit.create(JalveTecApi.CreationApi::class.java)
                .loadCancelPPTTranslate(draftId)
                .schedule()
    }

    fun loadPPTTranslating(draftId: String): Single<ResultData<DraftData>> {
        return RetrofitMgr.commonRetrofit.create(JalveTecApi.CreationApi::class.java)
            .loadPPTTranslating(draftId)
    }

    fun loadPPTTranslateImg(filename: String): Single<ResultData<Map<Any, Any>>> {
        return RetrofitMgr.commonRetrofit.create(JalveTecApi.IllustrateApi::class.java)
                .loadPPTTranslateImg(filename)
                .compose(jalveTecApiTransformer())
    }

    private var isPolling = false
    private var index = 0

    // Polls each image URL in turn every 200 ms until all of them are reachable
    fun requestPPTImgPolling(imgUrlString: String): Single<String> {
        if (isPolling) {
            return Single.error(Throwable("正在转换中"))
        }
        // The URLs arrive comma-separated, and index walks this list starting from 0.
        val list = imgUrlString.split(",")
        if (list.isEmpty()) {
            return Single.error(Throwable("PPT转换图片异常"))
        }
        // Set before subscription, so any overlapping call is rejected by the check above until
        // doFinally clears it.
        isPolling = true
        val request = Request.Builder()
        val httpClient = OkHttpClient()

        // Every subscription, including every retry, runs one blocking GET for list[index] and
        // closes the response, passing on only whether it succeeded.
        return Single.create<Boolean> {
                val response = httpClient.newCall(request
                        .url(list[index].getRealUrl()).build()).execute()
                it.onSuccess(response.use { r -> r.isSuccessful })
            }.map {
                if (!it) {
                    throw PollingNotFinishException("转换未完成")
                }
                // With three URLs, a success at index 0 moves to 1 and retries, and only a success
                // at index 2 emits the original string. A failed response keeps index, so the same
                // URL is tried again.
                if (index == list.lastIndex) {
                    return@map imgUrlString
                } else {
                    index++
                    throw PollingNotFinishException("转换未完成")
                }
            }.retryWhen {
                // Each PollingNotFinishException resubscribes after 200 ms, with no retry limit.
                // Any other error, such as an IOException from execute, ends the Single with that
                // error.
                it.flatMap { throwable ->
                    if (throwable is PollingNotFinishException) {
                        return@flatMap Flowable.timer(200, TimeUnit.MILLISECONDS)
                    } else {
                        throw throwable
                    }
                }
            }
            .doFinally {
                // Runs on success, error or disposal, so the next call starts again from the first
                // URL.
                isPolling = false
                index = 0
            }
            .schedule()
    }
    inner class PollingNotFinishException(msg: String) : IllegalStateException(msg)
}
