/*
 * Creates a UserApi client from the shared commonRetrofit and exposes three profile calls: submit
 * edited user info, fetch the work-use list and fetch the current user, each returned as a Single
 * of ResultData.
 */
package com.jalvetec.business.mine

import com.jalvetec.business.data.UserEntity
import com.jalvetec.business.data.mine.WorkUseBean
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.ibusiness.BaseBusiness
import com.jalvetec.business.ibusiness.IUserInfoBusiness
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.utils.schedule

import io.reactivex.Single

/**
 * Thin wrapper over UserApi. Every request here goes through jalveTecApiTransformer() first and then
 * schedule(), in that order.
 */
class UserInfoBusiness : BaseBusiness(), IUserInfoBusiness {

    /**
     * Built once per UserInfoBusiness instance, so all three methods share one client and its
     * configuration.
     */
    private val api = RetrofitMgr.commonRetrofit.create(JalveTecApi.UserApi::class.java)

    /**
     * The params map goes to the API unchanged; no keys or values are checked or added here.
     */
    override fun loadEditUserInfo(params: HashMap<String, Any>): Single<ResultData<Any>> {
        return api.loadEditUserInfo(params)
            .compose(jalveTecApiTransformer())
            .schedule()
    }

    override fun loadWorkUseList(): Single<ResultData<WorkUseBean>> {
        return api.loadWorkUseList()
            .compose(jalveTecApiTransformer())
            .schedule()
    }

    override fun loadUserInfo(): Single<ResultData<UserEntity>> {
        return api.loadUserInfo()
            .compose(jalveTecApiTransformer())
            .schedule()
    }

}
