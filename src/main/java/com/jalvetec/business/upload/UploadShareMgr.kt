/*
 * Keeps one app-wide queue of local files and uploads them one at a time on an IO thread,
 * reporting to callbacks on the main thread. Callers register the start, progress, mistake and
 * success lambdas, then add files with addUpload or addUploadList. Each file goes from waitUrls to
 * either alreadyUploadedUrls or mistakeUrls. When the queue drains, the outcome is reported
 * through the mistake or success callback. Failed files can be retried with tryUploadMistake,
 * which runs the same per-file chain over a copy of the failed list. Every per-file subscription
 * is held in compositeDisposable.
 */
package com.jalvetec.business.upload

import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.text.TextUtils
import com.jalvetec.business.data.UploadCloudData
import com.jalvetec.business.data.UploadWithUserData
import com.jalvetec.business.file.uploadFile
import com.jalvetec.business.file.uploadFileWithUser
import com.jalvetec.business.file.uploadFileWithUserInternal
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.file.isExistFile
import com.jalvetec.framework.utils.function.isValid
import com.jalvetec.framework.utils.security.MD5Tools
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.utils.isVideo
import com.jalvetec.xlog.JalvetecLogger
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.observers.ResourceObserver
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.roundToInt

class UploadShareMgr private constructor() {

    private val TAG = "UploadShareMgr"

    /**
     * Live queue that the upload chain consumes from the front, so files added while an upload
     * runs are picked up by the same run.
     */
    private val waitUrls:CopyOnWriteArrayList<UploadCloudData> by lazy {
        CopyOnWriteArrayList<UploadCloudData>()
    }

    /**
     * Counts successes within one run and is emptied when the run completes, so progress numbers
     * restart with each run.
     */
    private val alreadyUploadedUrls: CopyOnWriteArrayList<UploadCloudData> by lazy {
        CopyOnWriteArrayList<UploadCloudData>()
    }

    /**
     * Failed files stay here across runs until a retry succeeds for them or clearMistake empties
     * the list.
     */
    private val mistakeUrls: CopyOnWriteArrayList<UploadCloudData> by lazy {
        CopyOnWriteArrayList<UploadCloudData>()
    }
    private val compositeDisposable: CompositeDisposable by lazy {
        CompositeDisposable()
    }

    private var loadTask: Disposable? = null
    private var mistakeTask: Disposable? = null

    /**
     * The no-op defaults mean every callback can be invoked before any bind call.
     */
    private var progress : (progress: Int, total: Int) -> Unit = {progress: Int,total: Int -> }
    private var mistake  : (index:Int,total: Int) -> Unit = { index:Int,total: Int -> }
    private var success  : () -> Unit = {}
    private var start  : (size:Int) -> Unit= {}

    fun bindProgress(p: (progress: Int, total: Int) -> Unit) {
        progress = p
    }

    fun bindStart(s:(size:Int)->Unit){
        start = s
    }

    fun bindMistake(m: (index:Int,total: Int) -> Unit){
        mistake = m
    }

    fun binSuccess(s:()->Unit){
        success = s
    }

    fun addUploadList(list:List<UploadCloudData>){
        if(list.isValid()){
            list.forEach {
                addUploadInternal(it)
            }
            tryStart()
        }
    }

    private fun addUploadInternal(data:UploadCloudData){
        // Files missing on disk are dropped silently and never counted in the progress total.
        if (!isExistFile(data.url)){
            return
        }
        // Duplicates are checked only against waitUrls, so a file that is already in mistakeUrls
        // can be queued a second time.
        val toUrl = waitUrls.find { it.url!! == data.url }
        if (toUrl != null){
            return
        }
        waitUrls.add(data)
        // The total is the size of all three lists, for example 2 done, 3 waiting and 1 failed
        // reports progress 2 of 6.
        progress.invoke(alreadyUploadedUrls.size,waitUrls.size+alreadyUploadedUrls.size+mistakeUrls.size)
    }

    fun addUpload(uploadCloudData:UploadCloudData){
        addUploadInternal(uploadCloudData)
        tryStart()
    }

    private fun tryStart(){

        // Only one main run exists at a time; while it is alive, new files only join waitUrls and
        // the running chain reaches them.
        if(loadTask == null || loadTask?.isDisposed == true){

            start.invoke(waitUrls.size)

            loadTask = Observable.create<Int> {

                // The live waitUrls list is passed, not a copy, so removals in tryUpload shrink
                // the real queue. tryUpload reads index 0, so an empty queue throws inside create,
                // and the run ends through onError.
                tryUpload(it,waitUrls)

            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : ResourceObserver<Int>() {
                    override fun onComplete() {
                        loadTask?.takeIf {
                            !it.isDisposed
                        }?.let {
                            it.dispose()
                        }
                        loadTask = null
                        // The mistake callback receives 1 as its index here, whereas the retry
                        // path passes the mistake count.
                        alreadyUploadedUrls.clear()
                        compositeDisposable.clear()
                        if (mistakeUrls.size > 0){
                            mistake.invoke(1, mistakeUrls.size)
                        }else{
                            success.invoke()
                        }
                    }

                    override fun onNext(index: Int) {
                        progress.invoke(index,waitUrls.size+alreadyUploadedUrls.size+mistakeUrls.size)
                    }

                    override fun onError(e: Throwable) {
                        // Only the reference is reset; waitUrls keeps its files, and the next add
                        // starts a new run over them.
                        loadTask = null
                    }
                })


        }
    }

    /**
     * Uploads useUrls[0], then calls itself again from that file's callback, so files go strictly
     * one after another. The chain moves on only from onNext or onError; the empty onComplete
     * never advances it.
     */
    private fun tryUpload(emitter: ObservableEmitter<Int>,useUrls:CopyOnWriteArrayList<UploadCloudData>) {
        val cloud = useUrls[0]
        val uploadObservable = generateUploadObservable(cloud)
        val disposable = uploadObservable.subscribeWith(object : ResourceObserver<ResultData<UploadWithUserData>>() {
            override fun onComplete() {

            }

            override fun onNext(t: ResultData<UploadWithUserData>) {
                useUrls.remove(cloud)
                // A success also clears the file from mistakeUrls, which is how a retried file
                // leaves the failed list.
                mistakeUrls.remove(cloud)
                alreadyUploadedUrls.add(cloud)
                emitter.onNext(alreadyUploadedUrls.size)
                if (useUrls.iterator().hasNext()){
                    tryUpload(emitter,useUrls)
                }else{
                    emitter.onComplete()
                }
            }
            override fun onError(e: Throwable) {
                useUrls.remove(cloud)
                // The contains check keeps a file that fails again during a retry from being
                // listed twice.
                if (!mistakeUrls.contains(cloud)) mistakeUrls.add(cloud)
                if (useUrls.iterator().hasNext()){
                    tryUpload(emitter,useUrls)
                }else{
                    emitter.onComplete()
                }
            }
        })
        compositeDisposable.add(disposable)
    }

    /**
     * 上传错误的重试
     */
    fun tryUploadMistake(){
        if (!hasMistake()){
            return
        }

        if (mistakeTask == null || mistakeTask?.isDisposed == true){

            start.invoke(mistakeUrls.size)

            mistakeTask = Observable.create<Int> {

                // A copy is iterated so that removing entries from the working list does not empty
                // mistakeUrls itself; only successes remove entries from the real list.
                tryUpload(it,CopyOnWriteArrayList(mistakeUrls))

            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : ResourceObserver<Int>() {
                    override fun onComplete() {
                        mistakeTask?.takeIf {
                            !it.isDisposed
                        }?.let {
                            it.dispose()
                        }
                        mistakeTask = null
                        alreadyUploadedUrls.clear()
                        compositeDisposable.clear()
                        if (mistakeUrls.size > 0){
                            mistake.invoke(mistakeUrls.size, mistakeUrls.size)
                        }else{
                            success.invoke()
                        }
                    }

                    // Per-file progress is not reported during a retry; only start and the final
                    // mistake or success callbacks fire.
                    override fun onNext(index: Int) {

                    }

                    override fun onError(e: Throwable) {
                        mistakeTask = null
                    }
                })
        }
    }

    fun hasMistake() = mistakeUrls.size != 0

    fun clearMistake(){
        // Only the retry run is disposed; a running main upload keeps going and can still add
        // failures.
        mistakeTask?.takeIf {
            !it.isDisposed
        }?.let {
            it.dispose()
        }
        mistakeUrls.clear()
    }

    /**
     * Builds the form fields for one file and returns the upload stream. Videos get a thumbnail
     * and their size fields added first.
     */
    private fun generateUploadObservable(cloud: UploadCloudData): Observable<ResultData<UploadWithUserData>> {
        val map = HashMap<String, String>()
        val duration = cloud.duration
        if (duration != 0L) {
            // Milliseconds become whole seconds, for example 2500 becomes 2.5f, and roundToInt
            // gives "3". A duration of 0 leaves the field out.
            val secondTime = (duration / 1000f)
            val waitFormat = secondTime.roundToInt()
            val afterStr = waitFormat.toString()
            map["duration"] = afterStr
            JalvetecLogger.t(TAG)
            JalvetecLogger.d("duration $duration and after is $afterStr")
        }
        map["title"] = cloud.name ?: ""
        if (cloud.musicType != null) {
            map["musicType"] = cloud.musicType.toString()
        }
        if (cloud.author != null) {
            map["author"] = cloud.author ?: ""
        }
        val url = cloud.url!!
        return if (url.isVideo()) {
            Observable.create { emitter ->
                var thumbnailUrl = ""
                val videoThumbnail = ThumbnailUtils.createVideoThumbnail(url, MediaStore.Video.Thumbnails.MINI_KIND)
                // The thumbnail name is the MD5 of the video path, so the same video always
                // overwrites the same cached png.
                val thumbPath = TextUtils.concat(StorageConstants.IMAGE_CACHE_PATH, "/", MD5Tools.convert32(url), ".png").toString()
                FileTools.saveToFile(videoThumbnail, thumbPath)
                val thumbFile = File(thumbPath)
                if (thumbFile.exists()) {
                    uploadFile(thumbFile,{
                        thumbnailUrl = it.data.filename
                    }, failed = {})
                }
                // thumbnailUrl is read right after uploadFile returns, so it holds the uploaded
                // name only if that callback has already run; otherwise an empty string is sent.
                map["thumbnailUrl"] = thumbnailUrl
                map["videoType"] = "1"
                map["width"] = cloud.width.toString()
                map["height"] = cloud.height.toString()
                uploadFileWithUserInternal(File(url), map,{
                    emitter.onNext(it)
                },{
                    emitter.onError(it)
                })
                // Completion is signalled right after the upload call returns, so the result is
                // forwarded only if its callback has run by then.
                emitter.onComplete()
            }
        } else {
            uploadFileWithUser(File(url), map)
        }
    }

    /**
     * The per-file subscriptions and loadTask are disposed; mistakeTask is left as it is.
     */
    fun stopUpload(){
        // waitUrls is not emptied, so remaining files are resumed by the next addUpload or
        // addUploadList call.
        compositeDisposable.clear()
        loadTask?.dispose()
        loadTask = null
    }

    companion object {

        /**
         * Synchronized lazy creation plus the private constructor give every caller the same queue
         * and callbacks.
         */
        val instance: UploadShareMgr by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            UploadShareMgr()
        }
    }
}
