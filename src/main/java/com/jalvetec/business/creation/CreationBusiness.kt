/*
 * Serves the creation screens by combining server API calls with local DAO tables, returning
 * RxJava Singles. Recent and collected lists are fetched from the server, then merged on an IO
 * thread with locally stored video edits or collected drafts by comparing timestamps, so local
 * items sit next to server items of similar age. Collect and delete calls either hit the server or
 * change the local row, depending on a flag. PPT import uploads a file, starts conversion, then
 * polls every 5 seconds until the draft arrives, saving its JSON to disk and as a draft row. The
 * team heartbeat repeats every 5 seconds until the server reports another editor.
 */
package com.jalvetec.business.creation

import com.google.gson.GsonBuilder
import com.jalvetec.business.data.DraftData
import com.jalvetec.business.data.DraftEntity
import com.jalvetec.business.data.VideoData
import com.jalvetec.business.data.creation.translateVideo
import com.jalvetec.business.data.dao.DaoManager
import com.jalvetec.business.data.dao.DraftEntityDao
import com.jalvetec.business.data.dao.VideoEditEntityDao
import com.jalvetec.business.data.team.TeamDraftBean
import com.jalvetec.business.data.team.TeamResourceBean
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.ibusiness.BaseBusiness
import com.jalvetec.business.ibusiness.ICreationBusiness
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.UploadFileRequestBody
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.SpriteConverter
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.xlog.JalvetecLogger
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject

class CreationBusiness : BaseBusiness(), ICreationBusiness {

    /**
     * One Retrofit service for the creation endpoints, built once per instance from the common
     * Retrofit and shared by every server call below.
     */
    private val api = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.CreationApi::class.java)

    /**
     * Fetches one server page, then merges local video edits into it; observeOn(Schedulers.io())
     * moves that database merge onto an IO thread before flatMap runs. currentEndTime is only used
     * by the merge, for later pages whose server result is empty.
     */
    override fun loadRecentCreationList(platformType: Int, pageNum: Int, pageSize: Int, currentEndTime: Long): Single<ResultData<ArrayList<VideoData>>> {
        val map = HashMap<String, Any>()
        map["type"] = platformType
        map["pIndex"] = pageNum
        map["sOfPage"] = pageSize

        return api.loadRecentCreationList(map)
                .compose(jalveTecApiTransformer())
                .observeOn(Schedulers.io())
                .flatMap { t -> loadDataBaseCreationList(platformType, pageNum, t, currentEndTime) }
                .schedule()

    }

    // Merges the locally stored video edits into the server result
    private fun loadDataBaseCreationList(platformType: Int, pageNum: Int, t: ResultData<ArrayList<VideoData>>, currentEndTime: Long): Single<ResultData<ArrayList<VideoData>>> {
        return Single.create { emitter ->
            DaoManager.getInstance().clearSession()
            val videoEditEntityDao = DaoManager.getInstance().session.videoEditEntityDao
            val builder = videoEditEntityDao.queryBuilder()
            val list = ArrayList<VideoData>()
            // When the server returns code 403, the server data is replaced outright by every
            // local video edit, newest first, except for platformType 2, which gets an empty list.
            if (t.code == 403) {
                if (platformType != 2) {
                    val orderList  = builder.orderDesc(VideoEditEntityDao.Properties.Create_time).list()
                    for (video in orderList) {
                        list.add(video.translateVideo())
                    }
                }
                t.data = list
            } else {
                // For platformType 2 the server page is returned unchanged, with no local rows
                // merged.
                if (platformType != 2) {
                    // An empty server page: page 1 shows all local edits, later pages only those
                    // older than currentEndTime, scaled by 1000 like every server time here. E.g.
                    // currentEndTime 500 keeps local rows with Create_time below 500000.
                    if (t.data.isNullOrEmpty()) {
                        if (pageNum == 1) {
                            val orderList  = builder.orderDesc(VideoEditEntityDao.Properties.Create_time).list()
                            for (video in orderList) {
                                list.add(video.translateVideo())
                            }
                        } else {
                            val orderDesc = builder.where(VideoEditEntityDao.Properties.Create_time.lt(currentEndTime * 1000L)).orderDesc(VideoEditEntityDao.Properties.Create_time).list()
                            for (video in orderDesc) {
                                list.add(video.translateVideo())
                            }
                        }
                        t.data = list
                    } else if (t.data.size < 10) {
                        // Server times are compared after multiplying by 1000, so a server
                        // createTime of 100 matches a local Create_time of 100000. Only the first
                        // item's time is used as the split point.
                        val minTime = t.data[0].createTime * 1000L
                        if (pageNum == 1) {
                            // On page 1, local edits at or after the first server item go in front
                            // of the page. With server times [100, 90], a local edit at 105000 is
                            // inserted at index 0.
                            val orderList = builder.where(VideoEditEntityDao.Properties.Create_time.ge(minTime)).orderDesc(VideoEditEntityDao.Properties.Create_time).list()
                            for (video in orderList) {
                                list.add(video.translateVideo())
                            }
                            if (list.isNotEmpty()) {
                                t.data?.addAll(0, list)
                                // Cleared so the rows already inserted at the front are not
                                // appended a second time below.
                                list.clear()
                            }
                        }
                        // A fresh query builder is needed because the page-1 branch already added
                        // a where condition to builder, and a second where would be combined with
                        // it. Every local edit older than the first server item is appended, so
                        // with [100, 90] an edit at 95000 and one at 80000 both end up after the
                        // server items.
                        val orderList = videoEditEntityDao.queryBuilder().where(VideoEditEntityDao.Properties.Create_time.lt(minTime))
                                .orderDesc(VideoEditEntityDao.Properties.Create_time).list()
                        for (video in orderList) {
                            list.add(video.translateVideo())
                        }
                        t.data?.addAll(list)
                    } else {
                        if (pageNum == 1) {
                            // A page of 10 or more items: page 1 takes local edits newer than its
                            // first item or within the span from its last to its first item, both
                            // ends scaled by 1000; later pages take only the span. Edits older
                            // than the page's last item are left for later pages.
                            val orderList  = builder.whereOr(VideoEditEntityDao.Properties.Create_time.ge(t.data[0].createTime * 1000L),
                                    VideoEditEntityDao.Properties.Create_time.between(
                                            t.data[t.data.size - 1].createTime * 1000L,
                                            t.data[0].createTime * 1000L)
                            ).orderDesc(VideoEditEntityDao.Properties.Create_time).list()

                            for (video in orderList) {
                                list.add(video.translateVideo())
                            }
                            t.data?.addAll(list)
                        } else {
                            val orderList = builder.where(VideoEditEntityDao.Properties.Create_time.between(
                                    t.data[t.data.size - 1].createTime * 1000L,
                                    t.data[0].createTime * 1000L)).orderDesc(VideoEditEntityDao.Properties.Create_time).list()
                            for (video in orderList) {
                                list.add(video.translateVideo())
                            }
                            t.data?.addAll(list)
                        }
                    }
                    // The merged list is reordered by VideoData's own natural ordering, since the
                    // local rows were only appended or prepended.
                    t.data?.sort()
                }
            }
            emitter.onSuccess(t)
        }
    }

    /**
     * Same pipeline as the recent list, but it merges locally collected drafts and sends no
     * platform type.
     */
    override fun loadCollectCreationList(pageNum: Int, pageSize: Int, currentEndTime: Long): Single<ResultData<ArrayList<VideoData>>> {
        val map = HashMap<String, Any>()
        map["pIndex"] = pageNum
        map["sOfPage"] = pageSize
        return api.loadCollectCreationList(map)
                .compose(jalveTecApiTransformer())
                .observeOn(Schedulers.io())
                .flatMap { t ->
                    loadDataBaseCollectCreationList(pageNum, t, currentEndTime)
                }.schedule()
    }

    // Merges the locally collected drafts into the server result
    private fun loadDataBaseCollectCreationList(pageNum: Int, t: ResultData<ArrayList<VideoData>>, currentEndTime: Long): Single<ResultData<ArrayList<VideoData>>> {
        return Single.create { emitter ->
            DaoManager.getInstance().clearSession()
            val draftEntityDao = DaoManager.getInstance().session.draftEntityDao
            val builder = draftEntityDao.queryBuilder()
            val list = ArrayList<VideoData>()
            // On code 403 the server data is replaced by every locally collected draft, newest
            // collect first; a CollectTime above 0 marks a draft as collected, since uncollecting
            // writes 0.
            if (t.code == 403) {
                builder.where(DraftEntityDao.Properties.CollectTime.gt(0)).orderDesc(DraftEntityDao.Properties.CollectTime)
                        .list().forEach {
                            list.add(it.translateVideo())
                        }
                t.data = list
            } else {
                if (t.data.isNullOrEmpty()) {
                    if (pageNum == 1) {
                        val orderList  = builder.where(DraftEntityDao.Properties.CollectTime.gt(0)).orderDesc(DraftEntityDao.Properties.CollectTime).list()
                        for (video in orderList) {
                            list.add(video.translateVideo())
                        }
                    } else {
                        // Later pages of an empty server result compare currentEndTime to
                        // CollectTime directly, without the 1000 factor used for video edits;
                        // loadCreationCollect writes local collect times in seconds.
                        val orderList = builder.where(DraftEntityDao.Properties.CollectTime.gt(0), 
                                DraftEntityDao.Properties.CollectTime.lt(currentEndTime))
                                .orderDesc(DraftEntityDao.Properties.CollectTime)
                                .list()
                        for (video in orderList) {
                            list.add(video.translateVideo())
                        }
                    }
                    t.data = list
                } else if (t.data.size < 10) {
                    // Same split as the video-edit merge, unscaled: with collect times [100, 90],
                    // page 1 puts local collects at 100 or later in front, then every local
                    // collect below 100 is appended.
                    val minTime = t.data[0].collectTime
                    if (pageNum == 1) {
                        val orderList = builder.where(DraftEntityDao.Properties.CollectTime.ge(minTime))
                                .orderDesc(DraftEntityDao.Properties.CollectTime)
                                .list()

                        for (video in orderList) {
                            list.add(video.translateVideo())
                        }
                        if (list.isNotEmpty()) {
                            t.data?.addAll(0, list)
                            list.clear()
                        }
                    }
                    // Built afresh because builder may already carry the page-1 condition; this
                    // query also repeats the CollectTime above 0 filter.
                    val orderList = draftEntityDao.queryBuilder()
                            .where(DraftEntityDao.Properties.CollectTime.gt(0), DraftEntityDao.Properties.CollectTime.lt(minTime))
                            .orderDesc(DraftEntityDao.Properties.CollectTime).list()
                    for (video in orderList) {
                        list.add(video.translateVideo())
                    }

                    t.data?.addAll(list)
                } else {
                    // Full pages take local collects within the server page's span; page 1 also
                    // takes those newer than the first item.
                    val orderDesc = (if (pageNum == 1) builder.whereOr(DraftEntityDao.Properties.CollectTime.ge(t.data[0].collectTime),
                            DraftEntityDao.Properties.CollectTime.between(
                            t.data[t.data.size - 1].collectTime,
                            t.data[0].collectTime))
                    else builder.where(DraftEntityDao.Properties.CollectTime.between(
                            t.data[t.data.size - 1].collectTime,
                            t.data[0].collectTime))).orderDesc(DraftEntityDao.Properties.CollectTime).list()
                    for (video in orderDesc) {
                        list.add(video.translateVideo())
                    }
                    t.data?.addAll(list)
                    // Unlike the video-edit merge, this branch sorts explicitly by collectTime,
                    // newest first.
                    t.data?.sortByDescending { it.collectTime }
                }
            }
            emitter.onSuccess(t)
        }
    }

    /**
     * A null or 0 collectTime means the item is not yet collected, so the call collects it; any
     * other value uncollects it. isDataBase chooses between the server endpoint and the local
     * draft row found by TemplateId.
     */
    override fun loadCreationCollect(id: String, collectTime: Long?, position: Int, isDataBase: Boolean): Single<ResultData<Any>> {
        return if (collectTime == null || collectTime == 0L) {
            if (!isDataBase) {
                api.loadCollectCreation(id).compose(jalveTecApiTransformer()).schedule()
            } else {
                Single.create<ResultData<Any>> { emitter ->
                    val draftEntityDao = DaoManager.getInstance().session.draftEntityDao
                    val draftEntity = draftEntityDao.queryBuilder()
                            .where(DraftEntityDao.Properties.TemplateId.eq(id))
                            .unique()
                    // Stored in seconds, the unit the collect merge compares against.
                    draftEntity.collectTime = System.currentTimeMillis() / 1000
                    // insertOrReplace returns the row id, and -1 is treated as failure.
                    val rowId = draftEntityDao.insertOrReplace(draftEntity)
                    if (rowId != -1L) {
                        emitter.onSuccess(ResultData(200, "已收藏", Any(), 0))
                    } else {
                        emitter.onError(Throwable("收藏失败"))
                    }
                }.schedule()
            }
        } else {
            if (!isDataBase) {
                api.loadUnCollectCreation(id).compose(jalveTecApiTransformer()).schedule()
            } else {
                Single.create<ResultData<Any>> { emitter ->
                    val draftEntityDao = DaoManager.getInstance().session.draftEntityDao
                    val draftEntity = draftEntityDao.queryBuilder()
                            .where(DraftEntityDao.Properties.TemplateId.eq(id))
                            .unique()
                    // Writing 0 clears the collect, which the CollectTime above 0 filters rely on.
                    draftEntity.collectTime = 0
                    val rowId = draftEntityDao.insertOrReplace(draftEntity)
                    if (rowId != -1L) {
                        emitter.onSuccess(ResultData(200, "已取消收藏", Any(), 0))
                    } else {
                        emitter.onError(Throwable("取消收藏失败"))
                    }
                }.schedule()
            }
        }
    }

    /**
     * isVideoEdit deletes the local video edit row with the given id; otherwise the server deletes
     * the creation.
     */
    override fun loadDeleteCreation(id: String, isVideoEdit: Boolean): Single<ResultData<Any>> {
        return if (isVideoEdit) {
            Single.create<ResultData<Any>> { e ->
                DaoManager.getInstance().clearSession()
                // The delete runs as one query over the matching rows, and success is reported
                // however many rows matched, including none.
                DaoManager.getInstance()
                        .session
                        .videoEditEntityDao
                        .queryBuilder()
                        .where(VideoEditEntityDao.Properties.Id.eq(id))
                        .buildDelete().executeDeleteWithoutDetachingEntities()
                e.onSuccess(ResultData(200, "删除成功", Any(), 0))
            }.schedule()
        } else {
            api.loadDeleteCreation(id).compose(jalveTecApiTransformer()).schedule()
        }
    }


    override fun loadTeamDraftList(pIndex: Int, sOfPage: Int, fPage: Int): Single<ResultData<List<TeamDraftBean>>> {
        return api.loadTeamDraftList(pIndex, sOfPage, fPage)
                .compose(jalveTecApiTransformer())
                .schedule()
    }

    override fun loadTeamDraftDetail(id: String): Single<ResultData<TeamDraftBean>> {
        return api.loadTeamDraftDetail(id)
                .compose(jalveTecApiTransformer())
                .schedule()
    }

    /**
     * Downloads a team draft and turns its JSON string into a TemplateModel ready for editing, on
     * an IO thread after the API transformer.
     */
    override fun loadTeamDraftEdit(id: String, progressCallback: ((isDownload: Int, progress: Int) -> Unit)?): Single<TemplateModel> {
        return api.loadTeamDraftEdit(id).compose(jalveTecApiTransformer())
                .observeOn(Schedulers.io())
                .flatMap {
                    val teamDraftBean = it.data
                    if (teamDraftBean != null) {
                        // The Gson instance registers SpriteConverter for Sprite, so sprite fields
                        // are built by that adapter rather than by reflection.
                        val templateModelScene  = GsonBuilder().apply {
                            registerTypeAdapter(Sprite::class.java, SpriteConverter())
                            serializeSpecialFloatingPointValues()
                        }.create().fromJson(teamDraftBean.data, TemplateModel::class.java)

                        // The model keeps the team draft's id as teamDraftUpdateId, set before
                        // prepareTemplate is called on the parsed model.
                        templateModelScene.teamDraftUpdateId = teamDraftBean.id
                        templateModelScene.prepareTemplate()
                        Single.just(templateModelScene)
                    } else {
                        // Thrown inside flatMap, so it reaches subscribers as an error of the
                        // Single.
                        throw NullPointerException("草稿数据缺失")
                    }
                }
                .schedule()
    }

    override fun loadTeamDraftUpdate(params: HashMap<String, Any>): Single<ResultData<Any>> {
        TODO("Not yet implemented")
    }

    /**
     * Marks the 412 response; because it is not an IOException, the heartbeat retry lets it end
     * the stream.
     */
    private class TeamDraftEditException(msg: String): IllegalStateException(msg)

    /**
     * Sends the team edit heartbeat and never succeeds with a value, because map turns every
     * response into an exception. Code 200 and any code other than 412 raise an IOException, which
     * retryWhen answers with a 5-second timer and a resubscription, so another request goes out;
     * 412 raises TeamDraftEditException and ends the stream. The raw code is read here, without
     * jalveTecApiTransformer. Any other non-IOException from the request also ends it, and
     * disposing the subscription stops the loop.
     */
    override fun loadTeamHeartBeat(id: String): Single<Any> {
        return api.loadTeamHeartBeat(id).map<Any> {
            when (it.code) {
                200 -> throw IOException("接收成功")
                412 -> throw TeamDraftEditException("正在有其他人编辑")
                else -> throw IOException()
            }
        }.retryWhen { errors: Flowable<Throwable> ->
            // IOExceptions keep the heartbeat going every 5 seconds, anything else ends it
            errors.flatMap { t: Throwable ->
                if (t !is IOException) {
                    JalvetecLogger.d(TAG, "心跳包 - " + t.message)

                    throw t
                } else {
                    JalvetecLogger.d(TAG, "心跳包 - " + t.message)

                    // The timer tick makes retryWhen resubscribe, which repeats the API call.
                    Flowable.timer(5000, TimeUnit.MILLISECONDS)
                }
            }
        }.schedule()
    }

    override fun loadTeamResourceList(type: Int, pIndex: Int, sOfPage: Int, fPage: Int): Single<ResultData<ArrayList<TeamResourceBean>>> {
        return api.loadTeamResourceList(type, pIndex, sOfPage, fPage)
                .compose(jalveTecApiTransformer())
                .schedule()
    }

    /**
     * Uploads the file as an octet-stream multipart part named filename, with
     * UploadFileRequestBody reporting upload progress to listener, then starts conversion using
     * the name the server returned.
     */
    override fun loadStartPPTTranslate(file: File, listener: UploadFileRequestBody.UploadListener): Single<ResultData<HashMap<String, Any>>> {
        val requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file)
        JalvetecLogger.t("uploadPPT")
        JalvetecLogger.d("getName : " + file.name)
        var body: UploadFileRequestBody? = null
        try {
            body = UploadFileRequestBody(requestBody, listener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val part = MultipartBody.Part.createFormData("filename", file.name, body)

        return api.uploadPPT(part)
                .compose(jalveTecApiTransformer())
                .observeOn(Schedulers.io())
                .flatMap {
                    // The upload result is a map whose filename entry is cast to String, so a
                    // missing or non-string value fails the chain with an exception. The server
                    // filename and the local file name are both passed to loadPPTTranslate.
                    val asJsonObject = JSONObject(it.data as Map<*, *>)
                    val filename = asJsonObject["filename"] as String
                    api.loadPPTTranslate(filename, file.name)
                }
                .compose(jalveTecApiTransformer()).schedule()
    }

    /**
     * Polls the conversion state of draftId until the converted draft arrives. startTime must be
     * in epoch milliseconds, because it is subtracted from System.currentTimeMillis().
     */
    override fun loadPPTTranslating(draftId: String, startTime: Long): Single<DraftData> {
        return api.loadPPTTranslating(draftId)
                .map {
                    // A non-200 code ends polling with DraftTranslateErrorException, which the
                    // retry below passes through.
                    if (it.code != 200) {
                        val message = "PPT转换失败code = " + it.code + " msg = " + it.msg
                        throw DraftTranslateErrorException(message)
                    }
                    if (it.data == null) {
                        // Still converting: retried below until 30 minutes have passed
                        if (System.currentTimeMillis() - startTime < 1800000) {
                            throw DraftDataNullException()
                        } else {
                            throw TimeoutException("转换时间超时")
                        }
                    } else {
                        val draftEntityDao = DaoManager.getInstance().session.draftEntityDao

                        val data = it.data
                        val asJsonObject = JSONObject(data.data)
                        // This id from the returned JSON shadows the draftId argument and names
                        // both the work folder and the saved entity.
                        val draftId = asJsonObject.getString("id")
                        val ratio = asJsonObject.getString("optimized")
                        val workDataPath = StorageConstants.getWorkDataPath(draftId)
                        val path = String.format("%s%s", workDataPath, "template.json")
                        // The draft row is only written when the JSON was saved to the file; the
                        // converted data is returned either way.
                        val saved = FileTools.saveToFile(data.data, path)
                        if (saved) {
                            // data.date is multiplied by 1000 for the entity. An optimized value
                            // of Horizontal stores 1 as the last argument, and any other value
                            // stores 2. An empty or null thumbnailUrl is stored as an empty string
                            // instead of being resolved by getRealUrl.
                            val draftEntity = DraftEntity(
                                    draftId,
                                    AccountUtils.getUserId(),
                                    data.title,
                                    if (data.thumbnailUrl.isNullOrEmpty()) "" else data.thumbnailUrl.getRealUrl(),
                                    0,
                                    data.date * 1000,
                                    path,
                                    "0",
                                    true,
                                    true,
                                    0f,
                                    0L,
                                    1,
                                    0,
                                    0,
                                    "",
                                    if (ratio == "Horizontal") 1 else 2)
                            draftEntityDao.insertOrReplace(draftEntity)
                        }
                        data
                    }
                }
                .retryWhen { errors: Flowable<Throwable> ->
                    errors.flatMap { t: Throwable ->
                        if (t !is DraftDataNullException) {
                            JalvetecLogger.d(TAG, "PPT转换其他错误:" + t.message)
                            throw t
                        } else {
                            JalvetecLogger.d(TAG, "PPT转换中")

                            // Only DraftDataNullException reaches this timer. With 5-second waits,
                            // about 360 polls fit in the 1800000 ms window before TimeoutException
                            // ends it, fewer once request time is counted.
                            Flowable.timer(5000, TimeUnit.MILLISECONDS)
                        }
                    }
                }.schedule()
    }

    override fun loadCancelPPTTranslate(draftId: String): Single<ResultData<Any>> {
        return api.loadCancelPPTTranslate(draftId)
                .compose(jalveTecApiTransformer())
                .schedule()
    }

    override fun loadModifyTitle(id: String, title: String): Single<ResultData<Any>> {
        return api.loadModifyTitle(id, title)
                .compose(jalveTecApiTransformer())
                .schedule()
    }

    /**
     * Uploads the cover image first with a no-op progress callback, then sends the uploaded
     * filename as both filename arguments of the cover update.
     */
    override fun loadModifyCover(id: String, file: File): Single<ResultData<Any>> {
        return uploadFile(file) { _, _ -> }.observeOn(Schedulers.io())
                .flatMap {
                    api.loadModifyCover(id, it.data!!.filename, it.data!!.filename)
                            .compose(jalveTecApiTransformer())
                }.schedule()
    }

    override fun loadDraftData(id: String): Single<ResultData<DraftData>> {
        TODO("Not yet implemented")
    }

    /**
     * Signals a conversion still in progress; the retryWhen in loadPPTTranslating retries only
     * this type.
     */
    inner class DraftDataNullException : NullPointerException()
    inner class DraftTranslateErrorException(msg: String) : IllegalStateException(msg)

    /**
     * Counts works by asking the server for a page of one item and adding its total to the number
     * of local video edit rows. With a server total of 12 and 3 local edits, the result data is
     * 15. The response is not passed through jalveTecApiTransformer, and the request sends a
     * platform key.
     */
    override fun requestWorksTotalNum(): Single<ResultData<Int>> {
        val params = HashMap<String, Any>().apply {
            put("platform", 1)
            put("pIndex", 1)
            put("sOfPage", 1)
        }
        return api.loadRecentCreationList(params)
            .observeOn(Schedulers.io())
            .flatMap {
                Single.create<ResultData<Int>> { e ->
                    DaoManager.getInstance().clearSession()
                    val localNum = DaoManager.getInstance()
                        .session.videoEditEntityDao.queryBuilder().count().toInt()
                    // it.total is read from the raw response; the returned ResultData always has
                    // code 200 and an empty message.
                    e.onSuccess(ResultData(200, "", it.total + localNum, 0))
                }
            }.schedule()
    }

}
