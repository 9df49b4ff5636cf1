package com.jalvetec.laihuabase.model

import java.io.Serializable

/**
 * The server's answer wrapper: code 200 means success, msg explains a failure, data is the payload;
 * total is the number of all items of a paged list.
 */
data class ResultData<T>(
    val code: Int,
    val msg: String?,
    var data: T,
    var total: Int = 0
) : Serializable {
    val message: String?
        get() = msg
}

fun ResultData<*>.isSuccess(): Boolean = code == 200

/**
 * Answer that carries no data: as a payload of ResultData, or read whole (code, msg) where an
 * endpoint's answer is taken as EmptyData itself.
 */
class EmptyData(
    var code: Int = 0,
    var msg: String? = null
) : Serializable
