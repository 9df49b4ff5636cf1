/*
 * Declares one request that turns a file path into a SubtitleBean list. It reports block uploads
 * to a required listener and steps to an optional Int callback.
 */
package com.jalvetec.business.ibusiness

import com.jalvetec.business.core.IJalveTecBusiness
import com.jalvetec.business.data.SubtitleBean
import com.jalvetec.laihuabase.http.UploadFileRequestBody
import com.jalvetec.laihuabase.model.ResultData

import io.reactivex.Single

interface ISubtitleBusiness : IJalveTecBusiness {

    fun requestVoiceXSubtitle(
        path: String,
        pickUp: Boolean,
        blockListener: UploadFileRequestBody.BlockUploadListener,
        stepListener: ((Int) -> Unit)? =null
    ): Single<ResultData<List<SubtitleBean>>>
}
