package com.jalvetec.video.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.pay.entity.PayResultData
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat hands a payment's result to this activity (<app package>.wxapi.WXPayEntryActivity). It
 * has no screen: it turns the answer into a PayResultData, sends it on the bus with code
 * RX_WECHAT_CALLBACK (2305), where PayActivity waits for it, and closes.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private lateinit var mApi: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mApi = WXAPIFactory.createWXAPI(this, null)
        // An intent WeChat did not send is not handled; the screen just closes.
        if (!mApi.handleIntent(intent, this)) {
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (!mApi.handleIntent(intent, this)) {
            finish()
        }
    }

    override fun onReq(req: BaseReq) {
        finish()
    }

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // 0 paid, -2 cancelled by the user, anything else failed.
            val status = when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> ValueOf.Pay.PAY_STATUS_SUCCESS
                BaseResp.ErrCode.ERR_USER_CANCEL -> ValueOf.Pay.PAY_STATUS_CANCEL
                else -> ValueOf.Pay.PAY_STATUS_FALIURE
            }
            val prepayId = (resp as? PayResp)?.prepayId ?: ""
            RxBus.getDefault().send(ValueOf.Pay.RX_WECHAT_CALLBACK,
                PayResultData(status, ValueOf.Pay.PAY_PLATFROM_WECHAT, prepayId))
        }
        finish()
    }
}
