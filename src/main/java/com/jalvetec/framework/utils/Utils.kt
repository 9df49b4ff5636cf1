/*
 * Keeps the application context set by init, for code that has no Context of its own.
 */
package com.jalvetec.framework.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources

object Utils {
    /**
     * Reading this before init throws UninitializedPropertyAccessException.
     */
    @SuppressLint("StaticFieldLeak")
    lateinit var appContext: Context
    fun init(context: Context) {
        // Keeping the application context means no Activity passed in is held by this static
        // field.
        appContext = context.applicationContext

    }

    fun getApplication(): Context{
        return appContext
    }
    fun getResources(): Resources{
        return getApplication().resources
    }

    /**
     * JvmName avoids a JVM signature clash with getApplication().
     */
    val application: Context
        @JvmName("applicationOfApp") get() = getApplication()

    val resources: Resources
        @JvmName("resourcesOfApp") get() = getResources()
}
