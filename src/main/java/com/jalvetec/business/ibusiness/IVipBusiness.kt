/*
 * Declares three VIP requests: a level list, feature limits and a payload-free set call.
 * requestVipList accepts a null isEdu.
 */
package com.jalvetec.business.ibusiness

import com.jalvetec.business.core.IJalveTecBusiness
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.pay.entity.VIPFeatureEntity
import com.jalvetec.laihuabase.pay.entity.VIPLevelEntity

import io.reactivex.Single

interface IVipBusiness: IJalveTecBusiness {

    fun requestVipList(isEdu: Int?): Single<ResultData<List<VIPLevelEntity>>>

    fun requestVipFunctionLimit(): Single<ResultData<List<VIPFeatureEntity>>>

    fun requestSetNewVipTime(): Single<ResultData<Any>>
}
