/*
 * Measures, lists and deletes the cached resources of drafts on local storage. Each request method
 * builds a Single that does its file or database work, wraps it with schedule, adds the
 * subscription to mCompositeDisposable and posts the result to one of three LiveData fields. The
 * two Long fields are shared accumulators that the recursive size walkers add into, so callers
 * zero them before and after each walk. Paths returned per draft by requestCreativeResourceData
 * are what requestDeleteDraftResource later takes as input.
 */
package com.jalvetec.video.creation.vm

import android.annotation.SuppressLint
import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson
import com.jalvetec.business.data.dao.DaoManager
import com.jalvetec.business.data.dao.DraftEntityDao
import com.jalvetec.business.data.dao.IllustrateDraftEntityDao
import com.jalvetec.framework.utils.FkConstants
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.file.isExistRegularFile
import com.jalvetec.laihuabase.base.BaseViewModel
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.model.getCachePath
import com.jalvetec.laihuabase.model.illustrate.IllustrateDraftModel
import com.jalvetec.laihuabase.utils.isFileExists
import com.jalvetec.laihuabase.utils.isLocalPath
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.video.creation.bean.DraftResourceBean

import io.reactivex.Single

import java.io.File

class DraftResourceViewModel : BaseViewModel() {

    /**
     * Filled only by getDirSize; it is zeroed when the size request starts and again in both its
     * success and error callbacks, so repeated requests never add onto an old total.
     */
    var totalSize = 0L
    /**
     * Separate accumulator for getTemplateDirSize, so a draft's template size is counted apart from the
     * total resource size.
     */
    var templateTotalSize = 0L

    companion object {
        private const val MODELLING_FILE_NAME = "modelling"
    }

    /**
     * Receives the formatted total from requestTotalResourceSize, a number followed by B, KB or
     * MB.
     */
    val mResourceTotalSizeObserver = MutableLiveData<String>()
    val mDraftResourceDataObserver = MutableLiveData<MutableList<DraftResourceBean>>()
    /**
     * Shared by both delete requests, so an observer cannot tell a full wipe from a single draft
     * delete by this value alone.
     */
    val mDeleteResourceObserver = MutableLiveData<Boolean>()
    /**
     * 请求当前项目资源总大小
     */
    @SuppressLint("CheckResult")
    fun requestTotalResourceSize(){
        setLoadingState()
        val textSingle = Single.create<String> {
            totalSize = 0
            val dir = File(StorageConstants.MAIN_RESOURCE_PATH)
            if (dir.exists() && dir.isDirectory) {
                //计算大小
                getDirSize(dir)
                // The ranges share their end values and the first match wins, so a total exactly
                // equal to KB shows in bytes. Division is integer, so a total of two and a half MB
                // shows as 2MB.
                val size = when {
                    totalSize in 0L..FkConstants.KB -> "${totalSize}B"
                    totalSize in FkConstants.KB..FkConstants.MB -> "${totalSize/FkConstants.KB}KB"
                    else -> "${totalSize/FkConstants.MB}MB"
                }
                it.onSuccess(size)
            }else {
                // A missing resource folder is reported as a zero size, not as an error.
                it.onSuccess("0B")
            }
        }

        mCompositeDisposable.add(schedule(textSingle)
            .subscribe({
                setDismissLoadingState()
                totalSize = 0
                mResourceTotalSizeObserver.value = it
            },{
                setDismissLoadingState()
                totalSize = 0
            }))
    }

    /**
     * 计算文件夹大小：递归所有子文件的大小
     */
    private fun getDirSize(dir: File){
        // Files add their length and directories recurse, so every nested file is counted once
        // into totalSize; the caller must zero totalSize before calling.
        val fileList= dir.listFiles()
        for (file in fileList){
            if (file.isFile) {
                totalSize += file.length()
            }else{
                getDirSize(file)
            }
        }
    }

    /**
     * 计算文件夹大小：递归所有子文件的大小
     */
    private fun getTemplateDirSize(dir: File){
        // Same walk as getDirSize but into templateTotalSize, so the global total stays untouched;
        // requestCreativeResourceData zeroes it before each call.
        val fileList= dir.listFiles()
        for (file in fileList){
            if (file.isFile) {
                templateTotalSize += file.length()
            }else{
                getTemplateDirSize(file)
            }
        }
    }
    /**
     * 删除全部缓存数据
     */
    fun requestDeleteTotalResourceSize(){
        setLoadingState()
        val textSingle = Single.create<Boolean> {
            //打开默认存储目录
            val dir = File(StorageConstants.MAIN_RESOURCE_PATH)
            // This walks every entry in the folder. Only a folder named
            // modelling is skipped; a file with that name is deleted.
            if (dir.exists() && dir.isDirectory) {
                val listFiles = dir.listFiles()
                listFiles.forEach { file ->
                    //保留modelling目录不删除
                    if (file.name != MODELLING_FILE_NAME || !file.isDirectory) {
                        FileTools.deleteDir(file)
                    }
                }
            }
            // Success is reported even when the resource folder does not exist and nothing was
            // deleted.
            it.onSuccess(true)
        }

        mCompositeDisposable.add(schedule(textSingle)
            .subscribe({
                setDismissLoadingState()
                mDeleteResourceObserver.value = it
            },{
                setDismissLoadingState()
            }))
    }
    /**
     * 请求制作草稿与编辑草稿资源数据
     */
    @SuppressLint("CheckResult")
    fun requestCreativeResourceData(){
        // Builds one list: creation drafts newest first, then illustrate drafts newest first.
        // Unlike the other requests, it never shows loading and dismisses it only on error.
        val textSingle = Single.create<MutableList<DraftResourceBean>> {
            val resourceData = mutableListOf<DraftResourceBean>()
            //制作草稿资源数据获数据
            DaoManager.instance.clearSession()
            val list = DaoManager.instance.session.draftEntityDao.queryBuilder().orderDesc(DraftEntityDao.Properties.Date).list()
            list.forEach {
                var itemTotalSize = 0L
                val resourcePathList = mutableListOf<String>()
                if (!it.templateJsonPath.isNullOrEmpty()) {
                    //读取当前项目缓存文件
                    val json = FileTools.getStringFromFile(it.templateJsonPath)
                    if (!json.isNullOrEmpty()) {
                        // Splitting the raw JSON on quotes yields every quoted token. Tokens that
                        // are existing files count, and a path quoted twice is summed and listed
                        // once.
                        val rs = json.split("\"")
                        if (rs.isNotEmpty()) {
                            for (itemPath in rs) {
                                //过滤不存在或者网络链接
                                if (!itemPath.isExistRegularFile() || resourcePathList.contains(itemPath)) continue
                                //有效文件的总计大小
                                itemTotalSize += File(itemPath).length()
                                //有效文件资源的地址集合
                                resourcePathList.add(itemPath)
                            }
                        }
                    }
                }
                // Type 0 marks a creation draft; illustrate drafts below use 3.
                resourceData.add(DraftResourceBean(it.templateId,0,it.title,it.date,itemTotalSize,resourcePathList))
            }
            //读取手绘资源草稿缓存资源数据
            val listIllustrate = DaoManager.instance.session.illustrateDraftEntityDao.queryBuilder().orderDesc(IllustrateDraftEntityDao.Properties.Date).list()
            listIllustrate.forEach {
                var itemTotalSize = 0L
                val resourcePathList = mutableListOf<String>()
                if (!it.draftJsonPath.isNullOrEmpty()) {
                    //读取当前项目缓存文件
                    val json = FileTools.getStringFromFile(it.draftJsonPath)
                    // Gson returns null for a null or empty string, and the safe calls below then
                    // skip assets and bodies, leaving the draft with size 0.
                    val draftModel: IllustrateDraftModel? = Gson().fromJson(json, IllustrateDraftModel::class.java)
                    val assetList = draftModel?.assets
                    assetList?.forEach { asset ->
                        if (asset.url.isLocalPath()) {
                            if (isFileExists(asset.url) && !resourcePathList.contains(asset.url)) {
                                //有效文件的总计大小
                                itemTotalSize += File(asset.url).length()
                                //有效文件资源的地址集合
                                resourcePathList.add(asset.url)
                            }
                        } else {
                            if (isFileExists(asset.url.getCachePath()) && !resourcePathList.contains(asset.url.getCachePath())) {
                                itemTotalSize += File(asset.url.getCachePath()).length()
                                resourcePathList.add(asset.url.getCachePath())
                            }
                        }
                    }
                    val bodyList = draftModel?.bodys
                    if (!bodyList.isNullOrEmpty()) {
                        //当前模板资源大小，当前仅添加首个模板
                        if (!bodyList.first().templateId.isNullOrEmpty()) {
                            // The template id is appended directly to the cache path, with no
                            // separator added here.
                            val templateFile= StorageConstants.ILLUSTRATE_TEMPLATE_CACHE_PATH+ bodyList.first().templateId
                            if (isFileExists(templateFile)) {
                                templateTotalSize = 0L //计算前重置
                                // The whole template folder is summed and the folder path itself
                                // is listed, so deleting this draft's resources removes the folder
                                // as a unit.
                                getTemplateDirSize(File(templateFile))
                                itemTotalSize +=  templateTotalSize
                                resourcePathList.add(templateFile)
                            }
                        }
                    }
                }
                //重置当前数字，避免循环累加
                templateTotalSize = 0L
                // Unlike creation drafts, these are keyed by the entity id, not a template id.
                resourceData.add(DraftResourceBean(it.id,3,it.title,it.date,itemTotalSize,resourcePathList))
            }
            it.onSuccess(resourceData)
        }

        mCompositeDisposable.add(schedule(textSingle)
            .subscribe({
                // The list is posted as built; this path does not call setDismissLoadingState.
                mDraftResourceDataObserver.value = it
            },{
                setDismissLoadingState(it.message)
            }))
    }

    /**
     * 删除当个草稿模板项目资源
     * @param resourceList List<String> 删除的资源地址合集
     */
    @SuppressLint("CheckResult")
    fun requestDeleteDraftResource(resourceList: List<String>){
        setLoadingState()
        val value = Single.create<Boolean> {
            // Each path is passed to FileTools.deleteDir whether it names a single file or a
            // template folder from the listing.
            resourceList.forEach { item->
                FileTools.deleteDir(File(item))
            }
            it.onSuccess(true)
        }
        mCompositeDisposable.add(schedule(value)
            .subscribe({
                setDismissLoadingState()
                mDeleteResourceObserver.value = it
            },{
                // On failure, loading is dismissed with the error message and no delete result is
                // posted.
                setDismissLoadingState(it.message)
            }))
    }

}
