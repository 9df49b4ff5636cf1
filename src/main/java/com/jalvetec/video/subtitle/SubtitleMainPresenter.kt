/*
 * Turns the recorded sound of the current scene set into subtitles. The audio is cut to length
 * when needed, split into 1 MiB slice files and sent to a slice-upload service in three steps:
 * prepare, upload each slice, then poll for the result. The returned lines become a Subtitle set
 * on the template model. handleUploadFile starts the flow, directly or through cuteAudio, and
 * uploadFile wraps every blocking network call in one Single whose outcome sets state and calls
 * the view. The volatile isCancel flag is shared by the cut coroutine, the slice loop and the
 * polling loop, and cancelUplpad sets it and disposes the subscription kept in disposable.
 */
package com.jalvetec.video.subtitle

import android.graphics.Matrix

import com.jalvetec.business.creative.wav.WavProvider
import com.jalvetec.business.data.SubtitleModel
import com.jalvetec.business.data.dao.VIPMgr
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.security.MD5Tools
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.Outward
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.model.isSuccess
import com.jalvetec.laihuabase.model.Sound
import com.jalvetec.laihuabase.model.Subtitle
import com.jalvetec.laihuabase.model.SubtitleItemData
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.utils.SubtitleStyleMgr
import com.jalvetec.laihuabase.utils.WavCutUtils
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.Single
import io.reactivex.disposables.Disposable

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class SubtitleMainPresenter(val view:SubtitleMainView):BasePresenter() {

    /**
     * state moves from STATE_INIT to STATE_SUBMITING when an upload starts, then to
     * STATE_SUBMIT_SUCCESS or STATE_SUBMIT_ERROR from the subscribe handlers, and back to
     * STATE_INIT on cancel.
     */
    companion object{
        const val STATE_INIT = 0
        const val STATE_SUBMITING = 1
        const val STATE_SUBMIT_SUCCESS = 2
        const val STATE_SUBMIT_ERROR = 3
    }

    /**
     * Subscription of the running upload Single, kept so cancelUplpad can dispose it.
     */
    private var disposable: Disposable? = null
    /**
     * Written on the caller's thread by handleUploadFile and cancelUplpad, and read on the IO
     * coroutine and inside the Single, so it is volatile to make a cancel visible across threads.
     */
    @Volatile
    private var isCancel = false
    var state = STATE_INIT

    /**
     * Picks the audio to send. Example: a VIP with 12 s of audio and a 10 s scene set gets a 0–10
     * s cut, and with 8 s of audio the original file is sent unchanged; a non-VIP always gets a
     * 0–5 s cut whatever the lengths.
     */
    fun handleUploadFile(){
        state = STATE_SUBMITING
        isCancel = false
        val isVip = VIPMgr.instance.isVideoVip(AccountUtils.getUserId())
        val duration = SceneEntitySetMgr.getTotalTime().toInt()
        // The !! throws a NullPointerException when the scene set has no recorded sound.
        val recordSound = SceneEntitySetMgr.getRecordSound()!!
        val audioFilePath = CacheMgr.getAudioFilePath(recordSound.url)
        val dstAudio = CacheMgr.getAudioTempFilePath(recordSound.url,"wav")
        val startSec = 0
        if(isVip){
            val timeLen = WavCutUtils.getTimeLen(File(audioFilePath))
            JalvetecLogger.d("音频长度 $timeLen ===> 场景长度 ${duration}")
            if(timeLen > duration){
                cuteAudio(audioFilePath,dstAudio,startSec,duration)
            }else{
                uploadFile(audioFilePath)
            }
        }else{
            cuteAudio(audioFilePath,dstAudio,startSec,5)
        }
    }

    /**
     * The WAV cut runs on an IO coroutine, and the upload starts from that thread once the cut has
     * returned, unless it was cancelled meanwhile.
     */
    private fun cuteAudio(srcFp:String,dstFp:String,startSec:Int,endSec:Int){
        GlobalScope.launch(Dispatchers.IO){
            WavProvider().cut(srcFp,dstFp,startSec,endSec)
            if (!isCancel) uploadFile(dstFp)
        }
    }

    /**
     * Each step fails the Single with a Throwable that carries the HTTP code or the API code and
     * msg, and the first failing step ends the flow.
     */
    private fun uploadFile(tagerFilePath:String){
        val single = Single.create<ResultData<List<SubtitleModel>>> { emit ->
            if(tagerFilePath.isEmpty()) {
                emit.onError(Throwable("裁剪音频失败"))
                return@create
            }
            val sourceFile = tagerFilePath
            println("file sourceFile = $sourceFile")
            // Slices are 1024 * 1024 bytes, so a 2.5 MiB file gives three slice files of 1 MiB, 1
            // MiB and 0.5 MiB.
            val fileList = fileList( 1024 * 1024 ,sourceFile)// 分片文件list
            fileList.forEach {
                println("file path = $it")
            }
            val file = File(sourceFile)
            val fileSize = file.length()// 文件大小
            val fileName = file.name // 文件名称
            val prepareApi =
                RetrofitMgr.getCommonRetrofit().create(JalveTecApi.SliceFileApi::class.java)
            // Tells the service the total size, name and slice count up front; the data it returns
            // is the task id used by every later call.
            val prepareCall = prepareApi.prepare(fileSize, fileName, fileList.size)
            val prepareResponse = prepareCall.execute()
            // A body that fails to parse counts as null here, and is reported as an API failure
            // only after the HTTP status has been checked.
            val prepareRet: ResultData<String>? = try {
                prepareResponse.body()
            }catch (e:Exception){
                e.printStackTrace()
                null
            }
            if (!prepareResponse.isSuccessful){
                emit.onError(Throwable("网络请求失败 code = ${prepareResponse.code()}"))
                return@create
            }
            if(prepareRet == null) {
                emit.onError(Throwable("API请求失败"))
                return@create
            }
            if(!prepareRet.isSuccess()){
                emit.onError(Throwable("API请求失败 code = ${prepareRet?.code} msg = ${prepareRet?.msg}"))
                return@create
            }
            val taskId = prepareRet.data
            val fileStr = "code 开始上传文件 taskid = $taskId  文件大小size = ${fileSize} 分片数量 size = ${fileList.size}"
            println(fileStr)

            //分片开始上传
            for ((partNumber, file) in fileList.withIndex()) {
                // A cancel stops before the next slice is sent; slices already sent stay with the
                // service.
                if (isCancel) { return@create}
                val pn = MediaType.parse("text/plain")
                val partNumberBody = RequestBody.create(pn, partNumber.toString())
                val taskIdBody = RequestBody.create(pn, taskId.toString())
                val partCountBody = RequestBody.create(pn, fileList.size.toString())
                val type = MediaType.parse("multipart/form-data")
                val partFile = File(file)
                val requestBody = RequestBody.create(type, partFile)
                // Each slice travels as the form field content under its own file name, next to
                // text fields for part number, task id and part count.
                val part = MultipartBody.Part.createFormData("content", partFile.name, requestBody)


                val uploadApi =
                    RetrofitMgr.getCommonRetrofit().create(JalveTecApi.SliceFileApi::class.java)
                val uploadCall = uploadApi.sliceUpload(partNumberBody, taskIdBody, partCountBody, part)
                val uploadResponse = uploadCall.execute()
                val uploadRet = uploadResponse.body()
                val uploadStr = "code 上传 code = ${uploadRet?.code} index = $partNumber"
                println(uploadStr)
                if (!uploadResponse.isSuccessful){
                    emit.onError(Throwable("网络请求失败 code = ${uploadResponse.code()}"))
                    return@create
                }
                if(uploadRet == null || !uploadRet.isSuccess()){
                    emit.onError(Throwable("API请求失败 code = ${uploadRet?.code} msg = ${uploadRet?.msg}"))
                    return@create
                }
            }

            //根据taskId进行轮询 等待最后结果
            while (!isCancel) {
                val getResultApi =
                    RetrofitMgr.getCommonRetrofit().create(JalveTecApi.SliceFileApi::class.java)
                val getResultCall = getResultApi.getResult(taskId!!)
                val getResultResponse = getResultCall.execute()
                val getResultRet = getResultResponse.body()
                if (getResultRet != null && getResultRet.isSuccess() && !isCancel) {
                    emit.onSuccess(getResultRet)
                    return@create
                }

                if(getResultRet != null && getResultRet.code != 20000 && !isCancel){
                    emit.onError(Throwable("API请求失败 code = ${getResultRet.code} msg = ${getResultRet.msg}"))
                    return@create
                }

                println("code 上传 发起轮询失败 code = ${getResultRet?.code} msg = ${getResultRet?.msg}")
                Thread.sleep(3000)

            }
        }
        // On success each returned line becomes a SubtitleItemData whose bg and ed times are
        // turned into seconds by toSecondByString, and the list is wrapped in a new Subtitle with
        // the current style ids.
        disposable = schedule(single).subscribe({
            //上传成功 生成字幕并设置到模板
            val subtitleList = ArrayList<SubtitleItemData>()
            val list =  it.data
            list.forEach { info->
                val title = info.onebest
                val startTime = info.toSecondByString(info.bg)
                val endTime = info.toSecondByString(info.ed)
                val subtitleItemData = SubtitleItemData(startTime,endTime,title)
                subtitleList.add(subtitleItemData)
            }
            // The outward and identity matrix are defaults; prepareSubtitle then replaces the
            // matrix with a translation to the outward's y.
            val outward = Outward(0f, 0f, 0f, 0f, 0f, 1f, false)
            val matrix = Matrix()
            val styleId  = SubtitleStyleMgr.instance.cussStyleId
            val currStyleId = SubtitleStyleMgr.instance.currStyle
            val subtitle = Subtitle(outward,styleId,currStyleId,subtitleList,matrix)
            // The subtitle is set on the template before state and view are updated, so the view
            // is called with the template already holding it.
            SceneEntitySetMgr.getMTemplateModel().subtitle = subtitle
            SceneEntitySetMgr.getMTemplateModel().prepareSubtitle(subtitle)
            state = STATE_SUBMIT_SUCCESS
            view.uploadSussecc(it)
        },{
            // The view gets the Throwable's toString, which includes its message, such as the
            // network or API code text built above.
            state = STATE_SUBMIT_ERROR
            println("code 上传失败 $it")
            view.uploadError(it.toString())
        })
    }

    fun cancelUplpad(){
        // isCancel is always set, and a live subscription is disposed. State always goes back to
        // STATE_INIT.
        isCancel = true
        if(disposable!=null&&disposable?.isDisposed==false){
            disposable?.dispose()
        }
        disposable = null
        state = STATE_INIT
    }

    interface SubtitleMainView{
        fun uploadSussecc(data: ResultData<List<SubtitleModel>>)
        fun uploadError(msg:String)
    }


    /**
     * 分割文件count="大小" sourceFile = "需要分割的文件路径"
     */
    fun fileList(count: Int, sourceFile: String): List<String> {
        // Reads the source in blocks of count bytes and writes each block to its own file beside
        // the source, and the last file holds only the len bytes actually read. An empty source
        // gives an empty list. Files with the same names are overwritten, because FileOutputStream
        // truncates whatever createNewFile left.
        val fileList = mutableListOf<String>()
        val file = File(sourceFile)
        val `is` = FileInputStream(file)
        try {
        val buffer = ByteArray(count)
        var index = 1
        var len = `is`.read(buffer)
        while (len != -1) {
            // 获取分片文件名
            val sliceFileName = getSliceFile(index, file)
            val cFile = File(sliceFileName)
            cFile.createNewFile()

            // use closes each slice stream even if the write throws, while the outer finally
            // closes the source stream.
            FileOutputStream(cFile).use { os ->
            os.write(buffer, 0, len)
            }

            fileList.add(sliceFileName)

            len = `is`.read(buffer)
            index ++
        }
        } finally {
            `is`.close()
        }
        return fileList
    }

    /**
     * 获取分片文件名
     */
    private fun getSliceFile(index: Int, source: File): String {
        // Builds the parent path, then MD5Tools.convert16 of the full path, the index, a dot and
        // the extension. Example: /cache/a.wav at index 2 gives /cache/ followed by the convert16
        // value of /cache/a.wav and 2.wav. The same source path always yields the same names.
        val parentPath = source.parent
        val filePath = source.absolutePath
        // 文件后缀
        val substring = filePath.trim().split("\\.".toRegex())

        // The extension is the text after the last dot in the whole path; for a path with no dot
        // the whole path is used.
        val fileType = substring[substring.size - 1]
        val md5Name = MD5Tools.convert16(filePath)

        return "$parentPath${File.separator}$md5Name$index.$fileType"
    }
}

/**
 * Readies the subtitle to be drawn with this template: its matrix places the lines at the
 * outward's y, as SubtitleRender does for a subtitle read without one.
 */
private fun TemplateModel.prepareSubtitle(subtitle: Subtitle) {
    // Any matrix set before is replaced, and the receiver template itself is not read.
    subtitle.matrix = Matrix().apply { postTranslate(0f, subtitle.outward.y) }
}
