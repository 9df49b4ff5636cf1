/*
 * Helpers that pick a state-layout view from a failure, run DataBuilder requests with callbacks on
 * the main thread, build paging parameters and copy a URL's body into a file. doRequest and
 * doRequestList return the Disposable from the subscription. downLoadFile runs a blocking OkHttp
 * call inside Observable.fromCallable, with threading chosen by schedule(). It sends (written,
 * total) byte counts to the main thread while it copies, and returns the Call it built, if any.
 */
package com.jalvetec.laihuabase.load

import com.google.gson.JsonParseException
import com.jalvetec.framework.data.api.ApiObserver
import com.jalvetec.laihuabase.http.ApiException
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.widget.statelayout.StateLayout
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 加载函数
 */

fun handleStateLayoutFailed(it: Throwable, state_layout: StateLayout) {
    // Only an ApiException marked empty shows the empty view. Other ApiExceptions and Gson parse
    // errors show the error view, and every other throwable shows the no-network view.
    when (it) {
        is ApiException -> {
            if (it.isEmptyException) state_layout.showEmptyView()
            else state_layout.showErrorView()
        }
        is JsonParseException -> state_layout.showErrorView()
        else -> state_layout.showNoNetworkView()
    }
}

fun <T> doRequest(
    dataBuilder: DataBuilder<ResultData<T>>,
    succeed: (ResultData<T>) -> Unit = {},
    failed: (Throwable) -> Unit = {},
    isIntercept: Boolean = true
): Disposable {
    // observeOn puts onLoadSucceed and onLoadFailed on the main thread, so the callbacks may touch
    // views.
    return dataBuilder.setCheckEmpty(true)
        .buildScheduler()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(object :
            ApiObserver<ResultData<T>>() {
            override fun onLoadSucceed(t: ResultData<T>) {
                succeed(t)
            }

            override fun onLoadFailed(e: Throwable) {
                // With isIntercept true, interceptError runs before the caller's failed callback.
                // Pass false to handle the error only in failed.
                if (isIntercept) interceptError()
                failed(e)
            }
        })
}

fun <D> doRequestList(
    dataBuilder: DataBuilder<ResultData<ArrayList<D>>>,
    succeed: (ResultData<ArrayList<D>>) -> Unit,
    failed: (Throwable) -> Unit,
    isIntercept: Boolean = true
): Disposable {
    // Differs from doRequest only in that both callbacks are required and T is fixed to
    // ArrayList<D>.
    return doRequest(dataBuilder, succeed, failed, isIntercept)
}

/**
 * Values are stored as strings, e.g. baseLoadParam(20, 3) gives sOfPage = "20" and pIndex = "3".
 */
fun baseLoadParam(numDataOfPage: Int = 10, pageIndex: Int = 1): HashMap<String, Any> {
    return hashMapOf(
        "sOfPage" to numDataOfPage.toString(),
        "pIndex" to pageIndex.toString()
    )
}

/**
 * Receiver form of [downLoadFile]: downloads this URL to savePath.
 */
@JvmName("downLoadFileOf")
fun String?.downLoadFile(
    savePath: String,
    success: () -> Unit = {},
    failure: (Throwable) -> Unit = {},
    progress: (Long, Long) -> Unit = { _, _ -> }
): Call? = downLoadFile(this, savePath, success, failure, progress)

fun downLoadFile(
    url: String?,
    dstPath: String,
    success:() -> Unit = {},
    failed:(Throwable) -> Unit = {},
    progress: (Long, Long) -> Unit = { _, _ -> }
): Call? {
    var mCall:Call? = null
    // Shared by the copy loop and doOnDispose; once set, the loop stops before writing the next
    // chunk.
    var isCancel = false
    url?.let {
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()

        // A URL OkHttp cannot parse leaves mCall null and throws in the callable, so failed gets it.
        mCall = HttpUrl.parse(url)?.let { client.newCall(Request.Builder().url(it).build()) }
        Observable.fromCallable {
            val response = (mCall ?: client.newCall(Request.Builder().url(url).build())).execute()// 当前线程为异步线程
            response?.apply {
                // Non-success responses are closed and thrown, so failed receives a message such
                // as "download failed, code 404".
                if (!isSuccessful) {
                    close()
                    throw Exception("download failed, code ${code()}")
                }
                // create stores the emitter as soon as it is subscribed, which happens here before
                // the loop starts. The loop can then push progress through it, and each pair is
                // passed to progress on the main thread.
                var emitter: ObservableEmitter<Array<Long>>? = null
                Observable.create<Array<Long>> { emitter = it }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { progress(it[0], it[1]) }

                val bs = ByteArray(2048)
                // len starts at 0, so the first pass writes nothing and emits (0, total) before
                // the first read. The loop ends when read returns -1.
                var len: Int = 0
                var sum = 0L
                val inputStream = body()!!.byteStream()
                // OkHttp reports -1 when the length is unknown, so progress may receive a negative
                // total.
                val total = body()!!.contentLength()
                val file = File(dstPath)
                // A directory path, or a missing parent folder that cannot be created, closes the
                // response and fails the download before any file is opened.
                when {
                    file.isDirectory -> {
                        close()
                        throw Exception("dstPath is not file")
                    }
                    !file.parentFile.exists() && !file.parentFile.mkdirs() -> {
                        close()
                        throw Exception("make parent dir failed")
                    }
                }
                // Any existing file at dstPath is removed before the new one is written.
                if (file.exists()) {
                    file.delete()
                    JalvetecLogger.t("downloadFile")
                    JalvetecLogger.d("file delete : ")
                }
                val fos = try {
                    FileOutputStream(file)
                } catch (e: Exception) {
                    close()
                    throw e
                }
                try {
                    while (!isCancel && len != -1) {
                        fos.write(bs, 0, len)
                        sum += len
                        emitter?.onNext(arrayOf(sum, total))
                        len = inputStream.read(bs)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    throw e
                } finally {
                    // Runs on success, on error and on cancel, so both streams are closed in every
                    // case.
                    fos.flush()
                    inputStream.close()
                    fos.close()
                }
            }
            // Becomes the emitted value, which the success handler only logs.
            dstPath
        }
            .schedule()
            .doOnSubscribe { }
            .doOnDispose {
                // Disposing cancels the call that was built and raises isCancel so the copy loop
                // exits.
                mCall?.cancel()
                isCancel = true
            }
            .subscribe({
                JalvetecLogger.d("onSuccess $it")
                success()
            }, {
                failed(it)
            })
    }
    // mCall stays null when url is null or cannot be parsed.
    return mCall
}
