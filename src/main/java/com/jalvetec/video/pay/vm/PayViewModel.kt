/*
 * Drives the payment screens: it asks PayBusiness for order data, hands that data to the Alipay or
 * WeChat Pay SDK, and publishes results and wallet data through LiveData fields. Each request
 * method first calls setLoadingState, then ends with setDismissLoadingState, which gets the error
 * message on failure, and adds its subscription to mCompositeDisposable. Both order methods share
 * one flatMap that turns payType into a Single<Pair<Int, Int>> of payType and status code, and
 * that pair is posted to mPayResultObserver. Balance, price list and history responses go straight
 * into their own LiveData fields.
 */
package com.jalvetec.video.pay.vm

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.jalvetec.business.pay.PayBusiness
import com.jalvetec.laihuabase.base.BaseViewModel
import com.jalvetec.laihuabase.pay.entity.AlipayBean
import com.jalvetec.laihuabase.pay.entity.CoinEntity
import com.jalvetec.laihuabase.pay.entity.WalletHistoryEntity
import com.jalvetec.laihuabase.pay.entity.WechatPayBean
import com.jalvetec.laihuabase.utils.schedule
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class PayViewModel(private val mBusiness: PayBusiness) : BaseViewModel() {

    private val gson = Gson()
    private var wxApi: IWXAPI? = null
    /**
     * Holds Pair(payType, status): 200 means paid and 500 means the WeChat request was only sent.
     * Alipay outcomes are mapped as in requestAliPay.
     */
    val mPayResultObserver = MutableLiveData<Pair<Int, Int>>()
    val mCoinBalanceObserver = MutableLiveData<String>()
    val mCoinPriceListObserver = MutableLiveData<List<CoinEntity>>()
    val mPayHistoryListObserver = MutableLiveData<List<WalletHistoryEntity>>()

    // payType: 1 = Alipay, 2 = WeChat Pay, 3 = succeeds without a payment SDK call
    fun requestVipPayOrderInfo(goodsId: String, month: String, payType: Int, activity: Activity, source: String? = null) {
        setLoadingState()
        // observeOn(Schedulers.io()) makes the flatMap below, and with it the blocking payV2 call,
        // run on an IO thread rather than on the thread that delivered the order response.
        mCompositeDisposable.add(
            mBusiness.requestVipPayOrderInfo(month, goodsId, payType)
                .observeOn(Schedulers.io())
                .flatMap {
                    when (payType) {
                        1 -> {
                            // Writing it.data back to JSON and parsing that text reads the order's
                            // data field as an AlipayBean, whatever shape it was first
                            // deserialised into.
                            val bean = gson.fromJson<AlipayBean>(gson.toJson(it.data), AlipayBean::class.java)
                            requestAliPay(activity, bean)
                        }
                        2 -> {
                            val bean = gson.fromJson<WechatPayBean>(gson.toJson(it.data), WechatPayBean::class.java)
                            requestWechatPay(activity, bean)
                        }
                        3 -> {
                            // Type 3 needs no SDK call, so it succeeds at once with Pair(3, 200).
                            Single.create<Pair<Int, Int>> { emitter -> emitter.onSuccess(Pair(3, 200)) }
                        }
                        else -> {
                            // Unknown types end in onError, so the error callback passes this
                            // message to setDismissLoadingState and mPayResultObserver is left
                            // unchanged.
                            Single.create<Pair<Int, Int>> { emitter -> emitter.onError(Throwable("支付类型异常")) }
                        }
                    }
                }
                .schedule()
                .subscribe({
                    setDismissLoadingState()
                    mPayResultObserver.value = it
                }, {
                    setDismissLoadingState(it.message)
                }))
    }

    /**
     * Calls the Alipay SDK's payV2 synchronously inside the Single and maps resultStatus to a
     * code: 9000 gives 200, 4000 gives 400, 6001 gives 408 and 6002 stays 6002. Any other value,
     * or a missing key, gives 404. Every outcome is emitted through onSuccess, so a failed or
     * cancelled payment never reaches the caller's error branch. For example, a user who cancels
     * produces 6001, and the observer receives Pair(1, 408).
     */
    private fun requestAliPay(activity: Activity, bean: AlipayBean): Single<Pair<Int, Int>> {
        return Single.create { emitter ->
            val resultMap = PayTask(activity).payV2(bean.info, true)
            if (resultMap.containsKey("resultStatus")) {
                when (resultMap["resultStatus"]) {
                    "9000" -> emitter.onSuccess(Pair(1, 200))
                    "4000" -> emitter.onSuccess(Pair(1, 400))
                    "6001" -> emitter.onSuccess(Pair(1, 408))
                    "6002" -> emitter.onSuccess(Pair(1, 6002))
                    else -> emitter.onSuccess(Pair(1, 404))
                }
            } else {
                emitter.onSuccess(Pair(1, 404))
            }
        }
    }

    /**
     * Builds a PayReq from the server's signed fields, with packageValue fixed to Sign=WXPay, then
     * registers the app id and sends the request. The numeric timestamp is turned into text
     * because PayReq takes strings.
     */
    private fun requestWechatPay(activity: Activity, bean: WechatPayBean): Single<Pair<Int, Int>> {
        return Single.create { emitter ->
            val api = WXAPIFactory.createWXAPI(activity, null)
            api.registerApp(bean.appid)
            val request = PayReq()
            request.appId = bean.appid
            request.partnerId = bean.partnerid
            request.prepayId = bean.prepayid
            request.packageValue = "Sign=WXPay"
            request.nonceStr = bean.noncestr
            request.timeStamp = bean.timestamp.toString()
            request.sign = bean.sign
            api.sendReq(request)
            // the actual result arrives later through the WeChat callback
            emitter.onSuccess(Pair(2, 500))
        }
    }

    fun requestCoinBalance() {
        setLoadingState()
        mCompositeDisposable.add(
            mBusiness.requestCoinBalance()
                .subscribe({
                    setDismissLoadingState()
                    // Only the coin field of the balance response is published, as a string.
                    mCoinBalanceObserver.value = it.data.coin
                },{
                    setDismissLoadingState(it.message)
                }))
    }

    fun requestCoinPriceList() {
        setLoadingState()
        mCompositeDisposable.add(
            mBusiness.requestCoinPriceList()
                .subscribe({
                    setDismissLoadingState()
                    mCoinPriceListObserver.value = it.data
                },{
                    setDismissLoadingState(it.message)
                }))
    }

    /**
     * Follows the same flow as requestVipPayOrderInfo, except that the order comes from the
     * recharge call with source passed along. The result lands in the same mPayResultObserver, so
     * the pair alone does not tell a coin recharge from a VIP purchase.
     */
    fun requestRechargeCoinPayOrderInfo(goodsId: String, payType: Int, activity: Activity, source: String) {
        setLoadingState()
        mCompositeDisposable.add(
            mBusiness.requestRechargeCoinPayOrderInfo(goodsId, payType, source)
                .observeOn(Schedulers.io())
                .flatMap {
                    when (payType) {
                        1 -> {
                            val bean = gson.fromJson<AlipayBean>(gson.toJson(it.data), AlipayBean::class.java)
                            requestAliPay(activity, bean)
                        }
                        2 -> {
                            val bean = gson.fromJson<WechatPayBean>(gson.toJson(it.data), WechatPayBean::class.java)
                            requestWechatPay(activity, bean)
                        }
                        3 -> {
                            Single.create<Pair<Int, Int>> { emitter -> emitter.onSuccess(Pair(3, 200)) }
                        }
                        else -> {
                            Single.create<Pair<Int, Int>> { emitter -> emitter.onError(Throwable("支付类型异常")) }
                        }
                    }
                }
                .schedule()
                .subscribe({
                    setDismissLoadingState()
                    mPayResultObserver.value = it
                }, {
                    setDismissLoadingState(it.message)
                }))
    }

    /**
     * type is passed to PayBusiness unchanged, and the returned list replaces the whole value of
     * mPayHistoryListObserver.
     */
    fun requestPayHistoryList(type: Int) {
        setLoadingState()
        mCompositeDisposable.add(
            mBusiness.requestPayHistoryList(type)
                .subscribe({
                    setDismissLoadingState()
                    mPayHistoryListObserver.value = it.data
                },{
                    setDismissLoadingState(it.message)
                }))
    }

}
