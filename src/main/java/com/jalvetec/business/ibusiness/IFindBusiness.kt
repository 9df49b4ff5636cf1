/*
 * Declares one query that takes a free-form string-keyed parameter map and emits a TemplateData
 * list wrapped in ResultData.
 */
package com.jalvetec.business.ibusiness

import com.jalvetec.business.core.IJalveTecBusiness
import com.jalvetec.business.data.TemplateData
import com.jalvetec.laihuabase.model.ResultData

import io.reactivex.Single

import java.util.HashMap

interface IFindBusiness : IJalveTecBusiness {

    fun requestFindList(params: HashMap<String, Any>): Single<ResultData<List<TemplateData>>>
}
