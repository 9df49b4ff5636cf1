/*
 * Drives the team draft screens: each public method builds one request through the creation API
 * from RetrofitMgr, runs it through schedule(), and reports the outcome to the view through the
 * matching callback with a success flag or code. Every subscription is passed to addDisposable,
 * and the heartbeat subscription is also kept in heartBeatDisposable so it can be cancelled on its
 * own. loadTeamDraftEdit parses the server template and hands it to SceneEntitySetMgr. The update
 * and web save methods read SceneEntitySetMgr.mTemplateModel and the change JSON from TeamCoopMgr,
 * so they expect a template with at least one scene to be loaded there first.
 */
package com.jalvetec.business.creation.team

import android.annotation.SuppressLint
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.http.uploadFileSyn
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.SpriteConverter
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.utils.TemplateTools
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.xlog.JalvetecLogger
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

class TeamDraftPresenter(val view: TeamDraftContract.ITeamDraftView) : BasePresenter() {

    @SuppressLint("CheckResult")
    fun loadTeamDraftList(pIndex: Int,
                          sOfPage: Int = 10,
                          fPage: Int = 10) {
        val disposable = RetrofitMgr.commonRetrofit.create(JalveTecApi.CreationApi::class.java)
                .loadTeamDraftList(pIndex, sOfPage, fPage)
                .schedule()
                .subscribe(
                        {
                            view.onTeamDraftList(true, it.data, it.code, it.msg)
                        },
                        {
                            // A failed request always reports code 404 with the throwable's
                            // message, whatever the real cause was.
                            view.onTeamDraftList(false, null, 404, it.message)
                        }
                )

        addDisposable(disposable)
    }

    @SuppressLint("CheckResult")
    fun loadTeamDraftDetail(id: String) {
        val disposable = RetrofitMgr.commonRetrofit.create(JalveTecApi.CreationApi::class.java)
                .loadTeamDraftDetail(id)
                .schedule()
                .subscribe(
                        {
                            view.onTeamDraftDetail(true, it.data, it.msg)
                        },
                        {
                            view.onTeamDraftDetail(false, null, it.message)
                        }
                )

        addDisposable(disposable)
    }

    @SuppressLint("CheckResult")
    fun loadTeamWorkList(pIndex: Int,
                         sOfPage: Int = 10,
                         fPage: Int = 10) {
        val disposable = RetrofitMgr.commonRetrofit.create(JalveTecApi.CreationApi::class.java)
                .loadTeamWorkList(pIndex, sOfPage, fPage)
                .schedule()
                .subscribe(
                        {
                            // Both branches pass an empty message, so the view only learns success
                            // or failure from the flag.
                            view.onTeamWorkList(true, it.data, "")
                        },
                        {
                            view.onTeamWorkList(false, null, "")
                        }
                )

        addDisposable(disposable)
    }

    @SuppressLint("CheckResult")
    fun loadTeamDraftEdit(id: String, isDev: Boolean) {
        // Written inside flatMap and read in the success callback, so the view gets the raw server
        // JSON alongside the parsed model.
        var templateJson: String? = null
        val flowable = RetrofitMgr.commonRetrofit.create(JalveTecApi.CreationApi::class.java)
                .loadTeamDraftEdit(id)
                .observeOn(Schedulers.io())
                .flatMap {
                    if (it.data != null) {
                        val dataBean = it.data
                        templateJson = dataBean.data
                        // Sprite fields are parsed with SpriteConverter, so sprites follow that
                        // converter's rules rather than Gson's default field mapping.
                        val templateModel = GsonBuilder()
                                .registerTypeAdapter(Sprite::class.java, SpriteConverter())
                                .serializeSpecialFloatingPointValues()
                                .create()
                                .fromJson(dataBean.data, TemplateModel::class.java)
                        // The server draft id is stored on the model before prepareTemplate, and
                        // it is what the success callback hands back to the view as the draft id.
                        templateModel.teamDraftUpdateId = dataBean.id
                        templateModel.prepareTemplate()
                        Single.just(templateModel)
                    } else if (it.code == 412) {
                        throw NullPointerException(it.msg)
                    } else throw NullPointerException("草稿数据缺失")
                }
                .schedule()
        val disposable = flowable
                .subscribe(
                        {
                            // The model gets a fresh random id on every load, so
                            // StorageConstants.getWorkDraftCoverPath in the save methods builds
                            // its cover path from this id rather than from the server draft id.
                            val templateId = UUID.randomUUID().toString()
                            it.id = templateId
                            SceneEntitySetMgr.setTemplateData(it, fromType = 0, isFromTemp = false,
                                    templateId = it.templateId, cTime = 0L)
                            view.onTeamDraftEdit(true, it.teamDraftUpdateId, "", templateJson, isDev)
                        },
                        {
                            // A parse failure from Gson is replaced by a fixed message; other
                            // errors pass their own message through.
                            val msg = if (it is JsonSyntaxException) "草稿数据损坏" else it.message
                            view.onTeamDraftEdit(false, null, msg, null, isDev)
                        }
                )
        addDisposable(disposable)
    }

    @SuppressLint("CheckResult")
    fun loadTeamDraftUpdate(
        id: String,
        title: String? = null,
        duration: Int? = null,
        isQuit: Int? = null,
        isUpdate: Int? = null
    ) {
        // Only non-null arguments are sent. For example, id "a" and duration 30 with the rest null
        // gives {id=a, duration=30}.
        val postMap = HashMap<String, Any>().apply {
            put("id", id)
            title?.let {
                put("title", title)
            }
            duration?.let {
                put("duration", duration)
            }
            isQuit?.let {
                put("isQuit", isQuit)
            }
            isUpdate?.let {
                put("isUpdate", isUpdate)
            }
        }
        val api = RetrofitMgr.commonRetrofit.create(JalveTecApi.CreationApi::class.java)
        // Only isUpdate == 1 uploads changes and a cover; null or any other value sends just the
        // metadata in postMap.
        if (isUpdate == null || isUpdate != 1) {
            //只提交草稿信息
            val disposable = api
                    .loadTeamDraftUpdate(postMap)
                    .schedule()
                    .subscribe(
                            { view.onTeamDraftUpdate(true, 0, "") },
                            { view.onTeamDraftUpdate(false, 0, "") }
                    )
            addDisposable(disposable)
        } else {
            //提交草稿改动和封面
            val disposable = Single.create<String> {
                val json = TeamCoopMgr.getTemplateChangeJson()
                if (json.isNotEmpty()) it.onSuccess(json)
                else it.onError(JSONNullPointerException("没有更改草稿"))
            }
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .flatMap {
                        postMap["data"] = it
                        // Reads scenes[0], so a template with no scenes throws here and reaches
                        // the error callback.
                        val bitmap = TemplateTools.createSceneDraftCover(
                            SceneEntitySetMgr.mTemplateModel.resolution, SceneEntitySetMgr.mTemplateModel.scenes[0]
                        )
                        val coverPhotoPath = StorageConstants.getWorkDraftCoverPath(SceneEntitySetMgr.mTemplateModel.id, false)
                        // The cover is optional: an invalid bitmap, or an upload that returns
                        // null, still posts the update, just without thumbnailUrl.
                        if (ImageUtils.isValidateBitmap(bitmap)) {
                            FileTools.saveToFile(bitmap!!, coverPhotoPath)
                            uploadFileSyn(coverPhotoPath)?.let {
                                postMap["thumbnailUrl"] = it.data.thumbnailName
                            }
                        }
                        api.loadTeamDraftUpdate(postMap)
                    }
                    .schedule()
                    .subscribe(
                            { view.onTeamDraftUpdate(true, 1, "") },
                            { view.onTeamDraftUpdate(false, 1, it.message) }
                    )
            addDisposable(disposable)
        }
    }

    /**
     * Overwritten on each loadTeamHeartBeat call, so only the latest heartbeat can be cancelled
     * through loadCancelTeamHeartBeat.
     */
    private var heartBeatDisposable: Disposable? = null

    @SuppressLint("CheckResult")
    fun loadTeamHeartBeat(id: String) {
        val disposable = RetrofitMgr
                .commonRetrofit
                .create(JalveTecApi.CreationApi::class.java)
                .loadTeamHeartBeat(id)
                .map {
                    // Every response code throws. Code 200 and unknown codes become IOException,
                    // which retryWhen turns into another request after 5 seconds, so the heartbeat
                    // repeats for as long as the server answers. Code 412 becomes
                    // TeamDraftEditException and ends the loop.
                    when (it.code) {
                        200 -> throw IOException("接收成功")
                        412 -> throw TeamDraftEditException("正在有其他人编辑")
                        else -> throw IOException()
                    }
                }
                .retryWhen {
                    // Network failures that are IOExceptions are retried the same way. Any other
                    // throwable is re-emitted as an error, which reaches the error callback and
                    // reports code 412.
                    it.flatMap {
                        when (it) {
                            is IOException -> {
                                JalvetecLogger.d(TAG, "心跳包 - ${it.message}")
                                Flowable.timer(5000, TimeUnit.MILLISECONDS)
                            }
                            else -> {
                                JalvetecLogger.d(TAG, "心跳包 - ${it.message}")
                                Flowable.error(it)
                            }
                        }
                    }
                }
                .schedule()
                .subscribe(
                        {
                            view.onTeamDraftHeartBeat(200, "心跳包发送成功")
                        },
                        {
                            view.onTeamDraftHeartBeat(412, "心跳包发送失败:${it.message}")
                        }
                )

        heartBeatDisposable = disposable
        addDisposable(disposable)
    }

    fun loadCancelTeamHeartBeat() {
        // Passes the stored heartbeat subscription to the base presenter's remove; it does nothing
        // if no heartbeat was started.
        heartBeatDisposable?.let { remove(it) }
    }

    @SuppressLint("CheckResult")
    fun loadTeamResourceList(type: Int, pIndex: Int, sOfPage: Int = 10, fPage: Int = 10) {
        val disposable = RetrofitMgr.commonRetrofit.create(JalveTecApi.CreationApi::class.java)
                .loadTeamResourceList(type, pIndex, sOfPage, fPage)
                .schedule()
                .subscribe(
                        {
                            view.onTeamResource(true, it.data, "")
                        },
                        {
                            // A failure reports null data and an empty message, just like the work
                            // list.
                            view.onTeamResource(false, null, "")
                        }
                )
        addDisposable(disposable)
    }

    fun loadTeamDraftChange() {
        // The change flag is computed inside the Single, so an exception from TeamCoopMgr reaches
        // the error callback and is reported as false.
        val disposable = Single.create<Boolean> {
            it.onSuccess(TeamCoopMgr.getTeamDraftChange())
        }
                .schedule()
                .subscribe(
                        { view.onTeamDraftChange(it) },
                        { view.onTeamDraftChange(false) }
                )
        addDisposable(disposable)
    }


    @SuppressLint("CheckResult")
    fun loadWebDraftSaveSyn(projectId: String, isHidden: Int = 1) {
        val api = RetrofitMgr.commonRetrofit.create(JalveTecApi.CreationApi::class.java)
        val postMap = HashMap<String, Any>().apply {
            // An empty projectId leaves the key out of the request entirely; hidden is always sent
            // and defaults to 1.
            if (projectId.isNotEmpty()) put("projectId", projectId)
            put("hidden", isHidden)
        }
        val disposable = Single.create<String> {
            val json = TeamCoopMgr.getTemplateChangeJson()
            if (json.isNotEmpty()) it.onSuccess(json)
            else it.onError(JSONNullPointerException("没有更改草稿"))
        }
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap {
                    postMap["data"] = it
                    val bitmap = TemplateTools.createSceneDraftCover(
                        SceneEntitySetMgr.mTemplateModel.resolution, SceneEntitySetMgr.mTemplateModel.scenes[0]
                    )
                    val coverPhotoPath = StorageConstants.getWorkDraftCoverPath(SceneEntitySetMgr.mTemplateModel.id, false)
                    // Total length is the sum of the scene durations. For example, scenes of 2.5
                    // and 3 give times = 5.5.
                    var times = 0f
                    SceneEntitySetMgr.mTemplateModel.scenes.forEach { times += it.duration }
                    postMap["times"] = times
                    postMap["title"] = SceneEntitySetMgr.mTemplateModel.title
                    // As in loadTeamDraftUpdate, a missing cover or failed upload leaves out
                    // thumbnailUrl but still posts the save.
                    if (ImageUtils.isValidateBitmap(bitmap)) {
                        FileTools.saveToFile(bitmap!!, coverPhotoPath)
                        uploadFileSyn(coverPhotoPath)?.let {
                            postMap["thumbnailUrl"] = it.data.thumbnailName
                        }
                    }
                    api.loadWebDraftSaveSyn(postMap)
                }
                .schedule()
                .subscribe(
                        { view.onWebDraftSaveSyn(true, it, "") },
                        { view.onWebDraftSaveSyn(false, null, it.message) }
                )
        addDisposable(disposable)
    }

    /**
     * Extends IllegalStateException rather than IOException, so the heartbeat's retryWhen re-emits
     * it as an error instead of scheduling another attempt.
     */
    class TeamDraftEditException(msg: String) : IllegalStateException(msg)

    /**
     * Signals that TeamCoopMgr had no change JSON to submit; it is raised as the chain's error
     * before any upload or request is made.
     */
    class JSONNullPointerException(msg: String) : NullPointerException(msg)
}
