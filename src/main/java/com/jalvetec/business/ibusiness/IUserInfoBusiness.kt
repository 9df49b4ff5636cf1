/*
 * Declares the signed-in user's profile calls, each an RxJava Single of ResultData.
 */
package com.jalvetec.business.ibusiness

import com.jalvetec.business.core.IJalveTecBusiness
import com.jalvetec.business.data.UserEntity
import com.jalvetec.business.data.mine.WorkUseBean
import com.jalvetec.laihuabase.model.ResultData
import io.reactivex.Single

/**
 * The signed-in user's profile.
 */
interface IUserInfoBusiness : IJalveTecBusiness {

    /**
     * Edits are sent as a free-form map, and the response data is untyped Any.
     */
    fun loadEditUserInfo(params: HashMap<String, Any>): Single<ResultData<Any>>

    fun loadWorkUseList(): Single<ResultData<WorkUseBean>>

    fun loadUserInfo(): Single<ResultData<UserEntity>>
}
