/*
 * Base for business classes. It supplies a transformer that filters API results and maps their
 * errors, upload helpers that delegate to functions in com.jalvetec.business.file, and a download
 * that writes to a given path.
 */
package com.jalvetec.business.ibusiness

import com.jalvetec.business.data.UploadData
import com.jalvetec.business.file.uploadFileCommon
import com.jalvetec.business.file.uploadFileOnResult
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.http.ApiCodeUtils
import com.jalvetec.laihuabase.http.ResultFilter
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.schedule
import io.reactivex.Single
import io.reactivex.SingleTransformer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File

open class BaseBusiness {

    /**
     * map(ResultFilter()) sits before onErrorResumeNext, so failures raised by the filter also
     * pass through ApiCodeUtils.checkError.
     */
    open fun <T> jalveTecApiTransformer(): SingleTransformer<ResultData<T>, ResultData<T>> {
        return SingleTransformer { single ->
            return@SingleTransformer single
                    .doOnSubscribe {
                    }
                    .map(ResultFilter())
                    .onErrorResumeNext {
                        Single.error(ApiCodeUtils.checkError(it))
                    }
                    .schedule()
        }
    }

    /**
     * @param file 本地文件路径
     */
    open fun uploadFile(file: File, progress:(progress:Int,cost:Long)->Unit = {_,_->}): Single<ResultData<UploadData>>{
        return uploadFileCommon(file, progress)
    }

    /**
     * 访问结果类业务
     * @param file 本地文件路径
     */
    fun uploadFileOnResult(file: File, success:(data:ResultData<UploadData>)->Unit = {}, progress:(progress:Int,cost:Long)->Unit = {_,_->}, failed:(Throwable)->Unit = { it.printStackTrace() }):Disposable{
        // This calls the imported top-level uploadFileOnResult, not this method itself. success
        // runs in doOnSuccess, subscribe's own success handler does nothing, and errors go to
        // failed.
        return uploadFileOnResult(file,progress).doOnSuccess{
            success.invoke(it)
        }.subscribe({}, { failed(it) })
    }

    /**
     * @param url  路径
     * @param path 存放文件路径
     */
    open fun requestDownloadFile(
        url: String,
        path: String
    ): Single<String> {
        // Uses the shared RetrofitMgr.commonRetrofit. The save runs on an IO thread and emits path
        // on success or an error when saveToFile returns false.
        return RetrofitMgr.commonRetrofit
            .create(JalveTecApi::class.java)
            .requestDownloadFile(getRealUrl(url))
            .observeOn(Schedulers.io())
            .flatMap {
                Single.create<String> { emitter ->
                    if (FileTools.saveToFile(it.byteStream(), path)) {
                        emitter.onSuccess(path)
                    } else {
                        emitter.onError(Throwable("下载文件失败"))
                    }
                }
            }.schedule()
    }

    /**
     * Set from javaClass.name at construction, so each subclass instance gets its own runtime
     * class name; subclasses may reassign it.
     */
    var TAG: String = javaClass.name
        protected set
}
