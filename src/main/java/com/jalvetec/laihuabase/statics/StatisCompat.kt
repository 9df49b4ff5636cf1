/*
 * Top-level wrappers that forward analytics calls. Generic events are logged and then sent as JSON
 * through AppLogNewUtils. Register and purchase calls go to EventUtils, and login and logout are
 * handed to StatisHelper.
 */
package com.jalvetec.laihuabase.statics

import com.jalvetec.xlog.JalvetecLogger
import com.ss.android.common.lib.AppLogNewUtils
import com.ss.android.common.lib.EventUtils
import org.json.JSONObject

private const val TAG = "eventU"

fun eventUToutiao(eventName: String?, params: HashMap<String, String>) {
    JalvetecLogger.t(TAG)
    JalvetecLogger.d("eventU $eventName and params is $params: ")
    val jsonObject = JSONObject()
    for ((key, value) in params) {
        jsonObject.put(key, value)
    }
    AppLogNewUtils.onEventV3(eventName, jsonObject)
}

fun eventUToutiaoRegister(platform: String, result: Boolean) {
    EventUtils.setRegister(platform, result)
}

fun eventUToutiaoPurchase(params: HashMap<String, String>) {
    val id = params["id"]
    val amount = params["amount"]
    // Nothing is reported unless both id and amount are present. If either fails to parse as an
    // Int, the purchase is sent again with "unknow" and with 0 as both id and amount.
    if (id != null && amount != null) {
        try {
            EventUtils.setPurchase("", params["name"], "", id.toInt(), params["platform"], "", true, amount.toInt())
        } catch (e: Exception) {
            e.printStackTrace()
            EventUtils.setPurchase("unknow", params["name"], "", 0, params["platform"], "", true, 0)
        }
    }
}

fun eventSensorLogin(userId: Long, jpushId: String) {
    StatisHelper.sensorLoginEvent(userId, jpushId)
}

fun eventSensorLogout() {
    StatisHelper.sensorLogoutEvent()
}
