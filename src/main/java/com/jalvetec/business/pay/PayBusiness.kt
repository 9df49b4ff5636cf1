/*
 * Builds pay-related requests on a PayApi created from the shared common Retrofit instance: VIP
 * and coin-recharge orders, payment result checks, coin balance, coin prices and wallet history.
 * Every request is composed with jalveTecApiTransformer from BaseBusiness. Only the balance,
 * price-list and history calls also apply schedule().
 */
package com.jalvetec.business.pay

import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.ibusiness.BaseBusiness
import com.jalvetec.business.ibusiness.IPayBusiness
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.pay.entity.CoinBalanceEntity
import com.jalvetec.laihuabase.pay.entity.CoinEntity
import com.jalvetec.laihuabase.pay.entity.WalletHistoryEntity
import com.jalvetec.laihuabase.utils.schedule
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI

import io.reactivex.Single

class PayBusiness : BaseBusiness(), IPayBusiness {

    /**
     * Result codes are Ints while the ALI_PAY_ values are Strings; PAY_RESULT_NETWORK_ERROR and
     * ALI_PAY_NETWORK_ERR carry the same digits, 6002, in the two forms.
     */
    companion object{
        const val PAY_RESULT_NETWORK_ERROR = 6002
        const val PAY_RESULT_SUCCESS = 200 //支付成功
        const val PAY_RESULT_ERROR = 404 //支付失败
        const val PAY_RESULT_FAILURE = 400
        const val PAY_RESULT_CANCEL = 408 //支付取消
        const val PAY_RESULT_PAYING = 500 //支付中

        const val PAY_TYPE_ALI_PAY = 1
        const val PAY_TYPE_WECHAT_PAY = 2
        const val PAY_TYPE_LH_COIN_PAY = 3

        const val ALI_PAY_NETWORK_ERR = "6002"
        const val ALI_PAY_SUCCESS = "9000"
        const val ALI_PAY_CANCEL = "6001"
        const val ALI_PAY_FAILURE = "4000"
    }

    private val api: JalveTecApi.PayApi =
        RetrofitMgr.getCommonRetrofit().create(JalveTecApi.PayApi::class.java)

    /**
     * Returned without schedule(), so threading is left to whoever subscribes; the same holds for
     * the two order-info requests.
     */
    override fun requestCheckPayResult(tradeNo: String): Single<ResultData<Any>> {
        return api.requestCheckPayResult(tradeNo).compose(jalveTecApiTransformer())
    }

    override fun requestVipPayOrderInfo(month: String, goodsId:String, payType: Int, couponId: String?, source: String?): Single<ResultData<Any>> {
        // Besides the caller's arguments, the SensorsData anonymous ID is read at call time and
        // sent with the order request; couponId and source may be null and are passed through
        // unchanged.
        return api.requestVipPayOrderInfo(month, goodsId, payType, couponId, source, SensorsDataAPI.sharedInstance().anonymousId).compose(jalveTecApiTransformer())
    }

    override fun requestCoinBalance(): Single<ResultData<CoinBalanceEntity>> {
        return api.requestCoinBalance().compose(jalveTecApiTransformer()).schedule()
    }

    override fun requestCoinPriceList(): Single<ResultData<List<CoinEntity>>> {
        return api.requestCoinPriceList().compose(jalveTecApiTransformer()).schedule()
    }

    override fun requestRechargeCoinPayOrderInfo(goodsId: String, payType: Int, source: String): Single<ResultData<Any>> {
        return api.requestRechargeCoinPayOrderInfo(goodsId, payType, source).compose(jalveTecApiTransformer())
    }

    override fun requestPayHistoryList(type: Int): Single<ResultData<List<WalletHistoryEntity>>> {
        return api.requestPayHistory(type).compose(jalveTecApiTransformer()).schedule()
    }
}
