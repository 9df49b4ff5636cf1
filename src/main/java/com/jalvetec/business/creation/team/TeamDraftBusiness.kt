/*
 * Wraps the team-draft endpoints of a Retrofit CreationApi in Rx Singles, passing most responses
 * through jalveTecApiTransformer and schedule(). Opening a draft parses its JSON into a
 * TemplateModel and loads it into the shared SceneEntitySetMgr and TeamCoopMgr. A save with
 * isUpdate 1 later reads the change JSON and cover scene back from those managers, so a draft must
 * be opened before it can be saved that way. The heartbeat keeps polling and ends only with an
 * error.
 */
package com.jalvetec.business.creation.team

import com.google.gson.GsonBuilder
import com.jalvetec.business.data.team.TeamDraftBean
import com.jalvetec.business.data.team.TeamDraftEditBean
import com.jalvetec.business.data.team.TeamResourceBean
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.http.uploadFileSyn
import com.jalvetec.business.ibusiness.BaseBusiness
import com.jalvetec.business.ibusiness.ITeamDraftBusiness
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.SpriteConverter
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.utils.TemplateTools
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

class TeamDraftBusiness : BaseBusiness(), ITeamDraftBusiness {
    private val api : JalveTecApi.CreationApi

    init {
        api = RetrofitMgr.commonRetrofit.create(JalveTecApi.CreationApi::class.java)
    }

    /**
     * Unlike the other calls, this does not go through jalveTecApiTransformer.
     */
    override fun loadTeamDraftList(pIndex: Int, sOfPage: Int, fPage: Int): Single<ResultData<List<TeamDraftBean>>> {
        return api.loadTeamDraftList(pIndex, sOfPage, fPage)
            .schedule()
    }

    override fun loadTeamDraftDetail(id : String) : Single<ResultData<TeamDraftBean>> {
        return api.loadTeamDraftDetail(id).compose(jalveTecApiTransformer()).schedule()
    }

    override fun loadTeamDraftOpen(id: String, isDev: Boolean, source: String): Single<TeamDraftEditBean> {
        return api.loadTeamDraftEdit(id).compose(jalveTecApiTransformer())
            .observeOn(Schedulers.io())
            .flatMap {
                // A response without data ends the Single with this NullPointerException instead
                // of emitting a bean.
                val teamDraft = it.data ?: throw NullPointerException("草稿数据缺失")
                // The raw JSON string, not the parsed model, is what TeamCoopMgr.init receives.
                val originJson = teamDraft.data
                // SpriteConverter handles Sprite fields. Special floating-point values such as NaN
                // are allowed when this Gson serializes.
                val gson = GsonBuilder()
                    .registerTypeAdapter(Sprite::class.java, SpriteConverter())
                    .serializeSpecialFloatingPointValues()
                    .create()
                val templateModel = gson.fromJson(teamDraft.data,TemplateModel::class.java)
                templateModel.teamDraftUpdateId = teamDraft.id
                templateModel.prepareTemplate()
                TeamCoopMgr.init(originJson)
                // Each open gives the local template a new random id, while teamDraftUpdateId
                // keeps the server draft id. The cover path in loadTeamDraftUpdate is built from
                // this random id.
                val uuid = UUID.randomUUID().toString()
                templateModel.id = uuid
                SceneEntitySetMgr.setTemplateData(templateModel, 0, false, templateModel.templateId, 0L, 0)
                SceneEntitySetMgr.setSource(source)
                Single.just(TeamDraftEditBean(templateModel.teamDraftUpdateId, isDev))
            }.schedule()
    }

    /**
     * Only non-null optional arguments go into the body, so with only id given the body holds just
     * "id".
     */
    override fun loadTeamDraftUpdate(id: String, title: String?, duration: Int?, isQuit : Int?, isUpdate : Int?) : Single<ResultData<Any>> {
        val body = HashMap<String, Any>()
        body["id"] = id
        title?.let { body["title"] = it }
        duration?.let { body["duration"] = it }
        isQuit?.let { body["isQuit"] = it }
        isUpdate?.let { body["isUpdate"] = it }
        // Only isUpdate == 1 attaches the changed JSON and a cover. Any other value, or null,
        // sends the body as built.
        if (isUpdate != null && isUpdate == 1) {
            return Single.create<String> {
                val originJson = TeamCoopMgr.getTemplateChangeJson()
                // An empty change JSON fails with JSONNullPointerException and no request is sent.
                if (originJson.isNotEmpty()) {
                    it.onSuccess(originJson)
                }else {
                    it.onError(TeamDraftPresenter.JSONNullPointerException("没有更改草稿"))
                }
            }.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap {
                    body["data"] = it
                    // Draws the cover from the first scene of the current template, so that
                    // template must have at least one scene.
                    val thumbnailBitmap = TemplateTools.createSceneDraftCover(
                        SceneEntitySetMgr.mTemplateModel.resolution,
                        SceneEntitySetMgr.mTemplateModel.scenes[0]
                    )
                    val path = StorageConstants.getWorkDraftCoverPath(SceneEntitySetMgr.mTemplateModel.id, false)
                    // If the bitmap is invalid, or the upload returns null, the update is still
                    // sent, just without thumbnailUrl.
                    if (ImageUtils.isValidateBitmap(thumbnailBitmap)) {
                        FileTools.saveToFile(thumbnailBitmap!!, path)
                        // 上传缩略图
                        val thumbnailResultData = uploadFileSyn(path)
                        thumbnailResultData?.let {
                            body["thumbnailUrl"] = it.data.thumbnailName
                        }
                    }
                    return@flatMap api.loadTeamDraftUpdate(body)
                        .compose(jalveTecApiTransformer())
                }.schedule()
        }
        return api.loadTeamDraftUpdate(body).compose(jalveTecApiTransformer()).schedule()
    }

    override fun loadTeamHeartBeat(id: String): Single<Void> {
        // Every response code becomes an error. 412 raises TeamDraftEditException; 200 and all
        // other codes raise IOException.
        return api.loadTeamHeartBeat(id).map<Void> {
            when(it.code) {
                // 412：其他人正在编辑该草稿
                412 -> {
                    throw TeamDraftEditException("正在有其他人编辑")
                }
                200 -> {
                    throw IOException("接收成功")
                }
                else -> {
                    throw IOException()
                }
            }
        }.retryWhen {t ->
            t.flatMap {
                // A non-IOException, such as the 412 case, is rethrown and ends the stream. An
                // IOException waits 5000 ms and resubscribes, so a 200 means another heartbeat
                // five seconds later.
                if (it !is IOException) {
                    JalvetecLogger.d(TAG, "心跳包 - ${it.message}")
                    throw it
                }else {
                    JalvetecLogger.d(TAG, "心跳包 - ${it.message}")
                    Flowable.timer(5000,
                        TimeUnit.MILLISECONDS)
                }
            }
        }.schedule()
    }

    override fun loadTeamResourceList(
        type: Int,
        pIndex: Int,
        sOfPage: Int,
        fPage: Int
    ): Single<ResultData<ArrayList<TeamResourceBean>>> {
        return api.loadTeamResourceList(type,pIndex,sOfPage, fPage).compose(jalveTecApiTransformer()).schedule()
    }

    override fun loadTeamDraftChange(): Single<Boolean> {
        // Calls TeamCoopMgr on the subscribing thread, since neither subscribeOn nor schedule() is
        // applied here.
        return Single.create<Boolean> {
            val change = TeamCoopMgr.getTeamDraftChange()
            it.onSuccess(change)
        }
    }

    /**
     * Marks the 412 "someone else is editing" heartbeat result, so it is the error that stops the
     * heartbeat retry loop.
     */
    class TeamDraftEditException(msg : String) : IllegalStateException(msg)
}
