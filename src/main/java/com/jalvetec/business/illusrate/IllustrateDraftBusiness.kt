/*
 * Keeps drafts of illustrated presentations either as local database rows with JSON and cover
 * files, or on a server API, and returns every operation as an RxJava Single. A local save writes
 * a cover screenshot and the serialized model to files and stores their paths in an entity. A list
 * request fetches one server page, then merges local entities into it by timestamp. An upload
 * keeps the draft, the pending local files and the uploaded remote names in instance fields across
 * resubscriptions, uploading one file per pass until all are done and the rewritten model is
 * posted. Detail, delete, rename and copy choose local or cloud handling by platform code.
 */
package com.jalvetec.business.illusrate

import android.view.View
import com.google.gson.Gson
import com.jalvetec.business.data.DraftUploadData
import com.jalvetec.business.data.UploadData
import com.jalvetec.business.data.dao.DaoManager
import com.jalvetec.business.data.dao.IllustrateDraftEntityDao
import com.jalvetec.business.data.illustrate.IllustrateDraftEntity
import com.jalvetec.business.draft.DraftBusiness
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.ibusiness.BaseBusiness
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.time.DateTools
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.model.illustrate.IllustrateDraftModel
import com.jalvetec.laihuabase.model.isSuccess
import com.jalvetec.laihuabase.utils.isFileExists
import com.jalvetec.laihuabase.utils.isLocalPath
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.xlog.JalvetecLogger
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.TimeUnit

class IllustrateDraftBusiness : BaseBusiness(), IIllustrateDraftBusiness {

    /**
     * Guards against a second upload on this instance; set before the stream is built and cleared
     * only by resetUploadState.
     */
    var isUploading = false
    var mEntity: IllustrateDraftEntity? = null
    var mModel: IllustrateDraftModel? = null
    var mDraftJson: String? = null
    /**
     * Pairs of (asset id or cover key, local path) still to upload, built once per upload when
     * null; the cover pair, if any, is always first.
     */
    var mNeedUploadSource: MutableList<Pair<String, String>>? = null
    /**
     * Pairs of (asset id or cover key, remote filename), appended in the same order as the pending
     * list as each file finishes; an upload is complete when its size equals the pending list's
     * size.
     */
    var mUploadSource: MutableList<Pair<String, String>>? = null
    private val api = RetrofitMgr.commonRetrofit.create(JalveTecApi.IllustrateApi::class.java)
    /**
     * Index of the file uploaded in the current pass; starts at -1 so the first increment selects
     * 0.
     */
    var mIndex: Int =-1

    companion object {
        const val SOOM_DRAFT_PLATFORM_ALL = 0

        const val SOOM_DRAFT_PLATFORM_APP = 13

        const val SOOM_DRAFT_PLATFORM_PC = 12

        /**
         * ALL expands to both platform codes joined by a comma, so the server returns app and PC
         * drafts together; any other value is sent as its number.
         */
        private fun getPlatformParams(platform: Int): String {
            return if (SOOM_DRAFT_PLATFORM_ALL == platform) "13,12"
            else platform.toString()
        }

        /**
         * Scale for reported upload progress; progress callbacks are always given this as their
         * max.
         */
        private const val MAX = 100

        /**
         * Placeholder id marking the cover image among the files to upload, so its remote name can
         * be told apart from asset ids.
         */
        private const val KEY_ILLUSTRATE_DRAFT_COVER = "KEY_ILLUSTRATE_DRAFT_COVER"

        const val FROM_APP_LOCAL_SOOM = 3
        const val FROM_PC_CLOUD_SOOM = 12
        const val FROM_APP_CLOUD_SOOM = 13
    }

    /**
     * Inserts or updates a local draft: an existing row only gets a new modifyDate, while a
     * missing or empty draftId creates an entity with a random UUID and a title made from a fixed
     * prefix plus the current time.
     */
    override fun requestSaveIllustrateDraft(draftId: String?, model: IllustrateDraftModel, vCover: View?): Single<ResultData<IllustrateDraftEntity>> {
        return Single.create<ResultData<IllustrateDraftEntity>> { emitter ->
            DaoManager.getInstance().clearSession()
            val illustrateDraftEntityDao = DaoManager.getInstance().session.illustrateDraftEntityDao
            // A null or empty draftId is queried as "", so the lookup falls through to the
            // new-entity branch unless a row with that id exists.
            val entity = illustrateDraftEntityDao.queryBuilder().where(IllustrateDraftEntityDao.Properties.Id.eq(if (draftId.isNullOrEmpty()) "" else draftId)).unique()?.let {
                it.apply {
                    modifyDate = System.currentTimeMillis()
                }
            } ?: IllustrateDraftEntity().apply {
                id = UUID.randomUUID().toString()
                templateId = ""
                title = "演示草稿" + DateTools.formatTimeDefault(System.currentTimeMillis())
                userId = AccountUtils.getUserId()
                date = System.currentTimeMillis()
                modifyDate = System.currentTimeMillis()
            }
            //保存封面
            ImageUtils.getViewScreenshot(vCover)?.let {
                val path = StorageConstants.getWorkDraftCoverPath(entity.id, false)
                // The cover is saved only when the screenshot is a valid bitmap; otherwise
                // thumbnailUrl keeps its earlier value, which stays null for a new draft.
                if (ImageUtils.isValidateBitmap(it)) {
                    FileTools.saveToFile(it, path)
                    entity.thumbnailUrl = path
                }
            }
            //保存草稿json
            val dataPath = StorageConstants.getWorkDataPath(entity.id)
            // The file name is appended with no separator, so the path from getWorkDataPath must
            // already end with one.
            val fullPath = String.format("%s%s", dataPath, "draft.json")
            val source = Gson().toJson(model, IllustrateDraftModel::class.java)
            FileTools.saveToFile(source, fullPath)
            entity.draftJsonPath = fullPath
            //保存数据库
            illustrateDraftEntityDao.insertOrReplace(entity)

            // The model is not returned; callers get the saved entity with its id and file paths.
            emitter.onSuccess(ResultData(200, "", entity, 0))
        }.schedule()
    }

    /**
     * Loads one page of up to 30 server drafts for the platform, then merges matching local drafts
     * into it on the io scheduler.
     */
    override fun requestIllustrateDraftList(platform: Int, pageNum: Int, currentEndTime: Long): Single<ResultData<MutableList<IllustrateDraftEntity>>> {
        val paramsMap = HashMap<String, Any>()
        paramsMap["platform"] = getPlatformParams(platform)
        paramsMap["pIndex"] = pageNum
        // 30 is also the threshold loadDBIllustrateDraftList uses to detect the last server page.
        paramsMap["sOfPage"] = 30

        return api.loadIllustrateDraftList(paramsMap)
                .observeOn(Schedulers.io())
                .flatMap { t -> loadDBIllustrateDraftList(platform, pageNum, t, currentEndTime) }
                .schedule()
    }

    /**
     * ALL and the local code read the JSON file named by the local entity; both cloud codes parse
     * the JSON string held in the server response's data; any other code fails at once.
     */
    override fun requestIllustrateDraftDetail(id: String, platform: Int): Single<ResultData<IllustrateDraftModel>> {
        return when (platform) {
            SOOM_DRAFT_PLATFORM_ALL, FROM_APP_LOCAL_SOOM -> {
                Single.create<ResultData<IllustrateDraftModel>> { emitter ->
                    DaoManager.getInstance().clearSession()
                    val entity = DaoManager.getInstance().session.illustrateDraftEntityDao.queryBuilder().where(IllustrateDraftEntityDao.Properties.Id.eq(id)).unique()
                    val source = FileTools.getStringFromFile(entity.draftJsonPath)
                    val soomModel = Gson().fromJson(source, IllustrateDraftModel::class.java)
                    emitter.onSuccess(ResultData(200, "", soomModel, 0))
                }.schedule()
            }
            FROM_PC_CLOUD_SOOM, FROM_APP_CLOUD_SOOM -> {
                api.loadIllustrateDraftDetail(id)
                        .compose(jalveTecApiTransformer())
                        .observeOn(Schedulers.io())
                        .flatMap {
                            Single.create<ResultData<IllustrateDraftModel>> { emitter ->
                                if (it.data != null) {
                                    // The server returns the draft model as a JSON string inside
                                    // its data, so it is parsed here the same way the local file
                                    // is.
                                    val source = it.data!!.data
                                    val soomModel = Gson().fromJson(source, IllustrateDraftModel::class.java)
                                    emitter.onSuccess(ResultData(200, "", soomModel, 0))
                                } else {
                                    emitter.onError(Throwable("云端Soom草稿数据丢失"))
                                }
                            }
                        }
                        .schedule()
            }
            else -> {
                Single.error(Throwable("草稿类型不正确"))
            }
        }

    }

    /**
     * Server dates are in seconds and the database Date column in milliseconds, so every
     * comparison multiplies by 1000, and each local entity gets date = modifyDate / 1000 and the
     * local source code before it is added. These changes are made only in memory; nothing here
     * writes them back.
     */
    private fun loadDBIllustrateDraftList(platform: Int, pageNum: Int, resultData: ResultData<MutableList<IllustrateDraftEntity>>, currentEndTime: Long): Single<ResultData<MutableList<IllustrateDraftEntity>>> {
        return Single.create<ResultData<MutableList<IllustrateDraftEntity>>> { emitter ->
            DaoManager.getInstance().clearSession()
            val illustrateDraftEntityDao = DaoManager.getInstance().session.illustrateDraftEntityDao
            val dbList = ArrayList<IllustrateDraftEntity>()
            // The branches are tried in order, so later ones can assume the response was not 403,
            // the platform is not PC, and the server list is non-empty.
            when {
                // 403 means not logged in: the server list is replaced by every local draft, or by
                // an empty list for the PC platform.
                resultData.code == 403 -> {
                    //未登录
                    if (platform != FROM_PC_CLOUD_SOOM) {
                        val list = illustrateDraftEntityDao.queryBuilder().orderDesc(IllustrateDraftEntityDao.Properties.Date).list()
                        list.forEach { draft ->
                            draft.date = draft.modifyDate / 1000
                            draft.from = FROM_APP_LOCAL_SOOM
                            dbList.add(draft)
                        }
                    }
                    resultData.data = dbList
                }
                // PC drafts exist only on the server, so the server page is passed through
                // unchanged.
                platform == FROM_PC_CLOUD_SOOM -> {
                    //pc端草稿
                }
                // With no server drafts, page 1 shows all local drafts, and later pages show only
                // those older than currentEndTime (seconds), e.g. 1700 becomes Date < 1700000.
                resultData.data.isNullOrEmpty() -> {
                    //当前设备草稿全量数据
                    if (pageNum == 1) {
                        val list = illustrateDraftEntityDao.queryBuilder().orderDesc(IllustrateDraftEntityDao.Properties.Date).list()
                        list.forEach { draft ->
                            draft.date = draft.modifyDate / 1000
                            draft.from = FROM_APP_LOCAL_SOOM
                            dbList.add(draft)
                        }
                    } else {
                        // currentEndTime is treated as the seconds timestamp of the last item
                        // already shown, so this page continues below it.
                        val list = illustrateDraftEntityDao.queryBuilder().where(IllustrateDraftEntityDao.Properties.Date.lt(currentEndTime * 1000L))
                                .orderDesc(IllustrateDraftEntityDao.Properties.Date).list()
                        list.forEach { draft ->
                            draft.date = draft.modifyDate / 1000
                            draft.from = FROM_APP_LOCAL_SOOM
                            dbList.add(draft)
                        }
                    }
                    if (resultData.data == null) resultData.data = dbList else resultData.data.addAll(dbList)
                }
                                        // Fewer than 30 means this is the last server page;
                                        // resultData.data[0] holds its first date, used as the
                                        // split point endTime.
                                        resultData.data!!.size < 30 -> {
                    //少于30个草稿，开始时间到指定时间的草稿都是新的草稿
                    val endTime = resultData.data[0].date * 1000L
                    if (pageNum == 1) {
                        // On page 1, local drafts at or after that first date come before
                        // everything the server has, so they are sorted and put in front; dbList
                        // is then cleared for reuse.
                        val list = illustrateDraftEntityDao.queryBuilder().where(IllustrateDraftEntityDao.Properties.Date.ge(endTime))
                                .orderDesc(IllustrateDraftEntityDao.Properties.Date).list()
                        list.forEach { draft ->
                            draft.date = draft.modifyDate / 1000
                            draft.from = FROM_APP_LOCAL_SOOM
                            dbList.add(draft)
                        }
                        if (dbList.isNotEmpty()) {
                            dbList.sort()
                            resultData.data.addAll(0, dbList)
                            dbList.clear()
                        }
                    }

                    // Local drafts older than the split point would fall after the last server
                    // page, so they are added here and no later page brings them back.
                    val olderList = illustrateDraftEntityDao.queryBuilder().where(IllustrateDraftEntityDao.Properties.Date.lt(endTime))
                            .orderDesc(IllustrateDraftEntityDao.Properties.Date).list()
                    olderList.forEach { draft ->
                        draft.date = draft.modifyDate / 1000
                        draft.from = FROM_APP_LOCAL_SOOM
                        dbList.add(draft)
                    }

                    dbList.sort()
                    resultData.data.addAll(dbList)
                }
                pageNum == 1 -> {
                    // Full first page: the two conditions together take every local draft with
                    // Date at or after the page's last date, e.g. server dates 1700..1600 take
                    // Date >= 1600000.
                    val list = illustrateDraftEntityDao.queryBuilder()
                            .whereOr(IllustrateDraftEntityDao.Properties.Date.ge(resultData.data[0].date * 1000L),
                                    IllustrateDraftEntityDao.Properties.Date.between(resultData.data[resultData.data.size - 1].date * 1000L, resultData.data[0].date * 1000L))
                            .orderDesc(IllustrateDraftEntityDao.Properties.Date).list()
                    list.forEach { draft ->
                        draft.date = draft.modifyDate / 1000
                        draft.from = FROM_APP_LOCAL_SOOM
                        dbList.add(draft)
                    }

                    resultData.data.addAll(dbList)
                }
                else -> {
                    // Full later page: only local drafts whose Date lies within this page's date
                    // range, from the last item's to the first's, are merged.
                    val list = illustrateDraftEntityDao.queryBuilder().where(IllustrateDraftEntityDao.Properties.Date.between(resultData.data[resultData.data.size - 1].date * 1000L, resultData.data[0].date * 1000L))
                            .orderDesc(IllustrateDraftEntityDao.Properties.Date).list()
                    list.forEach { draft ->
                        draft.date = draft.modifyDate / 1000
                        draft.from = FROM_APP_LOCAL_SOOM
                        dbList.add(draft)
                    }

                    resultData.data.addAll(dbList)
                }
            }

            // 仅合并了云端与本地数据时排序
            if (resultData.code != 403 && platform != FROM_PC_CLOUD_SOOM) {
                // The merged list is re-sorted by the entity's own ordering; local-only and PC
                // lists keep the order they came in.
                resultData.data.sort()
            }

            emitter.onSuccess(resultData)
        }
    }

    /**
     * Each subscription to the inner Single uploads the next pending file; the map step throws
     * UploadNotFinishException until all are done, and retryWhen resubscribes. The instance fields
     * carry state between passes, and the final model is posted with its asset URLs replaced.
     */
    override fun requestUploadIllustrateDraft(id: String, progress: (progress: Int, max: Int) -> Unit): Single<ResultData<DraftUploadData>> {
        // A second call while an upload runs fails without touching the shared fields.
        if (isUploading)
            return Single.error(Throwable("正在上传Soom草稿，请稍后"))
        isUploading = true
        return Single.create<ResultData<UploadData>> { emitter ->
            isUploading = true
            DaoManager.getInstance().clearSession()
            // Three checks follow, each resetting state and failing with the same message: the row
            // is missing, its JSON file is empty, or the JSON does not parse.
            mEntity = DaoManager.getInstance().session.illustrateDraftEntityDao.queryBuilder().where(IllustrateDraftEntityDao.Properties.Id.eq(id)).unique()
            if (mEntity == null) {
                resetUploadState()
                emitter.onError(Throwable("本地Soom草稿丢失"))
                return@create
            } else {
                mDraftJson = FileTools.getStringFromFile(mEntity!!.draftJsonPath)
            }
            if (mDraftJson.isNullOrEmpty()) {
                resetUploadState()
                emitter.onError(Throwable("本地Soom草稿丢失"))
                return@create
            } else {
                mModel = Gson().fromJson(mDraftJson, IllustrateDraftModel::class.java)
            }
            if (mModel == null) {
                resetUploadState()
                emitter.onError(Throwable("本地Soom草稿丢失"))
                return@create
            } else if (mNeedUploadSource == null) {
                // Built only on the first pass; later passes reuse the lists, so mIndex keeps
                // pointing into the same order.
                mNeedUploadSource = ArrayList()
                mUploadSource = ArrayList()
                val coverPath = mEntity!!.thumbnailUrl
                // Only a local cover path is queued; a cover that already has a remote URL is left
                // as it is.
                if (!coverPath.isNullOrEmpty() && coverPath.isLocalPath()) {
                    mNeedUploadSource!!.add(Pair(KEY_ILLUSTRATE_DRAFT_COVER, coverPath))
                }
                mModel!!.assets.forEach {
                    // Assets are queued only when their URL is local and the file exists; other
                    // assets keep their URL.
                    if (it.url.isLocalPath() && it.url.isFileExists()) {
                        mNeedUploadSource!!.add(Pair(it.id, it.url))
                    }
                }
            }
            if (mNeedUploadSource.isNullOrEmpty()) {
                val data = UploadData(mDraftJson!!, "")
                val result = ResultData(200, "成功", data, 0)
                emitter.onSuccess(result)
            } else {
                // With nothing to upload the stored JSON is emitted directly, and the map step
                // returns the model unchanged.
                val size = mNeedUploadSource!!.size
                // Each file gets an equal share of progress by integer division, e.g. 3 files give
                // part 33, and a file at 50 with mIndex 1 reports 50*33/100 + 33 = 49.
                val part = MAX / size
                // 每次订阅上传下一个待上传文件
                mIndex++
                uploadFileOnResult(File(mNeedUploadSource!![mIndex].second), {
                    result ->
                    emitter.onSuccess(result)
                }, { current, _ ->
                    progress(current * part / MAX + mIndex * part, MAX)
                }) { e -> emitter.onError(e) }
            }
        }.map { result ->
            if (mNeedUploadSource.isNullOrEmpty()) {
                // No file was uploaded, so the parsed model goes on unchanged.
                mModel
            } else {
                //上传结果
                if (result.isSuccess()) {
                    // A returned filename that contains the app's storage path is rejected;
                    // retryWhen rethrows it, so the whole upload fails.
                    if (result.data.filename.contains(StorageConstants.MAIN_PATH)) {
                        JalvetecLogger.t(TAG)
                        JalvetecLogger.e("上传草稿出现本地路径！${result.data.filename}")
                        throw AssertionError("本地文件上传失败")
                    }
                    // Records the remote name under the same key as the file just uploaded,
                    // keeping both lists in the same order.
                    mUploadSource!!.add(Pair(mNeedUploadSource!![mIndex].first, result.data.filename))
                } else {
                    throw Exception("本地文件上传失败")
                }
                // Throws while files remain; this exception is the only one retryWhen answers with
                // a resubscription, which uploads the next file.
                if (mUploadSource!!.size < mNeedUploadSource!!.size) {
                    JalvetecLogger.d(TAG, "上传未完成 mIndex = " + mIndex)
                    throw DraftBusiness.UploadNotFinishException("上传未完成")
                }
                // Replaces each uploaded asset's local URL with its remote name, matched by id;
                // the cover key matches no asset id.
                mModel?.assets?.forEach { oldData ->
                    mUploadSource!!.forEach { newData ->
                        if (oldData.id == newData.first) {
                            oldData.url = newData.second
                        }
                    }
                }
                mModel
            }
        }.retryWhen { error ->
            return@retryWhen error.flatMap { throwable ->
                if (throwable is DraftBusiness.UploadNotFinishException) {
                    // A zero-delay timer resubscribes at once; any other error is logged and
                    // rethrown.
                    Flowable.timer(0, TimeUnit.MILLISECONDS)
                } else {
                    JalvetecLogger.d(TAG, throwable.message)
                    throw throwable
                }
            }
        }
                .observeOn(Schedulers.io())
                .flatMap {
                    // Builds the save request; the title falls back to a timestamped one when the
                    // entity is gone.
                    val map = HashMap<String, Any>()
                    map["title"] = mEntity?.title ?: ("title" + System.currentTimeMillis())
                    val content = Gson().toJson(it, IllustrateDraftModel::class.java)
                    map["data"] = content
                    if (!mUploadSource.isNullOrEmpty()) {
                        // The cover, if uploaded, is always the first recorded pair, so only that
                        // position is checked.
                        if (mUploadSource!!.first().first == KEY_ILLUSTRATE_DRAFT_COVER) {
                            map["thumbnailUrl"] = mUploadSource!!.first().second
                        }
                    }
                    map["time"] = 200
                    // State is reset by doFinally after success, error or disposal, which clears
                    // isUploading for the next upload.
                    api.loadUploadIllustrateDraft(map)
                }
                .doFinally { resetUploadState() }
                .schedule()
    }

    /**
     * Clears all per-upload fields and sets mIndex back to -1, so the next upload rebuilds its
     * file list from scratch.
     */
    fun resetUploadState() {
        isUploading = false
        mEntity = null
        mModel = null
        mDraftJson = null
        mNeedUploadSource = null
        mUploadSource = null
        mIndex = -1
    }

    /**
     * ALL and the local code delete the row by id; the cloud codes call the server; any other code
     * fails. The local path removes only the row, not its JSON or cover files.
     */
    override fun requestDeleteIllustrateDraft(id: String, platform: Int): Single<ResultData<Any>> {
        return when (platform) {
            SOOM_DRAFT_PLATFORM_ALL, FROM_APP_LOCAL_SOOM -> {
                Single.create<ResultData<Any>> { emitter ->
                    DaoManager.getInstance().clearSession()
                    val mEntity = DaoManager.getInstance().session.illustrateDraftEntityDao.queryBuilder().where(IllustrateDraftEntityDao.Properties.Id.eq(id)).unique()
                    DaoManager.getInstance().session.illustrateDraftEntityDao.delete(mEntity)
                    emitter.onSuccess(ResultData(200, "", Object(), 0))
                }.schedule()
            }
            FROM_PC_CLOUD_SOOM, FROM_APP_CLOUD_SOOM -> {
                api.loadDeleteIllustrateDraft(id)
                        .compose(jalveTecApiTransformer())
                        .schedule()
            }
            else -> {
                Single.error(Throwable("草稿类型不正确"))
            }
        }
    }

    /**
     * Local rename loads the row, changes only the title, and writes it back by the same id.
     */
    override fun requestModifyIllustrateDraftTitle(id: String, platform: Int, title: String): Single<ResultData<Any>> {
        return when (platform) {
            SOOM_DRAFT_PLATFORM_ALL, FROM_APP_LOCAL_SOOM -> {
                Single.create<ResultData<Any>> { emitter ->
                    DaoManager.getInstance().clearSession()
                    val dao = DaoManager.getInstance().session.illustrateDraftEntityDao
                    val mEntity = dao.queryBuilder().where(IllustrateDraftEntityDao.Properties.Id.eq(id)).unique()
                    mEntity.apply {
                        this.title = title
                    }
                    dao.insertOrReplace(mEntity)
                    emitter.onSuccess(ResultData(200, "", Object(), 0))
                }.schedule()
            }
            FROM_PC_CLOUD_SOOM, FROM_APP_CLOUD_SOOM -> {
                api.loadModifyIllustrateDraftTitle(id, title)
                        .compose(jalveTecApiTransformer())
                        .schedule()
            }
            else -> {
                Single.error(Throwable("草稿类型不正确"))
            }
        }
    }

    /**
     * Local copy inserts a row with a new UUID and fresh date and modifyDate, but shares the
     * source's JSON path and cover path, so both rows refer to the same files.
     */
    override fun requestCopyIllustrateDraft(id: String, platform: Int): Single<ResultData<Any>> {
        return when (platform) {
            SOOM_DRAFT_PLATFORM_ALL, FROM_APP_LOCAL_SOOM -> {
                Single.create<ResultData<Any>> { emitter ->
                    DaoManager.getInstance().clearSession()
                    val dao = DaoManager.getInstance().session.illustrateDraftEntityDao
                    val mEntity = dao.queryBuilder().where(IllustrateDraftEntityDao.Properties.Id.eq(id)).unique()
                    val draft = IllustrateDraftEntity(UUID.randomUUID().toString(), mEntity.templateId,
                            mEntity.userId, mEntity.title, mEntity.thumbnailUrl, System.currentTimeMillis(),
                            System.currentTimeMillis(), mEntity.draftJsonPath, mEntity.from, mEntity.platform)
                    dao.insertOrReplace(draft)
                    emitter.onSuccess(ResultData(200, "", Object(), 0))
                }.schedule()
            }
            FROM_PC_CLOUD_SOOM, FROM_APP_CLOUD_SOOM -> {
                api.loadCopyIllustrateDraft(id)
                        .compose(jalveTecApiTransformer())
                        .schedule()
            }
            else -> {
                Single.error(Throwable("草稿类型不正确"))
            }
        }
    }

    /**
     * Asks the server for one draft per page only to read its total, then adds the local row
     * count; a draft stored both on the server and locally is counted twice.
     */
    override fun requestIllDraftTotal(): Single<ResultData<Int>> {
        val paramsMap = HashMap<String, Any>()
        paramsMap["platform"] = getPlatformParams(SOOM_DRAFT_PLATFORM_ALL)
        paramsMap["pIndex"] = 1
        paramsMap["sOfPage"] = 1

        return api.loadIllustrateDraftList(paramsMap).observeOn(Schedulers.io()).flatMap {
            Single.create<ResultData<Int>> {emit->
                DaoManager.getInstance().clearSession()
                val illustrateDraftEntityDao = DaoManager.getInstance().session.illustrateDraftEntityDao
                val localCount = illustrateDraftEntityDao.queryBuilder().count().toInt()
                emit.onSuccess(ResultData(200, "", it.total + localCount, 0))
            }
        }.schedule()
    }
}
