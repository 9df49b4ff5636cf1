/*
 * Provides Retrofit service factories, a progress fraction for ProgressInfo, resource URL helpers
 * and a file download exposed as an Observable. The download creates the target file and builds
 * its own OkHttp client. That client's network interceptor wraps each response body in
 * ProgressResponseBody, so reading the body emits ProgressInfo. It then subscribes to
 * Downloader.download and copies the byte stream into the file. Disposing sets a flag and disposes
 * the inner subscription, so later results are neither written nor reported.
 */
package com.jalvetec.business.http

import com.jalvetec.laihuabase.http.ProgressListener
import com.jalvetec.laihuabase.http.ProgressResponseBody
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.laihuabase.http.calladapter.RxJava2CallAdapterFactory
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.io.File

inline fun <reified T> createApi(mock: Boolean = false): T {
    // The mock flag picks the mock Retrofit instead of the jalvetec one.
    val retrofit = if(mock) RetrofitMgr.mockRetrofit else RetrofitMgr.jalvetecRetrofit
    return retrofit.create(T::class.java)
}

inline fun <reified T> createCommonApi(mock: Boolean = false): T {
    val retrofit = if(mock) RetrofitMgr.mockCommonRetrofit else RetrofitMgr.getCommonRetrofit()
    return retrofit.create(T::class.java)
}

val ProgressInfo.progress: Float
    get() = (readBytes * 1.0f / total)


fun download(url:String, filePath:String):Observable<ProgressInfo>{
    return download(url, File(filePath))
}

fun download(url:String, file:File):Observable<ProgressInfo>{
    var disposable : Disposable? = null
    var disposeFlag = false
    return Observable.create<ProgressInfo>{ emitter->
        if(!file.exists()) {
            val parentFile = file.parentFile
            // True when there is no parent or the parent is missing, and mkdirs runs only for a
            // non-null parent.
            if(parentFile?.exists()?.not() != false) {
                parentFile?.mkdirs()
            }
            file.createNewFile()
        }
        val os = file.outputStream()
        // Cancelling the outer Observable closes the file stream.
        emitter.setCancellable { os.close() }
        val client = OkHttpClient.Builder()
                .addNetworkInterceptor { chain ->
                    val response = chain.proceed(chain.request())
                    response.newBuilder()
                            .body(ProgressResponseBody(response.body(), object : ProgressListener{
                                override fun onProgress(readBytes: Long, total: Long, done: Boolean) {
                                    println("progress $readBytes total $total")
                                    // Fires while copyTo reads the body, so progress arrives
                                    // during the copy.
                                    emitter.onNext(ProgressInfo(readBytes, total))
                                }
                            }))
                            .build()
                }.build()
        val downloader = Retrofit.Builder()
                .baseUrl(UrlHelper.getResourceUrl())
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(Downloader::class.java)
        println("origin Observable")
        // Kept so that doOnDispose can cancel the request.
        disposable = downloader.download(url)
                .doOnComplete{
                    // Completion is forwarded after onNext has finished copying the body.
                    emitter.onComplete()
                }
                .subscribe({
                    // Once disposed, the body is no longer written to the file.
                    if(!disposeFlag) {
                        val inputStream = it.byteStream()
                        inputStream.copyTo(os)
                    }
                },{
                    if(!disposeFlag) {
                        emitter.onError(it)
                    }
                })
    }.doOnDispose{
        println("do on dispose")
        disposeFlag = true
        disposable?.dispose()
    }
}


/**
 * Appends the receiver to the resource base URL, and the nullable form keeps null as null.
 */
fun String.resourceUrl() = UrlHelper.getResourceUrl() + this
fun String?.resourceUrlOrNull() = this?.resourceUrl()
