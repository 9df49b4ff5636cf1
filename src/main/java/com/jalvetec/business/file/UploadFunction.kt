/*
 * Builds multipart upload requests for a local file and sends them through the common Retrofit
 * API, either as Rx streams or subscribed at once with callbacks. Each builder picks a media type
 * from the file name or uses octet-stream, wraps the body in a progress-reporting body, and posts
 * it under the form field "filename". The with-user path also writes a "type" entry into the
 * caller's params map. Callback wrappers differ in scheduling and in which callback helper they
 * end with. Helpers at the end map names to FileType, server type strings and MIME types.
 */
package com.jalvetec.business.file

import com.jalvetec.business.data.UploadData
import com.jalvetec.business.data.UploadWithUserData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.constants.FileType
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.utils.callBack
import com.jalvetec.laihuabase.utils.callBackInternal
import com.jalvetec.laihuabase.utils.isAudio
import com.jalvetec.laihuabase.utils.isGif
import com.jalvetec.laihuabase.utils.isImage
import com.jalvetec.laihuabase.utils.isJson
import com.jalvetec.laihuabase.utils.isSvg
import com.jalvetec.laihuabase.utils.isVideo
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.xlog.JalvetecLogger
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.HashMap
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

fun uploadFileWithUser(file: File, params: HashMap<String, String>, success: (ResultData<UploadWithUserData>) -> Unit = {},
                       failed: (Throwable) -> Unit = {}, progress: (Int, Long) -> Unit = {_,_->}): Disposable {
    // Adds subscribeOn(io) before callBack; the Internal variant below adds no subscribeOn and
    // ends with callBackInternal instead.
    return uploadFileWithUser(file, params, progress).subscribeOn(Schedulers.io()).callBack(success, failed)
}

fun uploadFileWithUserInternal(file: File, params: HashMap<String, String>, success: (ResultData<UploadWithUserData>) -> Unit = {},
                               failed: (Throwable) -> Unit = {}, progress: (Int, Long) -> Unit = {_,_->}): Disposable {
    return uploadFileWithUser(file, params, progress).callBackInternal(success, failed)
}

fun uploadFileWithUser(file: File, params: HashMap<String, String>, progress: (Int, Long) -> Unit = {_,_->}): Observable<ResultData<UploadWithUserData>> {
    val name = file.name
    val body = RequestBody.create(getFileMediaType(name), file)
    JalvetecLogger.t("uploadImg")
    JalvetecLogger.d("getName : " + file.name)
    // If the progress wrapper's constructor throws, the trace is printed and null is handed to
    // createFormData in place of the body.
    var progressBody = try {
        UploadFileRequestBody(body, progress)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    // The server reads the file from the "filename" part; every builder here uses that same field
    // name.
    val filePart = MultipartBody.Part.createFormData("filename",file.name,progressBody)
    // Writes into the caller's map, replacing any existing "type": a name for which isVideo() is
    // true gives "video", isAudio() gives "music", anything else gives "pic".
    params["type"] = getFileParamsType(name)

    val api = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.CommonApi::class.java)
    val result = api.uploadFileWithUser(filePart, params)
    return result.build()
}

fun uploadFileMain(file: File, success: (ResultData<UploadData>) -> Unit = {},
               failed: (Throwable) -> Unit = {}, progress: (Int, Long) -> Unit = {_,_->}): Disposable {
    // Same pairing as the with-user wrappers: this one subscribes on io before callBack, while the
    // next one goes straight to callBackInternal.
    return uploadFile(file, progress).subscribeOn(Schedulers.io()).callBack(success, failed)
}
fun uploadFile(file: File, success: (ResultData<UploadData>) -> Unit = {},
               failed: (Throwable) -> Unit = {}, progress: (Int, Long) -> Unit = {_,_->}): Disposable {
    return uploadFile(file, progress).callBackInternal(success,failed)
}

fun uploadFile(file: File, success: (ResultData<UploadData>) -> Unit = {},
               progress: (Int, Long) -> Unit = {_,_->}): Disposable {
    // A failed upload is only printed here; it reaches no callback.
    return uploadFile(file, progress).doOnNext { success(it) }.subscribe({}, { it.printStackTrace() })
}

/**
 * Same request as the with-user builder but without the params map, so no "type" field is sent.
 */
fun uploadFile(file: File, progress: (Int, Long) -> Unit = {_,_->}): Observable<ResultData<UploadData>> {
    val name = file.name
    val body = RequestBody.create(getFileMediaType(name), file)
    JalvetecLogger.t("uploadImg")
    JalvetecLogger.d("getName : " + file.name)
    val progressBody = try {
        UploadFileRequestBody(body, progress)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
    val filePart = MultipartBody.Part.createFormData("filename",file.name,progressBody)
    val api = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.CommonApi::class.java)
    val result = api.uploadFile(filePart)
    return result.build()
}

fun uploadFileCommon(file: File, progress: (Int, Long) -> Unit = {_,_->}): Single<ResultData<UploadData>> {
    // The MIME type is fixed to octet-stream whatever the name; uploadFileOnResult below differs
    // only in taking it from getFileMediaType. Both return the Single from upload2File with no
    // scheduling applied.
    val body = RequestBody.create(MediaType.parse("application/octet-stream"), file)
    JalvetecLogger.t("uploadFile")
    JalvetecLogger.d("getName : " + file.name)
    val progressBody = try {
        UploadFileRequestBody(body, progress)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
    val filePart = MultipartBody.Part.createFormData("filename",file.name,progressBody)
    val api = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.CommonApi::class.java)
    return api.upload2File(filePart)
}

fun uploadFileOnResult(file: File, progress: (Int, Long) -> Unit = {_,_->}): Single<ResultData<UploadData>> {
    val name = file.name
    val body = RequestBody.create(getFileMediaType(name), file)
    JalvetecLogger.t("uploadImg")
    JalvetecLogger.d("getName : " + file.name)
    val progressBody = try {
        UploadFileRequestBody(body, progress)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
    val filePart = MultipartBody.Part.createFormData("filename",file.name,progressBody)
    val api = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.CommonApi::class.java)
    return api.upload2File(filePart)
}

/**
 * Uses the base library's UploadFileRequestBody with a listener object rather than a lambda, and
 * applies schedule() to the returned Single.
 */
fun uploadFile(file: File, listener: com.jalvetec.laihuabase.http.UploadFileRequestBody.UploadListener): Single<ResultData<UploadData>> {
    val body = RequestBody.create(MediaType.parse("application/octet-stream"), file)
    JalvetecLogger.t("uploadFile")
    JalvetecLogger.d("getName : " + file.name)
    val progressBody = try {
        com.jalvetec.laihuabase.http.UploadFileRequestBody(body, listener)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
    val filePart = MultipartBody.Part.createFormData("filename",file.name,progressBody)
    val api = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.CommonApi::class.java)
    return api.upload2File(filePart).schedule()
}

fun String?.getFileType(): FileType {
    // Checks run in order and the first match wins; null or empty gives UNKNOW. isImage() is not
    // tested, so a name that only isImage() matches also yields UNKNOW. JSON names map to LOTTIE.
    return if(this.isNullOrEmpty()) FileType.UNKNOW
    else if(this!!.isVideo()) FileType.VIDEO
    else if(this.isAudio()) FileType.AUDIO
    else if(this.isGif()) FileType.GIF
    else if(this.isJson()) FileType.LOTTIE
    else if(this.isSvg()) FileType.SVG
    else FileType.UNKNOW
}

fun getFileParamsType(name: String): String {
     // Video is tested before audio, so a name matching both is sent as "video"; unrecognised
     // names fall back to "pic".
     return if(name.isVideo()){
               "video"
           }else if(name.isAudio()){
               "music"
           }else{
               "pic"
           }
 }

 fun getFileMediaType(name: String): MediaType {
    // Order decides ties: isImage() is tested first, so a name that also matches isGif() or
    // isSvg() gets image/png. The !! cannot fail here because each argument is a fixed,
    // well-formed type string.
    return if(name.isImage()){
              MediaType.parse("image/png")!!
          }else if(name.isVideo()){
              MediaType.parse("video/mp4")!!
          }else if(name.isSvg()){
              MediaType.parse("image/svg")!!
          }else if(name.isAudio()){
              MediaType.parse("audio/mp4")!!
          }else if(name.isGif()){
              MediaType.parse("image/gif")!!
          }else if(name.isJson()){
              MediaType.parse("application/json")!!
          }else{
              // Names matching none of the checks, including ones without an extension, are sent
              // as octet-stream.
              MediaType.parse("application/octet-stream")!!
          }
 }
