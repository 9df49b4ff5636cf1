/*
 * Fetches the find list as TemplateData items through the FindApi Retrofit service. Each response
 * goes through jalveTecApiTransformer and then schedule() before it is returned as a Single.
 */
package com.jalvetec.business.find

import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.ibusiness.BaseBusiness
import com.jalvetec.business.ibusiness.IFindBusiness
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.utils.schedule
import io.reactivex.Single

class FindBusiness : BaseBusiness(),IFindBusiness {

    /**
     * Built once for each FindBusiness from the common Retrofit instance.
     */
    private val api = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.FindApi::class.java)


    override fun requestFindList(params: HashMap<String, Any>):Single<ResultData<List<TemplateData>>> {
        return api.requestFindList(params).compose(jalveTecApiTransformer()).schedule()
    }
}
