/*
 * Inspects each response body for an account-related error code and clears stored account data
 * when one appears, broadcasting an RxBus event for two of those codes. The response itself is
 * returned untouched.
 */
package com.jalvetec.laihuabase.http

import com.jalvetec.framework.utils.JsonUtils
import com.jalvetec.laihuabase.rxbus2.RxBus
import java.nio.charset.Charset
import okhttp3.Interceptor
import okhttp3.Response

class CookieJudgeInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {

        try {
            // 获取response
            val originalResponse = chain.proceed(chain.request())
            // 获取response的body的string
            val body = originalResponse.body()!!
            val source = body.source()
            // Buffering the whole body and reading from a clone leaves the original bytes
            // unconsumed, so callers further up can still read the body.
            source.request(Long.MAX_VALUE)
            val buffer = source.buffer()
            val bodyString = buffer.clone().readString(Charset.forName("UTF-8"))

            if (bodyString.isNotBlank()) {
                val data = JsonUtils.parseJson(bodyString)
                if (data != null && data.containsKey("code")) {
                    val codeObj = data["code"]
                    // Only a numeric code counts; a quoted "401" string is ignored.
                    if (codeObj is Number) {
                        val code = codeObj.toInt()
                        if (code == 401 || code == 403 || code == 4003 || code == 4001) {
                            AccountUtils.clearAccountInfo()
                            // 401 and 403 clear the account without an event; 4003 sends 2051 and
                            // 4001 sends 2052.
                            when (code) {
                                4003 -> {
                                    RxBus.getDefault().send(2051)
                                }
                                4001 -> {
                                    RxBus.getDefault().send(2052)
                                }
                            }
                        }
                    }
                }
            }

            return originalResponse
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }
}
