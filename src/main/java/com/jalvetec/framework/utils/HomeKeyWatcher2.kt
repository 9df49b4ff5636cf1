/*
 * Turns the system's close-system-dialogs broadcast into an onHomePressed callback whenever its
 * reason extra marks the home key. As a LifecycleObserver it must be added to a lifecycle: the
 * receiver is registered on ON_START and unregistered on ON_STOP. These two calls must stay
 * paired, because unregisterReceiver throws for a receiver that is not registered.
 */
package com.jalvetec.framework.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class HomeKeyWatcher2 (private val mContext: Context,private val listener:OnHomePressedListener):LifecycleObserver {
    /**
     * Only this action is matched, so other broadcasts never reach onReceive.
     */
    private val mFilter:IntentFilter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
    private var mReceiver:InnerReceiver? = InnerReceiver()
    private var mListener:OnHomePressedListener? = listener

    /**
     * 回调接口
     */
    interface OnHomePressedListener {
        fun onHomePressed()
    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_START)
    fun startWatch() {
        mReceiver?.let{
            mContext.registerReceiver(mReceiver, mFilter)
        }

    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_STOP)
    fun stopWatch() {
        mReceiver?.let{
            mContext.unregisterReceiver(mReceiver)
        }
    }

    /**
     * broadcast接收者
     */
    inner class InnerReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action==Intent.ACTION_CLOSE_SYSTEM_DIALOGS) {
                val reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY)
                reason?.let {
                    if (mListener != null) {
                        // Only the home_key reason reaches the listener; a missing reason extra or
                        // any other value, including recent_apps, produces no callback.
                        if ((reason==SYSTEM_DIALOG_REASON_HOME_KEY)) {
                            mListener!!.onHomePressed()
                        }else if ((reason==SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                        }
                    }
                }
            }
        }
    }

    companion object {
        private val SYSTEM_DIALOG_REASON_KEY = "reason"
        private val SYSTEM_DIALOG_REASON_RECENT_APPS = "recent_apps"
        private val SYSTEM_DIALOG_REASON_HOME_KEY = "home_key"
    }

}
