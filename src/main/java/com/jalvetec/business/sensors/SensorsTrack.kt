/*
 * Turns push payloads into analytics properties. Both push helpers parse the sf_data string inside
 * the payload into SensorReceiveBean. They copy its message ID and, when present, the customized
 * link, type and id next to the title, content and a fixed push type. trackPushReceive sends these
 * as the pushShow event through StatisHelper, while trackPushClick returns the parsed bean to its
 * caller.
 */
package com.jalvetec.business.sensors

import com.google.gson.Gson
import com.jalvetec.business.data.VideoData
import com.jalvetec.business.data.VideoEditEntity
import com.jalvetec.laihuabase.pay.entity.VIPLevelEntity
import com.jalvetec.laihuabase.statics.StatisHelper

import org.json.JSONObject

const val ENTRY_NAME = "entry_name"

fun trackEvent(eventName: String, key: String? = null, value: Any = "") {
}

fun trackBannerClick(title: String, position: Int, source: String) {
}

// Parses the push payload; the collected properties are not sent.
fun trackPushClick(sfData: String?, notificationTitle: String?, notificationContent: String?): SensorReceiveBean? {
    // Any exception, such as malformed sfData or a payload without an sf_data key (getString
    // throws), makes the whole call return null instead of a partial bean.
    return try {
        val pushJson = JSONObject()
        pushJson.put("push_title", notificationTitle)
        pushJson.put("push_content", notificationContent)
        pushJson.put("push_type", "应用外push")
        var sensorBean: SensorReceiveBean? = null
        // Null or empty sfData skips parsing, so the result is null.
        if (!sfData.isNullOrEmpty()) {
            val dataStr = JSONObject(sfData).getString("sf_data")
            if (!dataStr.isNullOrEmpty()) {
                sensorBean = Gson().fromJson(dataStr, SensorReceiveBean::class.java)
                val pushId = sensorBean.sf_msg_id
                pushJson.put("push_resource_id", pushId)
                val item = sensorBean.customized
                if (item != null) {
                    pushJson.put("link_url", item.linkUrl)
                    pushJson.put("push_target_type", item.type)
                    pushJson.put("segmentation_id", item.id)
                }
            }
        }
        sensorBean
    } catch (e: Exception) {
        null
    }
}

private fun trackPushReceive(title: String?, content: String?, extra: String?) {
    if (title.isNullOrEmpty()) return
    if (extra.isNullOrEmpty()) return
    val pushJson = JSONObject()
    pushJson.put("push_title", title)
    // org.json drops a key whose value is null, so a null content leaves push_content out of the
    // event.
    pushJson.put("push_content", content)
    pushJson.put("push_type", "应用外push")
    // Unlike trackPushClick this parse is not wrapped, so malformed extra throws to the caller; a
    // missing sf_data key only omits the ID and link fields.
    val jsonObject = JSONObject(extra)
    if (jsonObject.has("sf_data")) {
        val data = jsonObject.getString("sf_data")
        if (!data.isNullOrEmpty()) {
            val bean = Gson().fromJson(data, SensorReceiveBean::class.java)
            val pushId = bean.sf_msg_id
            pushJson.put("push_resource_id", pushId)
            val item = bean.customized
            if (item != null) {
                pushJson.put("link_url", item.linkUrl)
                pushJson.put("push_target_type", item.type)
                pushJson.put("segmentation_id", item.id)
            }
        }
    }
    StatisHelper.trackEvent("pushShow", pushJson)

}

fun trackPushId(id: String?) {
}

fun trackVideoPlay(bean: VideoData?, isFinish: Boolean, playDuration: Int, pageSource: String) {
}

fun trackBuyVip(bean: VIPLevelEntity, price: Float, pageSource: String) {
}

fun trackChargeCoin(price: String, coinNum: String, payType: String, pageSource: String) {
}

private fun trackIllustrateEdit(bean: VideoEditEntity) {
}
