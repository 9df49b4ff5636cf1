/*
 * Implements the virtual-background query. It calls the illustrate Retrofit API with the page
 * index and passes the resulting Single through BaseBusiness's API transformer and then the
 * schedule extension.
 */
package com.jalvetec.business.illusrate

import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.ibusiness.BaseBusiness
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.model.VirtualBgBean
import com.jalvetec.laihuabase.utils.schedule

import io.reactivex.Single

class IllustrateSettingBusiness : BaseBusiness(), IIllustrateSettingBusiness {
    /**
     * The API proxy is created once per instance from RetrofitMgr's common Retrofit, so repeated
     * calls on one instance reuse it.
     */
    private val api =
        RetrofitMgr.getCommonRetrofit().create(JalveTecApi.IllustrateApi::class.java)

    /**
     * Kotlin overrides cannot redeclare defaults, so callers going through
     * IIllustrateSettingBusiness still get 50 and 3 when they omit those arguments.
     */
    override fun requestVirtualBgList(
        pIndex: Int,
        sOfPage: Int,
        type: Int
    ): Single<ResultData<List<VirtualBgBean>>> {
        // The result first goes through jalveTecApiTransformer(), and then schedule() is applied to
        // the transformed Single.
        return api.loadVirtualBgList(pIndex)
            .compose(jalveTecApiTransformer())
            .schedule()
    }
}
