package com.jalvetec.laihuabase.http

import com.jalvetec.framework.utils.FkConstants
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Keeps the cookies the server sets (Set-Cookie headers) through AccountUtils, which
 * AddBaseParamsInterceptor sends back on later requests.
 */
class ReceiveCookieInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val cookies = response.headers(FkConstants.SET_COOKIE)
        if (cookies.isNotEmpty()) {
            // Only each cookie's name=value part is kept; path, expiry and flags are dropped.
            val pairs = cookies.map { it.substringBefore(";").trim() }.filter { it.contains("=") }
            if (pairs.isNotEmpty()) {
                AccountUtils.saveCookie(pairs.joinToString(";"))
            }
        }
        return response
    }
}
