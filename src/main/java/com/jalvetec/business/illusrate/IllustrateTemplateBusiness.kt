/*
 * Wraps the illustration-template endpoints as RxJava Singles, and fetches a template package into
 * a local cache and turns it into an IllustrateTemplateModel. The category and list calls go
 * through jalveTecApiTransformer and schedule(). The detail call adds a 20-second timeout but
 * applies no scheduler. The download method builds all of its cache paths from bean.id and
 * bean.data and rejects any path that resolves outside the cache directory. It then reuses an
 * unzipped copy when the updateTime saved in info.json matches the incoming bean; otherwise it
 * downloads, unzips, writes info.json and reads package/template.json.
 */
package com.jalvetec.business.illusrate

import com.google.gson.Gson
import com.jalvetec.business.data.HomeTemplateCategory
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.illustrate.IllustrateTemplateDataBean
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.ibusiness.BaseBusiness
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.creative.MaterialResCacheMgr
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.illustrate.utils.ZipUtils
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.model.illustrate.IllustrateTemplateModel
import com.jalvetec.laihuabase.utils.isFileExists
import com.jalvetec.laihuabase.utils.schedule
import io.reactivex.Single
import java.io.File
import java.util.concurrent.TimeUnit

class IllustrateTemplateBusiness : BaseBusiness() ,IIllustrateTemplateBusiness{

    /**
     * Created once per instance from the shared commonRetrofit, so every call on this object uses
     * the same service proxy.
     */
    private val api: JalveTecApi.IllustrateApi = RetrofitMgr.commonRetrofit.create(JalveTecApi.IllustrateApi::class.java)

    override fun loadIllustrateTemplateCategory(styleId: Int): Single<ResultData<List<HomeTemplateCategory>>> =
        api.loadIllustrateTemplateCategory(styleId).compose(jalveTecApiTransformer()).schedule()

    override fun loadIllustrateTemplateList(hashMap: HashMap<String, Any>): Single<ResultData<ArrayList<TemplateData>>> =
        api.loadIllustrateTemplateList(hashMap).compose(jalveTecApiTransformer()).schedule()

    override fun loadIllustrateTemplateDetail(id: String): Single<ResultData<IllustrateTemplateDataBean>> {
        // The timeout sits before the transformer, so it bounds only the raw request. With no
        // schedule() here, the call runs on the subscriber's thread unless the caller adds one.
        return api.loadIllustrateTemplateDetail(id)
            .timeout(20, TimeUnit.SECONDS)
            .compose(jalveTecApiTransformer())
    }

    /**
     * 下载模板数据zip包并解压
     * 1、先check本地是否存在uuid的模板文件夹，有就不下载了
     * 2、下载模板数据返回模板json所在文件夹路径,cache_templatePath
     */
    override fun loadIllustrateTemplateDownloadAndUnzip(bean: IllustrateTemplateDataBean): Single<ResultData<IllustrateTemplateModel>> {
        // The whole body, including the blocking download and unzip, runs synchronously on the
        // subscribing thread, because this method applies no scheduler.
        return Single.create { e ->
            val list = bean.data.split("/")
            // /uuid/templateId.zip
            val zipName = if (list.last().endsWith(ZIP_FILE)) list.last().split(".").first() else ""
            // An empty zipName means bean.data does not name a zip, so nothing is downloaded.
            if(zipName.isEmpty()) {
                e.onError(Throwable("模版数据异常"))
                return@create
            }
            // This is the unzip target and the cache key, one folder per template id. Its
            // info.json records the bean that produced it.
            val templatePath = StorageConstants.ILLUSTRATE_TEMPLATE_CACHE_PATH + bean.id
            val illustrateTemplateInfo = StorageConstants.ILLUSTRATE_TEMPLATE_CACHE_PATH + bean.id + ILLUSTRATE_TEMPLATE_INFO
            // bean.data is appended as-is, so "/uuid/123.zip" is saved at cache path +
            // "/uuid/123.zip", separate from the id folder.
            val zipSavePath = StorageConstants.ILLUSTRATE_TEMPLATE_CACHE_PATH + bean.data
            // This path expects the zip to unpack a folder named after the zip: id "7" with zip
            // "123" gives cache + "7/123/package/template.json".
            val jsonPath = StorageConstants.ILLUSTRATE_TEMPLATE_CACHE_PATH + bean.id + "/$zipName" +ILLUSTRATE_TEMPLATE_JSON
            val resBasePath = StorageConstants.ILLUSTRATE_TEMPLATE_CACHE_PATH + bean.id + "/$zipName" +ILLUSTRATE_TEMPLATE_RES
            // Comparing canonical paths rejects an id or data value with ".." segments that would
            // climb out of the cache directory before anything is written or deleted.
            if (!isInsideCacheDir(templatePath) || !isInsideCacheDir(zipSavePath) || !isInsideCacheDir(jsonPath)) {
                e.onError(Throwable("模版数据异常"))
                return@create
            }

            // A cache hit needs four things: the folder, a non-empty info.json, an equal
            // updateTime, and template.json. Any other case falls through to a fresh download.
            if (isFileExists(templatePath)) {
                if (isFileExists(illustrateTemplateInfo)) {
                    val illustrateTemplateInfoJson = FileTools.getStringFromFile(illustrateTemplateInfo)
                    if (!illustrateTemplateInfoJson.isNullOrEmpty()) {
                        val cacheDataBean = Gson().fromJson(
                            illustrateTemplateInfoJson,
                            IllustrateTemplateDataBean::class.java
                        )
                        // 比较下 info.json文件里的更新时间与传入的bean的更新时间
                        val isNew = cacheDataBean.updateTime == bean.updateTime
                        // When updateTime differs, the old folder is left in place and the new zip
                        // is unzipped into the same templatePath.
                        if(isNew) {
                            if(isFileExists(jsonPath)) {
                                val jsonStr = FileTools.getStringFromFile(jsonPath)
                                val illustrateModel = Gson().fromJson(jsonStr,IllustrateTemplateModel::class.java)
                                illustrateModel.templateId = bean.id
                                illustrateModel.baseResUrl = resBasePath
                                // On a cache hit, the model is returned without touching the
                                // network. templateId and baseResUrl are filled in here because
                                // they do not come from template.json.
                                e.onSuccess(ResultData(200,"",illustrateModel,0))
                                return@create
                            } else {
                                // 文件夹存在 json文件不存在 删除文件夹 再重新下载
                                FileTools.delete(templatePath)
                            }
                        }
                    }
                }
            }

            // 如果不存在走下载
            val success = MaterialResCacheMgr.downloadFile(bean.data, zipSavePath)
            // downloadFile reports success as a Boolean, and a false result is turned into an
            // error rather than thrown.
            if(success) {
                // A null or empty file list from unzipFile counts as an unzip failure.
                val files = ZipUtils.unzipFile(zipSavePath,templatePath)
                if(!files.isNullOrEmpty()) {
                    // 解压成功把json保存到info
                    val json = Gson().toJson(bean,IllustrateTemplateDataBean::class.java)
                    // info.json is written only after a successful unzip, so a later call only
                    // finds an updateTime to compare against for a complete extraction. The zip is
                    // deleted afterwards because only the unpacked folder is reused.
                    FileTools.saveToFile(json,illustrateTemplateInfo)
                    FileTools.delete(zipSavePath)
                    if(isFileExists(jsonPath)) {
                        val jsonStr = FileTools.getStringFromFile(jsonPath)
                        val illustrateModel = Gson().fromJson(jsonStr,IllustrateTemplateModel::class.java)
                        illustrateModel.templateId = bean.id
                        illustrateModel.baseResUrl = resBasePath
                        e.onSuccess(ResultData(200,"",illustrateModel,0))
                    } else {
                        // The folder is removed so the cache never keeps a package that lacks
                        // template.json.
                        FileTools.delete(templatePath)
                        e.onError(Throwable("模板JSON文件丢失"))
                    }

                } else {
                    e.onError(Throwable("模板文件解压失败"))
                }
            } else {
                e.onError(Throwable("模板文件下载失败"))
            }
        }
    }

    /**
     * canonicalFile resolves ".." and symlinks before comparing. Adding the separator stops a
     * sibling such as "cache2" from passing as inside "cache". For example, base "/x/cache" with
     * target "/x/cache/../y" becomes "/x/y" and fails. The base directory itself also returns
     * false.
     */
    private fun isInsideCacheDir(path: String): Boolean {
        val base = File(StorageConstants.ILLUSTRATE_TEMPLATE_CACHE_PATH).canonicalFile.path
        val target = File(path).canonicalFile.path
        val prefix = if (base.endsWith(File.separator)) base else base + File.separator
        return target.startsWith(prefix)
    }

    /**
     * The path pieces start with "/" because they are appended directly after the id or zip name.
     */
    companion object {
        private const val ZIP_FILE = ".zip"
        private const val ILLUSTRATE_TEMPLATE_JSON = "/package/template.json"
        private const val ILLUSTRATE_TEMPLATE_INFO = "/info.json"
        private const val ILLUSTRATE_TEMPLATE_RES = "/package/"
    }
}
