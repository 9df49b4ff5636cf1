/*
 * Declares the contract for work-related requests, each delivering one result or an error through
 * an RxJava Single. It covers a works count, paged recent and collected video lists, draft
 * loading, delete, collect, title and cover edits, team resources and team drafts, and a PPT
 * upload, cancel and status trio. Most results come wrapped in ResultData. loadTeamDraftEdit and
 * loadPPTTranslating instead emit their model directly, and loadTeamHeartBeat's Single is
 * star-projected.
 */
package com.jalvetec.business.ibusiness

import com.jalvetec.business.core.IJalveTecBusiness
import com.jalvetec.business.data.DraftData
import com.jalvetec.business.data.VideoData
import com.jalvetec.business.data.team.TeamDraftBean
import com.jalvetec.business.data.team.TeamResourceBean
import com.jalvetec.laihuabase.http.UploadFileRequestBody
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.model.TemplateModel

import io.reactivex.Single

import java.io.File
import java.util.ArrayList
import java.util.HashMap

interface ICreationBusiness : IJalveTecBusiness {

    fun requestWorksTotalNum(): Single<ResultData<Int>>

    /**
     * The defaults for platformType (0) and pageSize (10) apply only to calls made through this
     * interface, because Kotlin does not let overrides redeclare them. pageNum and currentEndTime
     * are always supplied by the caller.
     */
    fun loadRecentCreationList(
        platformType: Int = 0,
        pageNum: Int,
        pageSize: Int = 10,
        currentEndTime: Long
    ): Single<ResultData<ArrayList<VideoData>>>

    fun loadDraftData(id: String): Single<ResultData<DraftData>>

    fun loadDeleteCreation(id: String, isVideoEdit: Boolean): Single<ResultData<Any>>

    /**
     * collectTime may be null. isDataBase defaults to false.
     */
    fun loadCreationCollect(
        id: String,
        collectTime: Long?,
        position: Int,
        isDataBase: Boolean = false
    ): Single<ResultData<Any>>

    /**
     * This list takes the same paging triple as loadRecentCreationList, without the platform
     * argument.
     */
    fun loadCollectCreationList(
        pageNum: Int,
        pageSize: Int = 10,
        currentEndTime: Long
    ): Single<ResultData<ArrayList<VideoData>>>

    fun loadModifyTitle(id: String, title: String): Single<ResultData<Any>>

    fun loadModifyCover(id: String, file: File): Single<ResultData<Any>>

    fun loadTeamResourceList(
        type: Int,
        pIndex: Int,
        sOfPage: Int,
        fPage: Int
    ): Single<ResultData<ArrayList<TeamResourceBean>>>

    fun loadTeamDraftList(
        pIndex: Int,
        sOfPage: Int,
        fPage: Int
    ): Single<ResultData<List<TeamDraftBean>>>

    fun loadTeamDraftUpdate(params: HashMap<String, Any>): Single<ResultData<Any>>

    fun loadTeamDraftDetail(id: String): Single<ResultData<TeamDraftBean>>

    /**
     * The callback is nullable and receives two Ints, a flag named isDownload and a progress
     * value. The Single emits a bare TemplateModel, with no ResultData wrapper.
     */
    fun loadTeamDraftEdit(
        id: String,
        progressCallback: ((isDownload: Int, progress: Int) -> Unit)?
    ): Single<TemplateModel>

    /**
     * The star projection gives callers no usable element type, so they can only react to success
     * or failure.
     */
    fun loadTeamHeartBeat(id: String): Single<*>

    /**
     * The listener is non-null and is typed to UploadFileRequestBody's upload callback. The result
     * is a string-keyed map inside ResultData.
     */
    fun loadStartPPTTranslate(file: File, listener: UploadFileRequestBody.UploadListener): Single<ResultData<HashMap<String, Any>>>

    fun loadCancelPPTTranslate(draftId: String): Single<ResultData<Any>>

    /**
     * This takes the draftId plus a start time and emits DraftData without a ResultData wrapper,
     * unlike loadCancelPPTTranslate.
     */
    fun loadPPTTranslating(draftId: String, startTime: Long): Single<DraftData>
}
