/*
 * Wraps VIP requests: each method makes one call on the VipApi proxy, applies
 * jalveTecApiTransformer and then schedule, in that order, and returns the Single without further
 * handling.
 */
package com.jalvetec.business.vip

import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.ibusiness.BaseBusiness
import com.jalvetec.business.ibusiness.IVipBusiness
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.pay.entity.VIPFeatureEntity
import com.jalvetec.laihuabase.pay.entity.VIPLevelEntity
import com.jalvetec.laihuabase.utils.schedule

import io.reactivex.Single

class VipBusiness: BaseBusiness(), IVipBusiness {

    /**
     * Built from RetrofitMgr.commonRetrofit when the instance is constructed; all three requests
     * below use it.
     */
    private val api = RetrofitMgr.commonRetrofit.create(JalveTecApi.VipApi::class.java)

    /**
     * isEdu is passed to the request as given, null included.
     */
    override fun requestVipList(isEdu: Int?): Single<ResultData<List<VIPLevelEntity>>> =
        api.requestVipList(isEdu)
           .compose(jalveTecApiTransformer())
            .schedule()

    override fun requestVipFunctionLimit(): Single<ResultData<List<VIPFeatureEntity>>> =
        api.requestVipFunctionLimit()
            .compose(jalveTecApiTransformer())
            .schedule()

    override fun requestSetNewVipTime(): Single<ResultData<Any>> =
        api.requestSetNewVipTime()
            .compose(jalveTecApiTransformer())
            .schedule()

}
