/*
 * Downloads remote files to local disk and uploads a local file as a multipart form. The download
 * functions each build a fresh OkHttpClient and Retrofit instance per call. They call loadFile or
 * loadImg with getRealUrl(url) and write the response stream with FileTools.saveToFile.
 * fetchMaterialFile and loadMedia skip the network when the target file already exists. loadMedia
 * also turns a failed save into an error instead of a false value.
 */
package com.jalvetec.business.http

import com.jalvetec.business.data.UploadData
import com.jalvetec.business.file.UploadFileRequestBody
import com.jalvetec.business.file.getFileMediaType
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.laihuabase.http.calladapter.RxJava2CallAdapterFactory
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.schedule
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Retrofit

/**
 * 加载文件
 */
fun loadMaterialFile(url:String):Observable<Boolean>{
    // Nothing is shared between calls: every download gets its own client, adapter factory and API
    // proxy.
    val builder = OkHttpClient.Builder()
    return Retrofit.Builder()
            .baseUrl(UrlHelper.getBaseUrl())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(builder.build())
            .build().create(JalveTecApi::class.java).loadFile(getRealUrl(url))
            .flatMap { response ->
                Observable.just(FileTools.saveToFile(response.byteStream(),
                        CacheMgr.getFileLocalFilePath(url)))
            }
}

/**
 * Same flow as loadMaterialFile, but the caller picks the destination path. A failed save is
 * emitted as false rather than as an error.
 */
fun loadFile(url: String, path: String): Observable<Boolean> {
    val builder = OkHttpClient.Builder()
    return Retrofit.Builder()
        .baseUrl(UrlHelper.getBaseUrl())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .client(builder.build())
        .build().create(JalveTecApi::class.java).loadFile(getRealUrl(url))
        .flatMap {
            Observable.just(FileTools.saveToFile(it.byteStream(), path))
        }
}

fun fetchMaterialFile(url:String,path:String):Completable{
    val file = File(path)
    // Any existing file at path counts as already fetched, with no size or content check. So a
    // file left from an earlier run completes at once.
    return if (file.exists()) Completable.complete() else {
        val builder = OkHttpClient.Builder()
        return Retrofit.Builder()
                .baseUrl(UrlHelper.getBaseUrl())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(builder.build())
                .build().create(JalveTecApi::class.java)
                .loadFile(getRealUrl(url))
                .flatMapCompletable {resp->
                    if (FileTools.saveToFile(resp.byteStream(), path)) {
                        Completable.complete()
                    } else {
                        // A failed save removes the partial file and becomes an error.
                        file.delete()
                        Completable.error(IOException("下载失败"))
                    }
                }
    }
}

/**
 * 请求图片数据,若本地有缓存则直接返回
 * @param url 绝对路径 例（http://img.example/59.jpg）
 */
fun loadMedia(url: String): Single<String> {
    // The cache path comes from the url alone, so repeated calls for the same url hit the same
    // file and return without a request.
    val localUrl = CacheMgr.getFileLocalFilePath(url)
    val file = File(localUrl)
    return if (file.exists()) Single.just(localUrl) else {
        val builder = OkHttpClient.Builder()
        // observeOn(Schedulers.io()) comes before flatMap, so the blocking disk write runs on an
        // IO thread; schedule() then applies its own threading to the result.
        Retrofit.Builder()
                .baseUrl(UrlHelper.getBaseUrl())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(builder.build())
                .build().create(JalveTecApi::class.java)
                .loadImg(getRealUrl(url))
                .observeOn(Schedulers.io())
                .flatMap { responseBody ->
                    if (FileTools.saveToFile(
                                    responseBody.byteStream(), localUrl)) {
                        return@flatMap Single.just(localUrl)
                    } else {
                        // A failed save removes the partial file and becomes an error, so a
                        // subscriber only gets a path after the file was written.
                        file.delete()
                        // This failure surfaces as NullPointerException, while fetchMaterialFile
                        // uses IOException, so callers matching on exception type see different
                        // classes.
                        return@flatMap Single.error<String>(NullPointerException("下载失败"))
                    }
                }.schedule()
    }
}

/**
 * Runs the whole upload on the calling thread, because execute() blocks until the server answers.
 */
fun uploadFileSyn(path: String):ResultData<UploadData>?{
    val uploadFile = File(path)
    val fileName = uploadFile.name
    val requestBody = RequestBody.create(getFileMediaType(fileName), uploadFile)
    val body = try {
        // The wrapper's progress callback ignores both values, so this path reports no progress.
        UploadFileRequestBody(requestBody) { _, _ -> }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
    // The form field is named "filename" and carries the file's own name, for example "a.png" for
    // /sdcard/a.png.
    val part = MultipartBody.Part.createFormData(
        "filename",
        uploadFile.name,
        body)
    val api = RetrofitMgr.commonRetrofit.create(JalveTecApi.CommonApi::class.java)
    // body() is null when there is no successful response body, hence the nullable return type.
    return api.uploadFileSync(part).execute().body()
}
