/*
 * Rewrites every outgoing request with the stored cookie, a fixed User-Agent and the app version
 * header.
 */
package com.jalvetec.laihuabase.http

import com.jalvetec.framework.utils.AppUtils
import com.jalvetec.framework.utils.FkConstants
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.xlog.JalvetecLogger
import okhttp3.Interceptor
import okhttp3.Response

class AddBaseParamsInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        val cookie = AccountUtils.getCookieString()
        // The Cookie header is added only when at least one cookie is stored.
        if (!LhStringUtils.isBlank(cookie)) {
            JalvetecLogger.t(TAG)
            JalvetecLogger.d("cookie : <hidden>")
            builder.addHeader(FkConstants.COOKIE, cookie)
        }
        // Removing first leaves exactly one User-Agent header.
        builder.removeHeader(FkConstants.USER_AGENT).addHeader(FkConstants.USER_AGENT, FkConstants.ANDROID_USER_AGENT)
            .addHeader(FkConstants.APP_VERSION, AppUtils.appVersionName)
        return chain.proceed(builder.build())
    }

    companion object {
        private const val TAG = "AddParams"
    }
}
