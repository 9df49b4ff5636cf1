/*
 * Holds the app's IAppInject, which must be assigned before any read. It also creates configured
 * classes by reflection, returning null on any failure.
 */
package com.jalvetec.framework.inject

object Injection {

    private const val TAG = "Injection"
    @JvmStatic
    lateinit var appInject: IAppInject

    @JvmName("appInjectOf")
    fun getAppInject(): IAppInject = appInject

    fun <O> newInstance(classConfig: InjectClassConfig): O? {
        try {
            val c = Class.forName(classConfig.className)
            return c.newInstance() as O?
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        return null
    }

}
