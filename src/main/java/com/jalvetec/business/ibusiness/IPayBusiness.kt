/*
 * Declares coin and VIP payment requests: balance, price list, history filtered by an Int type,
 * order creation for coins or VIP goods, and a result check by trade number. Each returns
 * ResultData inside a Single.
 */
package com.jalvetec.business.ibusiness

import com.jalvetec.business.core.IJalveTecBusiness
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.pay.entity.CoinBalanceEntity
import com.jalvetec.laihuabase.pay.entity.CoinEntity
import com.jalvetec.laihuabase.pay.entity.WalletHistoryEntity

import io.reactivex.Single

interface IPayBusiness : IJalveTecBusiness {

    fun requestCoinBalance(): Single<ResultData<CoinBalanceEntity>>

    fun requestCoinPriceList(): Single<ResultData<List<CoinEntity>>>

    fun requestPayHistoryList(type: Int): Single<ResultData<List<WalletHistoryEntity>>>

    fun requestRechargeCoinPayOrderInfo(
        goodsId: String,
        payType: Int = 1,
        source: String
    ): Single<ResultData<Any>>

    /**
     * payType defaults to 2 here but to 1 for coin orders. couponId and source are optional and
     * default to null.
     */
    fun requestVipPayOrderInfo(
        month: String,
        goodsId: String,
        payType: Int = 2,
        couponId: String? = null,
        source: String? = null
    ): Single<ResultData<Any>>

    fun requestCheckPayResult(tradeNo: String):Single<ResultData<Any>>
}
