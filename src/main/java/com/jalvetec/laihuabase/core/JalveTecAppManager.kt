/*
 * Keeps live activities in a LinkedList, oldest first, so callers can check for them or finish
 * them by instance or by fully qualified class name. Methods that finish by instance or by name
 * remove the entry themselves. finishAllActivity only calls finish, so its entries stay until
 * removeActivity runs.
 */
package com.jalvetec.laihuabase.core

import android.app.Activity
import com.jalvetec.xlog.JalvetecLogger
import java.util.LinkedList

/**
 * Tracks activities in creation order; JalveTecLifeCycleCallBack adds them on create and removes
 * them on destroy.
 */
object JalveTecAppManager {
    private var TAG = JalveTecAppManager::class.java.simpleName
    private val mActivityList  = LinkedList<Activity>()

    var APP_FOREGROUND = false

    fun addActivity(activity: Activity) {
        // An activity already in the list is never added a second time.
        if (mActivityList.contains(activity)) {
            if(mActivityList.last == activity)
                {
                    mActivityList.remove(activity)
                    mActivityList.add(activity)
                }
                return;
        }
        mActivityList.add(activity)
    }

    fun removeActivity(activity: Activity) : Boolean {
        return mActivityList.remove(activity)
    }

    fun containsActivity(activity: Activity) : Boolean {
        return mActivityList.contains(activity)
    }

    fun containsActivity(className: String):Boolean {
        for (activity in mActivityList){
            // Matches on the fully qualified class name, not the simple name.
            if(activity::class.java.name == className){
                JalvetecLogger.d(TAG,className)
                return true
            }
        }
        return false
    }

    fun finishActivity(activity: Activity) {
        mActivityList.remove(activity)
        activity.finish()
    }

    /**
     * Finishes only the oldest match; later instances of the same class stay.
     */
    fun finishActivity(className: String) {
        val iterator = mActivityList.iterator()
        while (iterator.hasNext()){
            val activity = iterator.next()
            if(activity::class.java.name == className){
                iterator.remove()
                activity.finish()
                break
            }
        }
    }

    fun finishAllExceptActivity(className: String, className2: String){
        val iterator = mActivityList.iterator()
        while (iterator.hasNext()){
            val activity = iterator.next()
            // An activity survives when its class matches either name.
            if(activity::class.java.name != className && activity::class.java.name != className2 ){
                iterator.remove()
                activity.finish()
            }
        }
    }

    fun finishAllActivity() {
        for (activity in mActivityList  ){
            activity.finish()
        }
    }

}
