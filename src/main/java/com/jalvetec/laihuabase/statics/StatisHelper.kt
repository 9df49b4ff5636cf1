/*
 * Singleton that routes analytics calls to two SDKs. Super-property removal and profile data go to
 * SensorsDataAPI. Events, sign-in, sign-off and process-kill calls go to MobclickAgent. Each
 * onEvent, onEventAddResult and onEventValue overload returns early when the event name is blank,
 * so no SDK call is made for it.
 */
package com.jalvetec.laihuabase.statics

import android.content.Context
import com.jalvetec.framework.inject.Injection
import com.jalvetec.framework.utils.LhStringUtils
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.umeng.analytics.MobclickAgent
import org.json.JSONObject

object StatisHelper {

    private val TAG = StatisHelper::class.java.simpleName

    fun sensorLoginEvent(userId: Long,jpushId: String){
    }

    fun sensorLogoutEvent(){
    }

    fun trackEvent(eventName: String,key:String?=null,value:Any=""){
    }

    fun trackEvent(eventName: String,properties: JSONObject){
    }

    fun registerSuperProperty(key: String, value: Any){
    }

    fun unRegisterSuperProperty(key: String){
        SensorsDataAPI.sharedInstance().unregisterSuperProperty(key)
    }

    fun profileSet(properties: JSONObject){
        SensorsDataAPI.sharedInstance().profileSet(properties)
    }

    fun onPageEnd(pageName: String?){
    }

    fun onPageStart(pageName: String?){
    }
    /**
     * for Activity, 在 Activity.onResume 调用
     *
     * @param context Context
     */
    fun onResume(context: Context?){
    }

    /**
     * for Activity, 在 Activity.onPause 调用
     *
     * @param context Context
     */
    fun onPause(context: Context?){
    }

    fun onEvent(event: String?) {
        if (LhStringUtils.isBlank(event)) {
            return
        }
        // The SDK gets the application object from Injection rather than a caller's context, so
        // these overloads can be called from code that holds no Context.
        MobclickAgent.onEvent(Injection.getAppInject().application, event)
    }

    fun onEvent(event: String?, label: String?) {
        if (LhStringUtils.isBlank(event)) {
            return
        }
        // The label goes through LhStringUtils.getString before it is passed to the SDK as the
        // event label.
        MobclickAgent.onEvent(Injection.getAppInject().application, event, LhStringUtils.getString(label))
    }


    fun onEvent(event: String?, params: Map<String, String>?) {
        if (LhStringUtils.isBlank(event)) {
            return
        }
        MobclickAgent.onEvent(Injection.getAppInject().application, event, params)
    }

    fun onEventAddResult(event: String?, isSucceed: Boolean) {
        if (LhStringUtils.isBlank(event)) {
            return
        }
        // Success and failure are sent as two Chinese labels under the same event name, so both
        // outcomes are counted under one event.
        MobclickAgent.onEvent(Injection.getAppInject().application, event, if (isSucceed) "成功" else "失败")
    }

    fun onEventValue(event: String?, property: Map<String, String>?, value: Int) {
        if (LhStringUtils.isBlank(event)) {
            return
        }
        MobclickAgent.onEventValue(Injection.getAppInject().application, event, property, value)
    }

    fun onEventValue(event: String?, property: Map<String, String>?, duration: Long) {
        if (LhStringUtils.isBlank(event)) {
            return
        }
        // The Long duration is narrowed with toInt to match the SDK's Int value argument. For
        // example, 1500L is sent as 1500.
        MobclickAgent.onEventValue(Injection.getAppInject().application, event, property, duration.toInt())
    }

    fun onProfileSignIn(userId: String?) {
        MobclickAgent.onProfileSignIn(userId)
    }

    fun onProfileSignIn(channel: String?, userId: String?) {
        MobclickAgent.onProfileSignIn(channel, userId)
    }

    fun onProfileSignOff() {
        MobclickAgent.onProfileSignOff()
    }

    fun onKillProcess(context: Context?) {
        // Unlike the event methods, this uses the context supplied by the caller and does not
        // check it.
        MobclickAgent.onKillProcess(context)
    }
}
