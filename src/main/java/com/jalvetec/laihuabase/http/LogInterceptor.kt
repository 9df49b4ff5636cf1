/*
 * Passes each request through unchanged, printing the stack trace of any exception from the rest
 * of the chain before rethrowing it.
 */
package com.jalvetec.laihuabase.http

import com.jalvetec.xlog.JalvetecLogger
import okhttp3.Interceptor
import okhttp3.Response

class LogInterceptor : Interceptor {
    private val TAG = "LogInterceptor"
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
//这个chain里面包含了request和response，所以你要什么都可以从这里拿

        val t1 = System.nanoTime()//请求发起的时间

        try {
            return chain.proceed(request)
        } catch (e:Exception) {
            e.printStackTrace()
            throw e
        }
    }

    private  fun jsonLog(msg: String) {
        try {
            JalvetecLogger.t(TAG)
            JalvetecLogger.json(msg)
        } catch (e : Exception) {
            // If the JSON logger throws, the message is printed to standard output with the tag
            // instead.
            println("$TAG: $msg")
        }
    }
}
