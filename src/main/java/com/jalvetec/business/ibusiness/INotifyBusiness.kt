/*
 * Declares one request, paged by pIndex, that emits a SysMsgData list wrapped in ResultData.
 */
package com.jalvetec.business.ibusiness

import com.jalvetec.business.core.IJalveTecBusiness
import com.jalvetec.business.data.SysMsgData
import com.jalvetec.laihuabase.model.ResultData

import io.reactivex.Single

interface INotifyBusiness : IJalveTecBusiness {

    fun requestSystemMsg(pIndex: Int) : Single<ResultData<List<SysMsgData>>>
}
