package com.jalvetec.business.data

/**
 * A bare server reply that carries only a code and a message.
 */
class CodeData(
    var code: Int = 0,
    var message: String? = null
) {
    val isOk: Boolean
        get() = code == 200
}
