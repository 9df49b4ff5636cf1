/*
 * Registered as an application's activity lifecycle callbacks, it logs each stage under the
 * activity's local class name. It feeds only creation and destruction into JalveTecAppManager, so
 * that list reflects live activities rather than visible ones.
 */
package com.jalvetec.laihuabase.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.jalvetec.xlog.JalvetecLogger

/**
 * Keeps JalveTecAppManager's list in step with the activity lifecycle; the other hooks only log.
 */
class JalveTecLifeCycleCallBack : Application.ActivityLifecycleCallbacks {
    private val TAG = JalveTecLifeCycleCallBack::class.java.simpleName
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Runs before the log line; a repeated create for an instance already listed leaves the
        // list unchanged.
        JalveTecAppManager.addActivity(activity)
        JalvetecLogger.d(TAG,"onActivityCreated ${activity.localClassName}")
    }

    override fun onActivityStarted(activity: Activity) {
        JalvetecLogger.d(TAG,"onActivityStarted ${activity.localClassName}")
    }

    override fun onActivityResumed(activity: Activity) {
        JalvetecLogger.d(TAG,"onActivityResumed ${activity.localClassName}")
    }

    override fun onActivityPaused(activity: Activity) {
        JalvetecLogger.d(TAG,"onActivityPaused ${activity.localClassName}")
    }

    override fun onActivityStopped(activity: Activity) {
        JalvetecLogger.d(TAG,"onActivityStopped ${activity.localClassName}")
    }

    /**
     * Saving instance state neither logs nor touches the list.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The result is ignored: an activity that a finish method has already removed just returns
        // false here.
        JalveTecAppManager.removeActivity(activity)
        JalvetecLogger.d(TAG,"onActivityDestroyed ${activity.localClassName}")
    }
}
