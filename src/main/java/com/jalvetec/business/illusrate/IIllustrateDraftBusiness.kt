/*
 * Declares illustrate-draft requests: paged listing, delete, copy, rename, save, total count,
 * upload with progress, and detail. Each yields ResultData inside a Single.
 */
package com.jalvetec.business.illusrate

import android.view.View

import com.jalvetec.business.data.DraftUploadData
import com.jalvetec.business.data.illustrate.IllustrateDraftEntity
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.model.illustrate.IllustrateDraftModel

import io.reactivex.Single

/**
 * Unlike the ibusiness interfaces, this one does not extend IJalveTecBusiness.
 */
interface IIllustrateDraftBusiness {

    /**
     * The list arrives as a MutableList, so callers may edit it in place.
     */
    fun requestIllustrateDraftList(
        platform: Int,
        pageNum: Int,
        currentEndTime: Long
    ): Single<ResultData<MutableList<IllustrateDraftEntity>>>

    fun requestDeleteIllustrateDraft(id: String, platform: Int): Single<ResultData<Any>>

    fun requestCopyIllustrateDraft(id: String, platform: Int): Single<ResultData<Any>>

    fun requestModifyIllustrateDraftTitle(
        id: String,
        platform: Int,
        title: String
    ): Single<ResultData<Any>>

    /**
     * draftId may be null. vCover is an optional View that defaults to null.
     */
    fun requestSaveIllustrateDraft(
        draftId: String?,
        model: IllustrateDraftModel,
        vCover: View? = null
    ): Single<ResultData<IllustrateDraftEntity>>

    fun requestIllDraftTotal(): Single<ResultData<Int>>

    /**
     * The progress callback is required and receives the current and total counts.
     */
    fun requestUploadIllustrateDraft(
        id: String,
        progress: ((current: Int, total: Int) -> Unit)
    ): Single<ResultData<DraftUploadData>>

    /**
     * The IllustrateDraftModel emitted here has the same type that requestSaveIllustrateDraft
     * accepts as its model argument.
     */
    fun requestIllustrateDraftDetail(id: String, platform: Int): Single<ResultData<IllustrateDraftModel>>
}
