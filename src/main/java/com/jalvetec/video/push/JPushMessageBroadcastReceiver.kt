/*
 * Receives JPush callbacks: registration forwards the id to trackPushId, each arriving
 * notification raises a counter shared across instances, and opening one resets it to zero. Every
 * counter change is sent on the default RxBus under event code 121. When an opened notification's
 * extras yield a customized payload, MainActivity is started with its type and link.
 */
package com.jalvetec.video.push

import android.content.Context
import android.content.Intent

import androidx.core.os.bundleOf

import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

import com.jalvetec.business.sensors.trackPushClick
import com.jalvetec.business.sensors.trackPushId
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.video.MainActivity

class JPushMessageBroadcastReceiver : JPushMessageReceiver() {

    companion object {
        /**
         * Count of notifications arrived since the last one was opened; it is shared across
         * receiver instances.
         */
        private var mMsgNum = 0
    }

    override fun onRegister(context: Context?, registrationId: String?) {
        super.onRegister(context, registrationId)
        trackPushId(registrationId)
    }

    /**
     * 接收到推送下来的通知时候调用。
     * @param context
     * @param message
     */
    override fun onNotifyMessageArrived(context: Context?, message: NotificationMessage?) {
        super.onNotifyMessageArrived(context, message)
        // Incremented before sending, so the first arrival after an open sends 1 and the second
        // sends 2.
        mMsgNum++
        RxBus.getDefault().send(121, mMsgNum)
        message?.apply {
            trackPushClick(notificationExtras, notificationTitle, notificationContent)
        }
    }

    override fun onNotifyMessageOpened(context: Context?, message: NotificationMessage?) {
        super.onNotifyMessageOpened(context, message)
        mMsgNum = 0
        RxBus.getDefault().send(121, mMsgNum)
        message?.apply {
            val bean = trackPushClick(notificationExtras, notificationTitle, notificationContent)
            val customized = bean?.customized
            // The return inside the inline apply exits onNotifyMessageOpened, so no activity
            // starts without a customized payload or a context.
            if (customized == null || context == null)return
            val intent = Intent(context, MainActivity::class.java)
            // Started from a receiver (no activity context): a new task is required.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The link URL goes under the key data, alongside type and a fixed source label.
            intent.putExtras(bundleOf(
                "type" to customized.type,
                "data" to customized.linkUrl,
                "source" to "通知栏点击"
            ))
            context.startActivity(intent)
        }
    }
}
