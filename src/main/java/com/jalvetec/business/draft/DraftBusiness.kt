/*
 * Manages drafts kept in the local database and on the server: it uploads, opens, deletes,
 * renames, copies and lists them, each as an RxJava Single. A local draft is a DraftEntity row
 * whose template JSON is stored in a separate file, while remote drafts come from the draft API.
 * An upload runs as a chain that resubscribes to itself and sends one referenced local file per
 * pass. It keeps its progress in instance fields that doFinally resets, and a second call made
 * while it runs is rejected. Opening a draft parses its JSON with Gson into a TemplateModel and
 * installs it in SceneEntitySetMgr. Listing merges one server page with local rows by time.
 */
package com.jalvetec.business.draft

import androidx.collection.ArraySet
import com.google.gson.GsonBuilder
import com.jalvetec.business.creation.team.TeamCoopMgr
import com.jalvetec.business.data.DraftEntity
import com.jalvetec.business.data.DraftUploadData
import com.jalvetec.business.data.UploadData
import com.jalvetec.business.data.dao.DaoManager
import com.jalvetec.business.data.dao.DraftEntityDao
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.ibusiness.BaseBusiness
import com.jalvetec.business.ibusiness.IDraftBusiness
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.file.isExistFile
import com.jalvetec.framework.utils.file.isExistRegularFile
import com.jalvetec.framework.utils.function.isValid
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.adapterTemplateFromiOS
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.SpriteConverter
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.model.isSuccess
import com.jalvetec.laihuabase.utils.SubtitleStyleMgr
import com.jalvetec.laihuabase.utils.TemplateTools
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.xlog.JalvetecLogger
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

class DraftBusiness : BaseBusiness(), IDraftBusiness {

    private val api = RetrofitMgr.commonRetrofit.create(JalveTecApi.DraftApi::class.java)

    /**
     * Local file paths found in the draft that still have to be uploaded. The set is rebuilt on
     * every resubscription, and its index order decides the upload order.
     */
    private var mNeedUploadSourceSet = ArraySet<String>()

    /**
     * Maps each uploaded local path to the file name the server returned. It is filled one entry
     * per pass and is used to rewrite the template JSON once every file is done.
     */
    private var mUploadData = HashMap<String, String>()

    /**
     * Template JSON and entity are loaded on the first pass only and reused by later passes of the
     * same upload chain.
     */
    private var mTemplateJson: String? = null

    private var mDraftEntity: DraftEntity? = null

    /**
     * Index into mNeedUploadSourceSet of the file being uploaded. It starts at -1, so the first
     * pass increments it to 0.
     */
    private var mIndex = -1

    private var isRunning = false

    /**
     * Each subscription to the create block uploads exactly one file. The map step then throws
     * UploadNotFinishException until every file has a result, and retryWhen resubscribes at once
     * on that exception. The next pass therefore increments mIndex and sends the next file. After
     * the last file, every local path in the JSON is replaced by its uploaded name, and the entity
     * is posted through the upload API.
     */
    override fun loadUploadDraft(id: String, isHiddenCloud: Boolean, progress: (Int, Int) -> Unit): Single<DraftUploadData> {
        // The guard only rejects calls made while an earlier upload chain is running; isRunning is
        // set when the chain is built and is cleared in doFinally.
        if (isRunning) return Single.error(Throwable("正在上传草稿，请稍后"))
        isRunning = true
        return Single.create<ResultData<UploadData>> {
            isRunning = true
            if (mDraftEntity == null) {
                // The entity is only looked up when it is not already cached. A missing row makes
                // the !! below fail, which ends the chain with an error.
                mDraftEntity = DaoManager.instance.session.draftEntityDao.queryBuilder()
                        .where(DraftEntityDao.Properties.TemplateId.eq(id)).unique()
            }
            if (mTemplateJson == null) {
                mTemplateJson = FileTools.getStringFromFile(mDraftEntity!!.templateJsonPath)
            }
            if(mTemplateJson.isNullOrEmpty()) throw NullPointerException("草稿Json为空")
            //过滤出需要上传的资源
            mNeedUploadSourceSet = fitterNeedUploadDraftSource(mTemplateJson!!, mDraftEntity!!)
            // With nothing to upload, the template JSON is wrapped in the success result, so map
            // stores it unchanged as the draft data.
            if (mNeedUploadSourceSet.isEmpty()) {
                it.onSuccess(ResultData(200, "成功", UploadData(mTemplateJson!!, "")))
            } else {
                // MAX is split evenly between files. With 4 files each file gets 25. When mIndex
                // is 2 and the current file reports 50, the progress is 25*2 + 50*25/100 = 62.
                // Because of integer division, 3 files give 33 each, so the total tops out at 99.
                val progressOffset = MAX / mNeedUploadSourceSet.size
                mIndex += 1
                JalvetecLogger.d(TAG, "上传文件 -> ${mNeedUploadSourceSet.valueAt(mIndex)}")
                uploadFileOnResult(File(mNeedUploadSourceSet.valueAt(mIndex)), { resultData ->
                    it.onSuccess(resultData)
                }, { current, _ ->
                    // 每个文件占总进度的一段
                    progress(progressOffset * mIndex + current * progressOffset / MAX, MAX)
                }, { e -> it.onError(e) })
            }
        }.map {
            if (mNeedUploadSourceSet.isEmpty()) {
                mDraftEntity!!.data = it.data.filename
            } else {
                if (it.isSuccess()) {
                    // If a returned name still contains the local storage root, the result is
                    // treated as a failed upload. AssertionError is not the retry signal, so
                    // retryWhen rethrows it and the whole chain fails.
                    if(it.data.filename.contains(StorageConstants.MAIN_PATH)) {
                        JalvetecLogger.t(TAG)
                        JalvetecLogger.e("上传草稿出现本地路径！${it.data.filename}")
                        throw AssertionError("本地文件上传失败")
                    }
                    mUploadData[mNeedUploadSourceSet.valueAt(mIndex)] = it.data.filename
                    // Only the last pass gets past this check. Every earlier pass throws the retry
                    // signal after recording its own file.
                    if (mUploadData.size < mNeedUploadSourceSet.size) {
                        JalvetecLogger.d(TAG,"上传未完成 mIndex = $mIndex")
                        throw UploadNotFinishException("上传未完成")
                    }
                    // The rewrite is plain string replacement of each local path wherever it
                    // appears in the JSON.
                    var replaceJson = mTemplateJson!!
                    mUploadData.forEach { item ->
                        replaceJson = replaceJson.replace(item.key, item.value)
                    }
                    //替换缩略图
                    mDraftEntity?.thumbnailUrl?.let {
                        // The new thumbnail is looked up by its old local path. If that path was
                        // not uploaded, the existing thumbnail address is kept.
                        mDraftEntity?.thumbnailUrl = mUploadData[it] ?: it
                    }
                    mDraftEntity!!.data = replaceJson
                    // A direction below 1 is treated as unset. It is taken from the template's
                    // "optimized" field: "Horizontal" gives 1 and any other value gives 2. A
                    // missing field makes getString throw.
                    if (mDraftEntity!!.direction < 1) {
                        mDraftEntity!!.direction = if (JSONObject(mTemplateJson).getString("optimized") == "Horizontal") 1 else 2
                    }
                } else {
                    throw Exception("本地文件上传失败")
                }
            }
            mDraftEntity!!
        }.retryWhen { t: Flowable<Throwable> ->
            t.flatMap {
                // A zero-delay timer makes retryWhen resubscribe upstream straight away. Any other
                // error is rethrown and ends the chain.
                if (it is UploadNotFinishException) {
                    return@flatMap Flowable.timer(0, TimeUnit.MILLISECONDS)
                }
                JalvetecLogger.d(TAG,it.message)
                throw it
            }
        }.observeOn(Schedulers.io())
                .flatMap {
                    // An empty string is sent instead of a null or empty thumbnail. The hidden
                    // flag is sent as 1 or 0.
                    val map = HashMap<String, Any?>()
                    map["title"] = it.title
                    map["data"] = it.data
                    map["thumbnailUrl"] = if(it.thumbnailUrl.isNullOrEmpty()) "" else it.thumbnailUrl
                    map["time"] = it.time
                    map["style"] = it.styleId
                    map["hidden"] = if (isHiddenCloud) 1 else 0
                    map["direction"] = it.direction
                    api.loadUploadDraft(map)
                }.doFinally {
                    isRunning = false
                    mDraftEntity = null
                    mTemplateJson = null
                    mNeedUploadSourceSet.clear()
                    mUploadData.clear()
                    mIndex = -1
                }.schedule()
    }

    /**
     * The JSON is split on double quotes, so every quoted string becomes a token. Each token that
     * names an existing regular file is treated as an asset to upload. The thumbnail is added
     * first when its path exists locally. Because this is an ArraySet, a path that appears several
     * times is uploaded only once.
     */
    private fun fitterNeedUploadDraftSource(json: String, draftEntity: DraftEntity): ArraySet<String> {
        return ArraySet<String>().also {
            if (isExistFile(draftEntity.thumbnailUrl)) {
                it.add(draftEntity.thumbnailUrl!!)
            }
            json.split("\"")
                    .let { assets ->
                        if (assets.isValid()) {
                            assets.forEach { path ->
                                val filePath = path.takeIf { p ->
                                    p.isExistRegularFile()
                                }
                                JalvetecLogger.d( "需要上传的资源$filePath")
                                filePath?.let { s -> it.add(s) }
                            }
                        }
                    }
        }
    }

    /**
     * A local open reads the row and its JSON file. A remote open fetches the draft detail from
     * the API. In both cases the parsed model is prepared, installed in SceneEntitySetMgr,
     * adjusted by prepareBeforeCreative and tagged with the source.
     */
    override fun loadOpenDraft(id: String, isLocal: Boolean, source: String): Single<TemplateModel> {
        if (isLocal) {
            return Single.create<TemplateModel> {
                // Clearing the session first makes the query read the row from the database
                // instead of from a cached entity.
                DaoManager.instance.clearSession()
                val entity = DaoManager.instance.session.draftEntityDao.queryBuilder()
                    .where(DraftEntityDao.Properties.TemplateId.eq(id)).unique()
                val dataJson = FileTools.getStringFromFile(entity.templateJsonPath)
                val templateModel = parseJsonTemplateModel(dataJson)
                if (templateModel != null) {
                    templateModel.prepareTemplate()
                    SceneEntitySetMgr.setTemplateData(
                        templateModel, entity.styleId, entity.isFromTemplate, entity.templateId,
                        entity.collectTime, entity.from
                    )
                    prepareBeforeCreative()
                    setSensorNeedInfo(source)
                    it.onSuccess(templateModel)
                } else it.onError(Throwable("模板数据异常"))
            }.schedule()
        }
        return api.loadDraftDetail(id)
            .compose(jalveTecApiTransformer())
            .observeOn(Schedulers.io())
            .map {
                val draft = it.data ?: throw Throwable("草稿数据异常")
                val templateModel = (parseJsonTemplateModel(
                    draft.data
                ) ?: throw Throwable("模板数据异常"))
                templateModel.prepareTemplate()
                //每次打开草稿都生成一个新的id
                val newId = UUID.randomUUID().toString()
                val newModel = templateModel.copy(newId)
                SceneEntitySetMgr.setTemplateData(
                    newModel, draft.style, true, templateModel.templateId,
                    0, fromType = 0
                )
                prepareBeforeCreative()
                setSensorNeedInfo(source)
                Single.just(templateModel)
                templateModel
            }.schedule()
    }

    /**
     * Builds a Gson with the custom Sprite converter and applies the iOS template adaptation to
     * the parsed model. Null input gives null, and so does JSON that Gson parses to null.
     */
    private fun parseJsonTemplateModel(jsonString: String?): TemplateModel? {
        if (jsonString == null) return null
        val gson = GsonBuilder()
            .registerTypeAdapter(Sprite::class.java, SpriteConverter())
            .serializeSpecialFloatingPointValues()
            .create()
        val jsonModel = gson.fromJson(jsonString, TemplateModel::class.java)
        jsonModel?.let {
            adapterTemplateFromiOS(it)
        }
        return jsonModel
    }

    override fun loadDeleteDraft(id: String, platform: Int): Single<ResultData<Any>> {
        // ALL and FROM_APP_LOCAL_SOOM delete the local row. WEB and APP go through the server. Any
        // other value fails at once without touching either store.
        return when (platform) {
            DRAFT_PLATFORM_ALL, FROM_APP_LOCAL_SOOM -> {
                Single.create<ResultData<Any>> {
                    val entity = DaoManager.instance.session.draftEntityDao.queryBuilder()
                            .where(DraftEntityDao.Properties.TemplateId.eq(id))
                            .unique()
                    DaoManager.instance.session.draftEntityDao.delete(entity)
                    it.onSuccess(ResultData(200, "", Any()))
                }.schedule()
            }
            DRAFT_PLATFORM_WEB, DRAFT_PLATFORM_APP -> {
                api.loadDeleteDraft(id)
                        .compose(jalveTecApiTransformer())
                        .schedule()
            }
            else -> Single.error(Throwable("草稿类型不正确"))
        }
    }

    override fun requestOpenDraftDownloadResource(model: TemplateModel,
                                                  progressCallback: (p: Int, total: Int) -> Unit): Single<ResultData<TemplateModel>> {
        // The download runs synchronously inside create, and success depends only on
        // prepareTemplate returning true afterwards. Unlike the other methods, schedule() is not
        // applied here, so the subscriber picks the thread.
        return Single.create<ResultData<TemplateModel>> {
            TemplateTools.downloadFiles(model, progressCallback)
            if (model.prepareTemplate()) {
                it.onSuccess(ResultData(200, "", model))
            } else
                it.onError(Throwable("下载模板资源失败"))
        }
    }

    /**
     * Parses the server JSON directly and also hands the raw JSON to TeamCoopMgr. The model is
     * given a new random id and installed with zero or false metadata. The Single emits the
     * draft's projectId, not the model.
     */
    override fun loadOpenWebDraft(id: String, source: String): Single<String> {
        return api.loadDraftDetail(id)
                .compose(jalveTecApiTransformer())
                .observeOn(Schedulers.io())
                .flatMap {
                    val gson = GsonBuilder()
                            .registerTypeAdapter(Sprite::class.java, SpriteConverter())
                            .serializeSpecialFloatingPointValues()
                            .create()
                    if (it.data != null) {
                        val templateModel = gson.fromJson<TemplateModel>(it.data!!.data, TemplateModel::class.java)
                        templateModel.prepareTemplate()
                        TeamCoopMgr.init(it.data!!.data)
                        val newId = UUID.randomUUID().toString()
                        templateModel.id = newId
                        SceneEntitySetMgr.setTemplateData(templateModel, 0, false, templateModel.id, 0, 0)
                        setSensorNeedInfo(source)
                        Single.just(it.data!!.projectId)
                    } else throw NullPointerException("草稿数据缺失")
                }.schedule()
    }

    /**
     * Clears the author and price fields left over from an earlier template, so only the given
     * source is recorded for the opened draft.
     */
    private fun setSensorNeedInfo(source: String) {
        SceneEntitySetMgr.apply {
            authorId = null
            authorName = null
            price = null
            priceType = null
            this.source = source
        }
    }

    /**
     * Requests one server page of 30 drafts. ALL is sent as "1,2", and other platforms are sent as
     * their number. The page is then merged with local rows in loadDBDraftList.
     */
    override fun loadDraftList(platform: Int, pageNum: Int, currentEndTime: Long, direction: Int): Single<ResultData<List<DraftEntity>>> {
        val map = HashMap<String, Any>()
        map["platform"] = getPlatformParams(platform)
        map["pIndex"] = pageNum
        map["sOfPage"] = 30
        return api.loadDraftList(map)
                .compose(jalveTecApiTransformer())
                .observeOn(Schedulers.io())
                .flatMap {
                    loadDBDraftList(platform, pageNum, it, currentEndTime, direction)
                }.schedule()
    }

    /**
     * Server dates are in seconds and local Date values are in milliseconds. Local bounds are
     * therefore built as server date * 1000, and each merged local row is divided by 1000 and
     * marked FROM_APP_LOCAL. Which local rows are added depends on whether the server page is
     * empty, partial or full, and on whether it is page 1.
     */
    private fun loadDBDraftList(platform: Int, pageNum: Int, resultData: ResultData<List<DraftEntity>>, currentEndTime: Long, direction: Int): Single<ResultData<List<DraftEntity>>> {
        return Single.create {
            DaoManager.instance.clearSession()
            val draftEntityDao = DaoManager.instance.session.draftEntityDao
            val list = mutableListOf<DraftEntity>()
            // A 403 reply replaces the server data with every local row, newest first. For the WEB
            // platform the list is left empty.
            if (resultData.code == 403) {
                if (platform != DRAFT_PLATFORM_WEB) {
                    draftEntityDao.queryBuilder().orderDesc(DraftEntityDao.Properties.Date).list().forEach { entity ->
                        entity.date = entity.date / 1000
                        entity.from = FROM_APP_LOCAL
                        list.add(entity)
                    }
                }
                resultData.data = list
            } else {
                if (platform != DRAFT_PLATFORM_WEB) {
                    val hasData = !resultData.data.isNullOrEmpty()
                    if (resultData.data == null) resultData.data = mutableListOf()
                    val nowList = resultData.data as MutableList<DraftEntity>
                    // A partial page is taken as the last server page. For example, a page 1 with
                    // 12 items whose first date is 500 gives a bound of 500000 ms. Local rows at
                    // or after it are sorted and put in front, and rows before it are sorted and
                    // appended.
                    if (hasData && nowList.size < 30) {
                        val firstItemDate = nowList[0].date * 1000
                        if (pageNum == 1) {
                            //前面未满一页的情况，需要查询不早于该页第一条时间的数据
                            val checkList =
                                    draftEntityDao.queryBuilder().where(DraftEntityDao.Properties.Date.ge(firstItemDate))
                                            .orderDesc(DraftEntityDao.Properties.Date).list()
                            checkList.forEach { entity ->
                                entity.date = entity.date / 1000
                                entity.from = FROM_APP_LOCAL
                                list.add(entity)
                            }
                            if (list.isNotEmpty()) {
                                list.sort()
                                nowList.addAll(0, list)
                                list.clear()
                            }
                        }
                        //获取早于该页第一条时间的数据
                        draftEntityDao.queryBuilder().where(DraftEntityDao.Properties.Date.lt(firstItemDate))
                                .orderDesc(DraftEntityDao.Properties.Date).list().forEach { entity ->
                                    entity.date = entity.date / 1000
                                    entity.from = FROM_APP_LOCAL
                                    list.add(entity)
                                }
                        list.sort()
                        nowList.addAll(list)
                    } else {
                        // A full page 1 takes local rows newer than its first item or within its
                        // time span. An empty server page takes all local rows on page 1, or only
                        // rows older than currentEndTime on later pages.
                        if (!hasData || (hasData && nowList.size >= 30 && pageNum == 1)) {

                            if (!hasData) {
                                if (pageNum == 1) {
                                    //直接查询全部本地数据
                                    draftEntityDao.queryBuilder().orderDesc(DraftEntityDao.Properties.Date).list()
                                            .forEach { entity ->
                                                entity.date = entity.date / 1000
                                                entity.from = FROM_APP_LOCAL
                                                list.add(entity)
                                            }
                                } else {
                                    //直接查询早于当前结束时间的数据
                                    draftEntityDao.queryBuilder()
                                            .where(DraftEntityDao.Properties.Date.lt(currentEndTime * 1000))
                                            .orderDesc(DraftEntityDao.Properties.Date).list()
                                            .forEach { entity ->
                                                entity.date = entity.date / 1000
                                                entity.from = FROM_APP_LOCAL
                                                list.add(entity)
                                            }
                                }
                                nowList.addAll(list)
                            } else {
                                val firstItemDate = nowList[0].date * 1000
                                draftEntityDao.queryBuilder().whereOr(DraftEntityDao.Properties.Date.ge(firstItemDate),
                                        DraftEntityDao.Properties.Date.between(nowList[nowList.size - 1].date * 1000, nowList[0].date * 1000))
                                        .orderDesc(DraftEntityDao.Properties.Date).list().forEach { entity ->
                                            entity.date = entity.date / 1000
                                            entity.from = FROM_APP_LOCAL
                                            list.add(entity)
                                        }
                                list.sort()
                                nowList.addAll(list)
                            }

                        } else {
                            //正常处理，因为已经满30了，且不是第一页
                            draftEntityDao.queryBuilder().where(
                                    DraftEntityDao.Properties.Date.between(nowList[nowList.size - 1].date * 1000, nowList[0].date * 1000)
                            ).orderDesc(DraftEntityDao.Properties.Date).list().forEach { entity ->
                                entity.date = entity.date / 1000
                                entity.from = FROM_APP_LOCAL
                                list.add(entity)
                            }
                            list.sort()
                            nowList.addAll(list)
                        }
                    }
                    // The merged list is sorted by DraftEntity's own comparison.
                    nowList.sort()
                }
            }
            // A non-zero direction removes every draft whose direction is 2, including server
            // drafts.
            if (direction != 0) {
                val iterator = (resultData.data as MutableList<DraftEntity>).iterator()
                while (iterator.hasNext()) {
                    if (iterator.next().direction == 2) {
                        iterator.remove()
                    }
                }
            }
            it.onSuccess(resultData)
        }
    }

    override fun requestModifyDraftTitle(id: String, platform: Int, title: String): Single<ResultData<Any>> {
        return when (platform) {
            // The local row is reloaded after the session is cleared, and it is written back with
            // insertOrReplace so only the title changes.
            DRAFT_PLATFORM_ALL, FROM_APP_LOCAL_SOOM -> {
                Single.create<ResultData<Any>> {
                    DaoManager.instance.clearSession()
                    val draftEntityDao = DaoManager.instance.session.draftEntityDao
                    val unique = draftEntityDao.queryBuilder()
                            .where(DraftEntityDao.Properties.TemplateId.eq(id))
                            .unique()
                    unique.title = title
                    draftEntityDao.insertOrReplace(unique)
                    it.onSuccess(ResultData(200, "", Any()))
                }.schedule()
            }
            DRAFT_PLATFORM_WEB, DRAFT_PLATFORM_APP -> {
                api.loadModifyTitle(id, title)
                        .compose(jalveTecApiTransformer())
                        .schedule()
            }
            else -> Single.error(Throwable("草稿类型不正确"))
        }
    }

    /**
     * A local copy is a new row with a fresh random id and the current time. It points at the
     * original's template JSON path, so both rows read the same file. A cloud copy downloads the
     * detail and saves its JSON to a new work path. The copy is stored as a local draft with the
     * requested direction.
     */
    override fun loadCopyDraft(id: String, platform: Int, direction: Int): Single<ResultData<String>> {
        return when (platform) {
            DRAFT_PLATFORM_ALL, FROM_APP_LOCAL_SOOM -> {
                Single.create<ResultData<String>> {

                    val draftEntityDao = DaoManager.instance.session.draftEntityDao
                    val unique = draftEntityDao.queryBuilder()
                            .where(DraftEntityDao.Properties.TemplateId.eq(id))
                            .unique()
                    val newId = UUID.randomUUID().toString()
                    val copyDraft = DraftEntity(
                            newId,
                            AccountUtils.getUserId(), unique.title, unique.thumbnailUrl,
                            unique.styleId, System.currentTimeMillis(), unique.templateJsonPath, newId, false, false, unique.time
                            , 0, unique.from, 0, unique.time.toInt(), "", unique.direction
                    )
                    draftEntityDao.insertOrReplace(copyDraft)
                    it.onSuccess(ResultData(200, "复制成功", newId))
                }.schedule()
            }
            else -> {
                api.loadDraftDetail(id)
                        .compose(jalveTecApiTransformer())
                        .observeOn(Schedulers.io())
                        .flatMap {
                            if (it.data != null) {
                                // The requested direction overrides the server value before the
                                // entity is built from it.
                                it.data!!.direction = direction
                                val draftEntityDao = DaoManager.instance.session.draftEntityDao
                                val newId = UUID.randomUUID().toString()
                                val saveFilePath = String.format("%s%s", StorageConstants.getWorkDataPath(newId), "template.json")
                                FileTools.saveToFile(it.data!!.data, saveFilePath)
                                val draftEntity = it.data!!.run {
                                    DraftEntity(
                                            newId, AccountUtils.getUserId(), title, getRealUrl(thumbnailUrl),
                                            style, System.currentTimeMillis(), saveFilePath, newId, false, false, it.data!!.times.toFloat()
                                            , 0, FROM_APP_LOCAL, 0, times, "", direction
                                    )
                                }
                                draftEntityDao.insertOrReplace(draftEntity)
                                Single.just(ResultData(200, "复制成功", newId))
                            } else throw Throwable("草稿数据异常，复制出错")

                        }.schedule()
            }
        }
    }

    /**
     * The subtitle style fallback runs before the subtitle styles are loaded from the template, so
     * the loader sees the filled-in style id.
     */
    private fun prepareBeforeCreative() {
        tempAdapterFrom420()
        SubtitleStyleMgr.instance.loadStyleFromTemplate()
        SceneEntitySetMgr.mTemplateModel.setSoundEnable()
    }

    // 字幕样式为空时改用字体的样式id
    private fun tempAdapterFrom420() {
        val subtitleData = SceneEntitySetMgr.getSubtitleData()
        if (subtitleData != null) {
            if (subtitleData.style.isNullOrBlank()) {
                subtitleData.style = subtitleData.font.styleId
            }
        }
    }

    companion object {
        /**
         * Total progress value used by the upload progress callback.
         */
        private const val MAX = 100
        const val DRAFT_PLATFORM_ALL = 0
        const val DRAFT_PLATFORM_WEB = 1
        const val DRAFT_PLATFORM_APP = 2

        //草稿来源，0来自app，1来自web
        const val FROM_APP_LOCAL = 0
        const val FROM_WEB_CLOUD = 1
        const val FROM_APP_CLOUD = 2
        const val FROM_APP_LOCAL_SOOM = 3
        //草稿来源，12来自soom 桌面版
        const val FROM_SOOM_PC = 12

        /**
         * ALL is sent to the server as both platforms, "1,2". Any other value is sent as its own
         * number.
         */
        private fun getPlatformParams(platform: Int): String {
            return when (platform) {
                DRAFT_PLATFORM_ALL -> "1,2"
                else -> platform.toString()
            }
        }

    }

    /**
     * Used only as the retry signal between upload passes. retryWhen resubscribes on it instead of
     * failing the chain.
     */
    class UploadNotFinishException(errorMsg: String) : IllegalStateException(errorMsg)

}
