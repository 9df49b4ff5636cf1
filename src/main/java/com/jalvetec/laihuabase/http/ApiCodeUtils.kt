/*
 * Turns server result codes and network failures into exceptions that carry a message for the
 * user.
 */
package com.jalvetec.laihuabase.http

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

object ApiCodeUtils {
    fun handApiCode(code: Int, msg: String?): JalveTecApiException {
        return when (code) {
            4003 -> JalveTecApiException(code, "账号被封")
            401 -> JalveTecApiException(code, "账号过期重新登录")
            403 -> JalveTecApiException(code, "未登录")
            2000 -> JalveTecApiException(code, "账号不存在")
            2001 -> JalveTecApiException(code, "账号已经存在")
            416 -> JalveTecApiException(code, "密码错误")
            // Code 412 shows the server's message when one is present; other codes not listed fall
            // back to the message, or to the code itself.
            412 -> JalveTecApiException(code, if (msg.isNullOrEmpty()) "数据异常" else msg)
            else -> JalveTecApiException(code, "错误 ${if (msg.isNullOrEmpty()) code else msg}")
        }
    }

    fun checkError(throwable: Throwable): Throwable {
        // Timeouts and unknown hosts become ApiException code -1; any other throwable is returned
        // unchanged.
        if (throwable is TimeoutException
            || throwable is SocketTimeoutException
            || throwable is UnknownHostException){
            return ApiException(-1, "服务器繁忙，请稍后重试")
        }
        return throwable
    }
}
