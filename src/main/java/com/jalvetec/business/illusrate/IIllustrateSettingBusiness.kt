/*
 * Declares one paged VirtualBgBean request. Through this interface, the page size defaults to 50
 * and the type defaults to 3.
 */
package com.jalvetec.business.illusrate

import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.model.VirtualBgBean

import io.reactivex.Single

interface IIllustrateSettingBusiness {

    fun requestVirtualBgList(
        pIndex: Int,
        sOfPage: Int = 50,
        type: Int = 3
    ): Single<ResultData<List<VirtualBgBean>>>
}
