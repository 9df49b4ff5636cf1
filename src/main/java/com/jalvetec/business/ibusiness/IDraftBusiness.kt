/*
 * Declares the draft contract: copy, rename, paged list, delete, open as a model or as a web
 * string, upload with progress, and a resource-download step. Every call completes through an
 * RxJava Single.
 */
package com.jalvetec.business.ibusiness

import com.jalvetec.business.core.IJalveTecBusiness
import com.jalvetec.business.data.DraftEntity
import com.jalvetec.business.data.DraftUploadData
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.model.TemplateModel

import io.reactivex.Single

interface IDraftBusiness : IJalveTecBusiness {
    /**
     * 复制草稿
     */
    fun loadCopyDraft(id: String, platform: Int, direction: Int): Single<ResultData<String>>

    /**
     * 修改草稿名称
     */
    fun requestModifyDraftTitle(id: String, platform: Int, title: String): Single<ResultData<Any>>

    /**
     * 草稿列表
     */
    fun loadDraftList(
        platform: Int,
        pageNum: Int = 1,
        currentEndTime: Long = 0L,
        direction: Int = 0
    ): Single<ResultData<List<DraftEntity>>>

    /**
     * 删除草稿
     */
    fun loadDeleteDraft(id: String, platform: Int): Single<ResultData<Any>>

    /**
     * 请求草稿详情
     */
    fun loadOpenDraft(
        id: String,
        isLocal : Boolean = false,
        source : String = "作品-打开草稿"
    ): Single<TemplateModel>

    /**
     * 请求草稿详情（Web）
     */
    fun loadOpenWebDraft(id: String, source: String = "作品-web草稿编辑"): Single<String>

    /**
     * 上传草稿
     */
    fun loadUploadDraft(id: String, isHiddenCloud: Boolean, progress: (Int, Int) -> Unit): Single<DraftUploadData>

    /**
     *  请求是否需要下载资源
     */
    fun requestOpenDraftDownloadResource(model: TemplateModel, progressCallback:(Int, Int) -> Unit): Single<ResultData<TemplateModel>>
}
