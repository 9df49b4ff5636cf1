/*
 * Fetches system messages for a page index through the notify API created from the shared common
 * Retrofit instance. The result passes first through the base class's jalveTecApiTransformer and
 * then through schedule() before it reaches the caller's subscriber.
 */
package com.jalvetec.business.notify

import com.jalvetec.business.data.SysMsgData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.ibusiness.BaseBusiness
import com.jalvetec.business.ibusiness.INotifyBusiness
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.utils.schedule

import io.reactivex.Single

class NotifyBusiness : BaseBusiness(),
    INotifyBusiness {

    private val api: JalveTecApi.NotifyApi =
        RetrofitMgr.getCommonRetrofit().create(JalveTecApi.NotifyApi::class.java)

    override fun requestSystemMsg(pIndex: Int): Single<ResultData<List<SysMsgData>>> {
        return api.requestSystemMsg(pIndex)
                .compose(jalveTecApiTransformer())
                .schedule()
    }
}
