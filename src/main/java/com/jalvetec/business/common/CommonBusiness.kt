/*
 * Wraps the common server endpoints for banners, upgrade info and config info as Single results,
 * each passed through jalveTecApiTransformer. Banner and upgrade requests also go through
 * schedule().
 */
package com.jalvetec.business.common

import com.jalvetec.business.data.BannerData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.ibusiness.BaseBusiness
import com.jalvetec.business.ibusiness.ICommonBusiness
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.upgrade.UpdateInfoEntity
import com.jalvetec.laihuabase.utils.schedule
import io.reactivex.Single

class CommonBusiness : BaseBusiness(), ICommonBusiness {

    /**
     * One API proxy is created per instance and shared by all three requests.
     */
    private val api: JalveTecApi.CommonApi =
        RetrofitMgr.commonRetrofit.create(JalveTecApi.CommonApi::class.java)

    override fun requestBanner(category: Int): Single<ResultData<List<BannerData>>> {
        // jalveTecApiTransformer runs before schedule(), so its work follows the scheduling that
        // schedule() applies.
        return api.requestBanner(category).compose(jalveTecApiTransformer())
        .schedule()
    }

    override fun requestUpgradeVersion(): Single<ResultData<UpdateInfoEntity>> {
        return api.requestUpgradeVersion().compose(jalveTecApiTransformer())
            .schedule()
    }

    /**
     * Unlike the other two requests, no schedule() is applied, so any scheduling is left to the
     * caller.
     */
    override fun requestConfigInfo(type: Int): Single<ResultData<Any>> {
        return api.requestConfigInfo(type).compose(jalveTecApiTransformer())
    }
    /**
     * Category codes for requestBanner and type codes for requestConfigInfo, sent to the server as
     * given.
     */
    companion object {
        const val BANNER_TYPE_VIP = 15
        const val BANNER_TYPE_VIP_PROMOTION = 23
        const val CONFIG_TYPE_LAUNCHER_INFO_CODE = 5
        const val CONFIG_TYPE_ADVERTISEMENT_CODE = 7
        const val CONFIG_TYPE_VIP_CODE = 14
    }
}
