package com.jalvetec.laihuabase.model

import java.io.Serializable

/**
 * The server's answer wrapper: code 200 means success, msg explains a failure, data is the payload.
 */
data class ResultData<T>(
    val code: Int,
    val msg: String?,
    val data: T?,
    val time: Long = 0
) : Serializable {
    val message: String?
        get() = msg
}

fun ResultData<*>.isSuccess(): Boolean = code == 200

/**
 * Payload of answers that carry no data.
 */
class EmptyData : Serializable
